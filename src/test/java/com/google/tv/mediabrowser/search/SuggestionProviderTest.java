/*
 * Checks the search suggestion provider through the content resolver. A query text yields rows of
 * headline, scope line and intent data: a text suggestion and a date-range suggestion, each for
 * your own photos and for contacts' photos, in that order. The helper flattens each cursor row
 * into one string so that a whole answer compares as a list. An empty or blank text must give no
 * cursor at all.
 */
package com.google.tv.mediabrowser.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SuggestionProviderTest {
  /** Queries the provider as the system's search does; each row as "text 1 | text 2 | data". */
  private static List<String> suggest(String text) {
    // The uri has the shape the system's search uses: the provider's authority, the suggestion
    // query path, then the encoded text as the last segment, so spaces in the text arrive intact.
    Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
        Uri.parse("content://com.google.tv.mediabrowser.search/"
            + SearchManager.SUGGEST_URI_PATH_QUERY + "/" + Uri.encode(text)),
        null, null, null, null);
    // A null cursor is passed on as null rather than as an empty list, which lets
    // noTextGivesNoSuggestions tell no answer apart from no rows.
    if (cursor == null) {
      return null;
    }
    List<String> rows = new ArrayList<String>();
    while (cursor.moveToNext()) {
      // Every row must open the folder view, so a row with any other action fails inside the
      // helper itself.
      assertEquals("com.google.tv.mediabrowser.action.VIEW_FOLDER", cursor.getString(
          cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_ACTION)));
      rows.add(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1))
          + " | " + cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2))
          + " | " + cursor.getString(
              cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
    }
    cursor.close();
    return rows;
  }

  /**
   * Start of the given day in the default time zone; the month is zero-based as in Calendar.
   */
  private static long time(int year, int month, int day) {
    return new GregorianCalendar(year, month, day).getTimeInMillis();
  }

  @Test
  public void textEventAndDateSuggestionsForOwnAndContactsContent() {
    // The expected range runs from the first day's start to one second before the day after the
    // last, so the last day is covered whole. The query's double space and capitals come back as
    // single spaces and lower case in the encoded text.
    String christmas = "start_date=" + time(2010, Calendar.DECEMBER, 24)
        + "&end_date=" + (time(2010, Calendar.DECEMBER, 27) - 1000);
    assertEquals(Arrays.asList(
        "Photos with \"beach christmas 2010\" | Your photos"
            + " | mediabrowser://search?text=beach%20christmas%202010&scope=me",
        "Photos with \"beach\" taken between Dec 24, 2010 and Dec 26, 2010 | Your photos"
            + " | mediabrowser://search?text=beach&" + christmas + "&scope=me",
        "Photos with \"beach christmas 2010\" | Your contacts' photos"
            + " | mediabrowser://search?text=beach%20christmas%202010&scope=contacts",
        "Photos with \"beach\" taken between Dec 24, 2010 and Dec 26, 2010"
            + " | Your contacts' photos"
            + " | mediabrowser://search?text=beach&" + christmas + "&scope=contacts"),
        suggest("Beach  Christmas 2010"));

    List<String> march = suggest("march 2011");
    assertEquals(4, march.size());
    // Row 1 is the date suggestion for your own photos: a month spans from its first day's start
    // to one second before the next month begins.
    assertEquals("Photos taken between Mar 1, 2011 and Mar 31, 2011 | Your photos"
        + " | mediabrowser://search?start_date=" + time(2011, Calendar.MARCH, 1)
        + "&end_date=" + (time(2011, Calendar.APRIL, 1) - 1000) + "&scope=me", march.get(1));
  }

  @Test
  public void noTextGivesNoSuggestions() {
    assertNull(suggest(""));
    assertNull(suggest("   "));
  }
}
