package com.google.tv.mediabrowser.search;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Pair;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.tv.mediabrowser.MyLog;
import com.google.tv.mediabrowser.R;

import java.util.List;

public class SuggestionProvider extends ContentProvider {
  private static final String TAG = "SuggestionProvider";

  public static final String SCOPE_PARAMETER = "scope";
  public static final String SCOPE_ME = "me";
  public static final String TEXT_PARAMETER = "text";
  public static final String END_DATE_PARAMETER = "end_date";
  public static final String START_DATE_PARAMETER = "start_date";
  public static final String ORDER_PARAMETER = "order";
  public static final String USER_PARAMETER = "user";
  public static final String SCOPE_USER = "user";
  public static final String MAX_RESULTS_PARAMETER = "max_results";
  public static final String SCOPE_CONTACTS = "contacts";

  // Projection for search suggestions
  public static final String[] COLUMNS = {
      BaseColumns._ID,
      SearchManager.SUGGEST_COLUMN_TEXT_1,
      SearchManager.SUGGEST_COLUMN_TEXT_2,
      SearchManager.SUGGEST_COLUMN_ICON_1,
      SearchManager.SUGGEST_COLUMN_INTENT_ACTION,
      SearchManager.SUGGEST_COLUMN_INTENT_DATA,
      SearchManager.SUGGEST_COLUMN_SHORTCUT_ID,
      SearchManager.SUGGEST_COLUMN_QUERY,
      SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA
  };

  /**
   * Sets the row grouping: every suggestion for "me" comes first, then every suggestion for
   * "contacts". The string resource becomes the row's second text line.
   */
  private static final List<Pair<String, Integer>> SCOPE_ORDER = ImmutableList.of(
      Pair.create(SCOPE_ME, R.string.suggestion_your_content),
      Pair.create(SCOPE_CONTACTS, R.string.suggestion_contacts_content)
  );

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                      String sortOrder) {
    // collapse extra white space and lower-case the query
    String query = normalizeText(uri.getLastPathSegment());
    Cursor result = null;
    // Needs at least two path segments and non-empty normalized text; otherwise the method returns
    // a null cursor.
    if (uri.getPathSegments().size() > 1 && query.length() != 0) {
      MyLog.d(TAG, "query = " + query);
      List<Suggestion> suggestions = Lists.newArrayList();
      suggestions.add(new SimpleTextSuggestion(query));
      // Both extractors are built anew for each query, so their XML resources are read again every
      // time.
      EventSuggestionExtractor esf = new EventSuggestionExtractor(getContext());
      suggestions.addAll(esf.extract(query));
      IntervalSuggestionExtractor isf = new IntervalSuggestionExtractor(getContext());
      suggestions.addAll(isf.extract(query));
      MatrixCursor c = new MatrixCursor(COLUMNS);
      // The pre-increment numbers rows from 1 and keeps ids unique across scopes, e.g. 3
      // suggestions give ids 1–6.
      int id = 0;
      for (Pair<String, Integer> scopePair : SCOPE_ORDER) {
        for (Suggestion suggestion : suggestions) {
          Uri.Builder builder = new Uri.Builder().scheme("mediabrowser").authority("search");
          suggestion.addParameters(builder);
          builder.appendQueryParameter(SCOPE_PARAMETER, scopePair.first);
          // Values fill the columns by position in COLUMNS order, so the two must change together;
          // the query column echoes the normalized query.
          c.addRow(new Object[]{
              ++id,
              suggestion.describe(getContext()),
              getContext().getString(scopePair.second),
              R.drawable.ic_photos,
              "com.google.tv.mediabrowser.action.VIEW_FOLDER",
              builder.build(),
              -1,
              query,
              null
          });
        }
      }
      result = c;
    }
    return result;
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getType(Uri uri) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  /**
   * Splits on single spaces, drops empty pieces, rejoins with one space and lowercases, e.g. "
   * Easter   2010 " → "easter 2010". Only space characters are collapsed.
   */
  public static String normalizeText(String text) {
    return Joiner.on(" ").join(Splitter.on(" ").omitEmptyStrings().split(text)).toLowerCase();
  }
}
