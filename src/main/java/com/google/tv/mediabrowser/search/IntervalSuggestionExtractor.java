/*
 * Recognizes dates written in the query, in formats listed in a raw XML resource, and suggests the
 * whole day or month they fall in. The constructor builds one DatePattern per format element,
 * tagged with the Calendar field that sets the interval length. extract tries every pattern at the
 * start of the query and after each space. It keeps a match only if the formatted date equals the
 * query text at that spot, ends at a word boundary, and lies between 1950 and two years from now.
 */
package com.google.tv.mediabrowser.search;

import android.content.Context;

import com.google.common.collect.Lists;
import com.google.common.io.Closeables;
import com.google.tv.mediabrowser.MyLog;
import com.google.tv.mediabrowser.R;

import java.io.InputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Extracts date-based suggestions from a query
 */
public class IntervalSuggestionExtractor {
  private static final String DAY_TYPE = "day";

  private static final String MONTH_TYPE = "month";

  private static final String PATTERN_TAG = "pattern";

  private static final String TAG = "IntervalSuggestionExtractor";

  private final List<DatePattern> datePatterns;

  /** Maximum date considered is two years from now */
  private final Date maxDateThreshold;
  /** Minimum date considered is January 1, 1950 */
  private final Date minDateThreshold;

  /**
   * Both thresholds are fixed when the extractor is built. The deprecated Date constructor counts
   * years from 1900 and months from 0, giving January 1, 1950 in local time.
   */
  public IntervalSuggestionExtractor(Context context) {
    Calendar cal = Calendar.getInstance();
    cal.add(Calendar.YEAR, 2);
    maxDateThreshold = cal.getTime();
    minDateThreshold = new Date(50, 0, 1);

    datePatterns = Lists.newArrayList();
    InputStream stream = context.getResources().openRawResource(R.raw.date_patterns);
    try {
      DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
      DocumentBuilder dbb = documentBuilderFactory.newDocumentBuilder();
      Document doc = dbb.parse(stream);
      Element docElement = doc.getDocumentElement();
      NodeList patternNodes = docElement.getElementsByTagName(PATTERN_TAG);
      for (int i = 0; i < patternNodes.getLength(); i++) {
        Node patternNode = patternNodes.item(i);
        NodeList dateFormats = patternNode.getChildNodes();
        NamedNodeMap eventAttributes = patternNode.getAttributes();
        // Every pattern element needs a type attribute of "day" or "month"; anything else, like
        // any other parse failure, surfaces as a RuntimeException.
        String patternType = eventAttributes.getNamedItem("type").getNodeValue();
        int type;
        if (DAY_TYPE.equals(patternType)) {
          type = Calendar.DAY_OF_MONTH;
        } else if (MONTH_TYPE.equals(patternType)) {
          type = Calendar.MONTH;
        } else {
          throw new IllegalArgumentException("Wrong pattern type: " + patternType);
        }

        for (int j = 0; j < dateFormats.getLength(); j++) {
          Node dateFormatNode = dateFormats.item(j);
          if (dateFormatNode.hasChildNodes()) {
            String format = dateFormatNode.getFirstChild().getNodeValue();
            // Formats use the default locale for both parsing and the formatting check below.
            SimpleDateFormat simpleFormat = new SimpleDateFormat(format);
            DatePattern pattern = new DatePattern(simpleFormat, type);
            datePatterns.add(pattern);
          }
        }
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      Closeables.closeQuietly(stream);
    }
  }

  public List<Suggestion> extract(String query) {
    List<Suggestion> suggestions = Lists.newArrayList();
    String lowerCaseQuery = query.toLowerCase();
    // startPos walks the start of each word: 0, then one past each space. When no space remains,
    // indexOf gives -1, startPos becomes 0 and the loop ends.
    int startPos = 0;
    do {
      for (DatePattern pattern : datePatterns) {
        ParsePosition parsePosition = new ParsePosition(startPos);
        SimpleDateFormat simpleFormat = pattern.getFormat();
        // Parsing is lenient and may accept text that isn't written in the pattern's form. The
        // round-trip check below rejects it unless formatting the date reproduces the query text
        // exactly, ignoring case.
        Date date = simpleFormat.parse(query, parsePosition);
        if (date != null) {
          String formatted = simpleFormat.format(date).toLowerCase();
          // For "photos march 2010" with a "MMMM yyyy" pattern and an English locale, at startPos
          // 7 the date formats to "march 2010". That text starts at position 7 and runs to the end
          // of the query, so the match is kept.
          if (lowerCaseQuery.startsWith(formatted, startPos) &&
              (lowerCaseQuery.length() <= formatted.length() + startPos ||
              lowerCaseQuery.charAt(formatted.length() + startPos) == ' ') &&
              !date.after(maxDateThreshold) && !date.before(minDateThreshold)) {
            MyLog.d(TAG, "MATCH: " + query + " -> " + date + " " +
                pattern.getFormat().toPattern());
            // Removes the matched words and keeps the rest; the extra spaces are collapsed when
            // SimpleTextSuggestion normalizes the text.
            String filterText = query.substring(0, startPos) + " " +
                query.substring(parsePosition.getIndex());
            // Date matches rank at 0.9, below event matches at 1.0.
            suggestions.add(new SingleIntervalSuggestion(filterText,
                date, add(date, pattern.getType(), 1), 0.9));
          }
        }
      }
      int index = query.indexOf(" ", startPos);
      startPos = index + 1;
    } while (startPos != 0);
    return suggestions;
  }

  /**
   * Returns the last second of the period, e.g. a day match at May 3 00:00 ends May 3 23:59:59,
   * and a month match at March 1 ends March 31 23:59:59.
   */
  private Date add(Date time, int type, int value) {
    Calendar c = Calendar.getInstance();
    c.setTime(time);
    c.add(type, value);
    // end one second before the next period starts
    c.add(Calendar.SECOND, -1);
    return c.getTime();
  }

  private static class DatePattern {
    private final SimpleDateFormat format;
    private final int type;

    public DatePattern(SimpleDateFormat format, int type) {
      this.format = format;
      this.type = type;
    }

    public SimpleDateFormat getFormat() {
      return format;
    }

    public int getType() {
      return type;
    }
  }
}
