/*
 * Extends a text suggestion with a date interval. describe names one date or a range, and
 * addParameters appends both dates after the text parameter.
 */
package com.google.tv.mediabrowser.search;

import android.content.Context;
import android.net.Uri;

import com.google.tv.mediabrowser.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SingleIntervalSuggestion extends SimpleTextSuggestion {
  private final Date startDate;
  private final Date endDate;

  public SingleIntervalSuggestion(String text, Date startDate, Date endDate, double probability) {
    super(text, probability);
    this.startDate = startDate;
    this.endDate = endDate;
  }

  @Override
  public String describe(Context context) {
    SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.
        suggestion_date_format));
    String startDateStr = sdf.format(startDate);
    String endDateStr = sdf.format(endDate);
    // When both dates print the same under the resource's date format, e.g. a one-day interval,
    // the "taken on" wording is used; otherwise the "taken between" wording shows both.
    return startDateStr.equals(endDateStr) ?
        (super.describe(context) + " " +
            context.getString(R.string.suggestion_taken_on, startDateStr)) :
        (super.describe(context) + " " +
        context.getString(R.string.suggestion_taken_between, startDateStr, endDateStr));
  }

  public Date getStartDate() {
    return startDate;
  }

  public Date getEndDate() {
    return endDate;
  }

  @Override
  public void addParameters(Uri.Builder builder) {
    super.addParameters(builder);
    // Dates travel as milliseconds since the epoch; a null date is simply left out.
    if (startDate != null) {
      builder.appendQueryParameter("start_date", Long.toString(startDate.getTime()));
    }
    if (endDate != null) {
      builder.appendQueryParameter("end_date", Long.toString(endDate.getTime()));
    }
  }
}
