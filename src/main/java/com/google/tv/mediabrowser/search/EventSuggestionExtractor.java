/*
 * Turns a query that names an event next to a year, such as "easter 2010 beach", into a suggestion
 * covering that event's dates. The constructor reads event definitions from a raw XML resource.
 * Each event element's attributes describe how to compute the date, and each child element with
 * text gives one name form. extract normalizes the query and asks every EventPattern to match;
 * each returns at most one suggestion. A date starts from January 1 or from Easter of the year, is
 * adjusted by month, day and weekday attributes, and is widened by before and after offsets.
 */
package com.google.tv.mediabrowser.search;

import android.content.Context;
import android.util.Log;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Closeables;
import com.google.tv.mediabrowser.R;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Extracts event suggestions from a query.
 */
public class EventSuggestionExtractor implements SuggestionExtractor {
  private static final String MONTHS_BEFORE_ATTRIBUTE = "months_before";
  private static final String DAYS_BEFORE_ATTRIBUTE = "days_before";
  private static final String DAY_OCCUR_ATTRIBUTE = "day_occur";
  private static final String WEEK_DAY_ATTRIBUTE = "week_day";
  private static final String MONTH_DAY_ATTRIBUTE = "month_day";
  private static final String MONTH_ATTRIBUTE = "month";
  private static final String MONTHS_AFTER_ATTRIBUTE = "months_after";
  private static final String DAYS_AFTER_ATTRIBUTE = "days_after";
  private static final String BASE_ATTRIBUTE = "base";
  private static final String EASTER_VALUE = "EASTER";
  private static final String GREGORIAN_VALUE = "GREGORIAN";
  private static final String EVENT_NODE = "event";

  private static final String TAG = "EventSuggestionExtractor";

  private final List<EventPattern> events = Lists.newArrayList();

  /**
   * Any resource or XML failure becomes a RuntimeException, so construction fails outright; the
   * stream is closed in every case.
   */
  public EventSuggestionExtractor(Context context) {
    // events creation
    InputStream stream = context.getResources().openRawResource(R.raw.events);
    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      DocumentBuilder db = dbf.newDocumentBuilder();
      Document dom = db.parse(stream);
      Element docElement = dom.getDocumentElement();
      NodeList eventNodes = docElement.getElementsByTagName(EVENT_NODE);
      for (int i = 0; i < eventNodes.getLength(); i++) {
        Node eventNode = eventNodes.item(i);
        NodeList nameFormatsNode = eventNode.getChildNodes();
        NamedNodeMap eventAttributes = eventNode.getAttributes();
        Map<String, String> attrs = Maps.newHashMap();
        for (int j = 0; j < eventAttributes.getLength(); j++) {
          Node attr = eventAttributes.item(j);
          attrs.put(attr.getNodeName(), attr.getNodeValue());
        }
        List<String> nameFormats = Lists.newArrayList();
        for (int k = 0; k < nameFormatsNode.getLength(); k++) {
          Node nameFormat = nameFormatsNode.item(k);
          // Only child elements with text count; whitespace text nodes between elements have no
          // children and are skipped.
          if (nameFormat.hasChildNodes()) {
            String formatString = nameFormat.getFirstChild().getNodeValue();
            // Name forms are normalized like queries, lowercase and single-spaced, so indexOf
            // against the normalized query lines up.
            formatString = SuggestionProvider.normalizeText(formatString);
            nameFormats.add(formatString);
          }
        }
        events.add(new EventPattern(nameFormats, attrs));
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      Closeables.closeQuietly(stream);
    }
  }

  @Override
  public List<Suggestion> extract(String query) {
    List<Suggestion> suggestions = Lists.newArrayList();
    query = SuggestionProvider.normalizeText(query);
    // Suggestions follow the resource's event order, at most one per event.
    for (EventPattern event : events) {
      Suggestion s = event.match(query);
      if (s != null) {
        suggestions.add(s);
      }
    }
    return suggestions;
  }

  private static class EventPattern {
    private final List<String> names;

    /**
     * Can contain following attributes:
     * <li> "base": "GREGORIAN" or "EASTER"
     * <li> "month": "JANUARY"
     * <li> "month_day": "4"
     * <li> "week_day": "Monday" + "day_occur": "1" (first Monday in the month)
     * <li> "months_before": "2"
     * <li> "days_before": "7"
     * <li> "months_after": "2"
     * <li> "days_after": "7"
     */
    private final Map<String, String> attributes;

    public EventPattern(List<String> names, Map<String, String> attributes) {
      this.names = names;
      this.attributes = attributes;
    }

    /**
     * @param query not null or empty query.
     */
    public Suggestion match(String query) {
      // Each name form is tried in turn. For "easter 2010 beach" the name "easter" sits at index
      // 0, so before is "" and after is " 2010 beach". The year comes from after's first token,
      // and filterText becomes " beach".
      for (String name : names) {
        int index = query.indexOf(name);
        if (index == -1) {
          continue;
        }
        // Either side may be empty when the name sits at the start or end of the query.
        String before = query.substring(0, index);
        String after = query.substring(index + name.length());

        List<String> beforeTokens = tokenize(before);
        List<String> afterTokens = tokenize(after);
        String filterText = null;
        Integer year = null;
        // The token right after the name is tried first. Only if it isn't a year is the token just
        // before the name tried, e.g. "beach 2010 easter" gives year 2010 and filterText "beach "
        // plus the empty after.
        if (afterTokens.size() > 0) {
          year = convertToYear(afterTokens.get(0));
          if (year != null) {
            filterText = before + " " +
                Joiner.on(" ").join(afterTokens.subList(1, afterTokens.size()));
          }
        }
        if (year == null && beforeTokens.size() > 0) {
          year = convertToYear(beforeTokens.get(beforeTokens.size() - 1));
          if (year != null) {
            filterText = Joiner.on(" ").join(beforeTokens.subList(0, beforeTokens.size() - 1)) +
                " " + after;
          }
        }
        // A name with no year beside it doesn't count; the next name form is tried.
        if (year == null) {
          continue;
        }
        // A ParseException is logged and the loop moves on to the next name form. Other
        // exceptions, such as the IllegalArgumentException for a bad base, propagate to the
        // caller.
        try {
          return buildSuggestion(year, filterText);
        } catch (ParseException pe) {
          Log.e(TAG, "Failed to process " + query, pe);
        }
      }
      return null;
    }

    private List<String> tokenize(String query) {
      return Lists.newArrayList(Splitter.on(" ").omitEmptyStrings().
          split(query));
    }

    /**
     * Years 1951–2049 are kept as given, 51–99 become 1951–1999, and 0–49 become 2000–2049.
     * Everything else gives null, e.g. "09" → 2009, "75" → 1975, "50" → null, "1950" → null, "abc"
     * → null.
     */
    private Integer convertToYear(String yearString) {
      try {
        int year = Integer.parseInt(yearString);
        if (1950 < year && year < 2050) { // full year
          return year;
        } else if (50 < year && year <= 99) { // 20th century
          return year + 1900;
        } else if (0 <= year && year < 50) { // 21st century
          return year + 2000;
        }
        return null;
      } catch (NumberFormatException e) {
        return null;
      }
    }

    /**
     * Builds the date in this order: base, month, day of month, then weekday occurrence, so later
     * attributes override earlier ones on the same calendar.
     */
    private Suggestion buildSuggestion(int year, String filterText) throws ParseException {
      String base = attributes.get(BASE_ATTRIBUTE);
      Calendar startDate;
      if (GREGORIAN_VALUE.equals(base)) {
        startDate = new GregorianCalendar(year, 0, 1);
      } else if (EASTER_VALUE.equals(base)) {
        startDate = getEasterDate(year);
      } else {
        // A missing or unknown base attribute always throws here.
        throw new IllegalArgumentException("Wrong base: " + base);
      }
      if (has(MONTH_ATTRIBUTE)) {
        // Parses the month name in the US locale and takes its zero-based month value.
        startDate.set(Calendar.MONTH, getField("MMM", attributes.get(MONTH_ATTRIBUTE),
            Calendar.MONTH));
      }
      if (has(MONTH_DAY_ATTRIBUTE)) {
        startDate.set(Calendar.DATE, Integer.parseInt(attributes.get(MONTH_DAY_ATTRIBUTE)));
      }
      // Both attributes are required; e.g. week_day Monday with day_occur 1 picks the first Monday
      // of the already chosen month.
      if (has(WEEK_DAY_ATTRIBUTE) && has(DAY_OCCUR_ATTRIBUTE)) {
        int dayOccur = getInt(DAY_OCCUR_ATTRIBUTE);
        int weekday = getField("EEE", attributes.get(WEEK_DAY_ATTRIBUTE), Calendar.DAY_OF_WEEK);
        startDate.set(Calendar.DAY_OF_WEEK, weekday);
        startDate.set(Calendar.DAY_OF_WEEK_IN_MONTH, dayOccur);
      }

      // The interval starts at midnight of the computed date, shifted by days_before and
      // months_before exactly as stored, sign included.
      Calendar beforeDate = new GregorianCalendar();
      beforeDate.setTime(startDate.getTime());
      if (has(DAYS_BEFORE_ATTRIBUTE)) {
        beforeDate.add(Calendar.DAY_OF_MONTH, getInt(DAYS_BEFORE_ATTRIBUTE));
      }
      if (has(MONTHS_BEFORE_ATTRIBUTE)) {
        beforeDate.add(Calendar.MONTH, getInt(MONTHS_BEFORE_ATTRIBUTE));
      }

      Calendar afterDate = new GregorianCalendar();
      afterDate.setTime(startDate.getTime());
      // By default the end is the last second of the start day. With months_after 1 and a start of
      // March 1: +1 day gives March 2 00:00, −1 s gives March 1 23:59:59, +1 month gives April 1
      // 23:59:59, and −1 day gives March 31 23:59:59.
      afterDate.add(Calendar.DAY_OF_MONTH, 1);
      afterDate.add(Calendar.SECOND, -1);
      if (has(DAYS_AFTER_ATTRIBUTE)) {
        afterDate.add(Calendar.DAY_OF_MONTH, getInt(DAYS_AFTER_ATTRIBUTE));
      }
      if (has(MONTHS_AFTER_ATTRIBUTE)) {
        afterDate.add(Calendar.MONTH, getInt(MONTHS_AFTER_ATTRIBUTE));
        afterDate.add(Calendar.DAY_OF_MONTH, -1);
      }

      // Event matches carry probability 1.0.
      return new SingleIntervalSuggestion(filterText, beforeDate.getTime(), afterDate.getTime(),
          1.0);
    }

    private int getInt(String key) {
      return Integer.parseInt(attributes.get(key));
    }

    private boolean has(String key) {
      return attributes.containsKey(key);
    }

    /**
     * Parses the value into a fresh calendar and reads a single field from it; text that doesn't
     * fit the pattern throws ParseException, which match logs.
     */
    private int getField(String pattern, String value, int targetField) throws ParseException {
      Calendar calendar = GregorianCalendar.getInstance();
      SimpleDateFormat df = new SimpleDateFormat(pattern, Locale.US);
      Date date = df.parse(value);
      calendar.setTime(date);
      return calendar.get(targetField);
    }

    /**
     * Computes the date of Easter Sunday with the anonymous Gregorian algorithm.
     */
    protected Calendar getEasterDate(int calculationYear) {
      // Worked for 2024: a=10, b=20, c=24, d=5, e=0, f=1, g=6, h=4, i=6, k=0, l=5, m=0. That gives
      // month 123/31 → 3 and day 123 mod 31 + 1 = 31, so March 31, built with month index 2.
      int a = mod(calculationYear, 19);
      int b = calculationYear / 100;
      int c = mod(calculationYear, 100);
      int d = b / 4;
      int e = mod(b, 4);
      int f = (b + 8) / 25;
      int g = floor((b - f + 1) / 3.0);
      int h = mod(19 * a + b - d - g + 15, 30);
      int i = c / 4;
      int k = mod(c, 4);
      int l = mod(32 + 2 * e + 2 * i - h - k, 7);
      int m = floor((a + 11 * h + 22 * l) / 451.0);
      int easterMonth = floor((h + l - 7 * m + 114) / 31.0);
      int easterDay = mod(h + l - 7 * m + 114, 31) + 1;

      return new GregorianCalendar(calculationYear, easterMonth - 1, easterDay);
    }

    /**
     * Always returns a value in [0, divisor) even for negative input, e.g. mod(-4, 7) = 3, unlike
     * Java's %.
     */
    private int mod(int value, int divisor) {
      return ((value % divisor) + divisor) % divisor;
    }

    /**
     * The small tolerance keeps a quotient that lands a hair below a whole number from flooring
     * one too low.
     */
    private int floor(double v) {
      return (int) (Math.floor(v + 1e-6) + 1e-6);
    }
  }
}
