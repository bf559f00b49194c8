package com.google.tv.mediabrowser.gui;

import android.content.res.Resources;

import com.google.common.base.Preconditions;
import com.google.tv.mediabrowser.R;

/**
 * An amount of time in the past expressed in seconds, minutes, hours, days, months, or years
 * ago.
 */
public final class TimeAgo {

  /** The unit of time (each unit's name represents it + "ago"). */
  public enum Unit {
    SECONDS_AGO, MINUTES_AGO, HOURS_AGO, DAYS_AGO, MONTHS_AGO, YEARS_AGO
  }

  /**
   * Throws NullPointerException for a null unit.
   */
  public static int getPluralsId(Unit timeUnit) {
    Preconditions.checkNotNull(timeUnit);
    switch (timeUnit) {
      case SECONDS_AGO:  return R.plurals.n_seconds_ago;
      case MINUTES_AGO:  return R.plurals.n_minutes_ago;
      case HOURS_AGO:    return R.plurals.n_hours_ago;
      case DAYS_AGO:     return R.plurals.n_days_ago;
      case MONTHS_AGO:   return R.plurals.n_months_ago;
      case YEARS_AGO:    return R.plurals.n_years_ago;
      default: throw new IllegalArgumentException();
    }
  }

  public long timeQuantity;

  public Unit timeUnit;

  /**
   * Sets this time ago from the given number of milliseconds. Non-integral units are truncated.
   * (i.e., 1 minute and 54 seconds ago will result in time quantity of 1 and time unit of minute
   * ago). An illegal state exception will be thrown if the given milliseconds is negative.
   */
  public void setFromMillis(long timeInPastInMilliseconds) {
    // A negative value, such as a timestamp in the future, throws IllegalStateException.
    Preconditions.checkState(timeInPastInMilliseconds >= 0);

    // Compute the seconds ago and use it as our base unit.
    long timeQuantityInSeconds = timeInPastInMilliseconds / 1000;

    // Initialize default units to the base unit.
    timeQuantity = timeQuantityInSeconds;
    timeUnit = Unit.SECONDS_AGO;
    // Each level divides by its unit's size and stops at the first level below its threshold.
    // Example: 90,061,000 ms is 90,061 s, then 1,501 min, then 25 h, then 1 day. Months are taken
    // as 30 days and years as 12 months.
    if (timeQuantityInSeconds >= 60) {
      // At least a minute ago.
      timeQuantity = timeQuantityInSeconds / 60;
      timeUnit = Unit.MINUTES_AGO;
      if (timeQuantity >= 60) {
        // At least an hour ago.
        timeQuantity = timeQuantity / 60;
        timeUnit = Unit.HOURS_AGO;
        if (timeQuantity >= 24) {
          // At least a day ago.
          timeQuantity = timeQuantity / 24;
          timeUnit = Unit.DAYS_AGO;
          if (timeQuantity >= 30) {
            // At least a month ago.
            timeQuantity = timeQuantity / 30;
            timeUnit = Unit.MONTHS_AGO;
            if (timeQuantity >= 12) {
              // At least a year ago.
              timeQuantity = timeQuantity / 12;
              timeUnit = Unit.YEARS_AGO;
            }
          }
        }
      }
    }
  }

  /**
   * Returns a string representing this time ago, using the given resources to find the correct
   * plural quantity string.
   */
  public String formatUsing(Resources resources) {
    // Get the plurals resource id for the time unit.
    int timeAgoPluralsId = getPluralsId(timeUnit);

    // The quantity is cast to int to choose the plural form. Only a span far beyond any real age
    // could overflow it.
    return resources.getQuantityString(timeAgoPluralsId, (int) timeQuantity, timeQuantity);
  }

}
