/*
 * Keeps a per-service SQLite table of items, one row per id and owner pair, holding a thumbnail
 * URL and the change and refresh times. syncWithDataItems reconciles the table with the children
 * of freshly loaded root items. getItemsToBeRefreshed lists keys whose refresh time is older than
 * a cutoff, and getInfo and updateItem read and write the per-item times. One writable connection
 * is opened in the constructor and used by every method until shutdown closes it.
 */
package com.google.tv.mediabrowser.service.metadata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.tv.mediabrowser.service.DataItem;

import java.util.List;
import java.util.Map;

/**
 * Data base with information about items.
 */
public class ItemDatabase {

  private static final String TAG = "ItemDatabase";

  /**
   * The database file is named after the service with an _items suffix, so each service has its
   * own table.
   */
  public ItemDatabase(Context context, String serviceName) {
    DatabaseHelper dbHelper = new DatabaseHelper(context, serviceName);
    mDb = dbHelper.getWritableDatabase();
  }

  public void shutdown() {
    mDb.close();
  }

  /**
   * Walks over the children of the given root items and syncs the database with them.
   * Items are uniquely identified by (id, owner) pairs, taken from the children's metadata.
   * Stored rows that are not among the children are removed, and children not yet stored
   * are inserted.
   *
   * @param serviceName owner to restrict the sync to, or null for all stored items.
   * @param rootItems these data items have to be data items of contacts.
   */
  public void syncWithDataItems(String serviceName,
      long updateTime, DataItem... rootItems) {
    Map<ItemKey, DataItem> newContactItems = Maps.newHashMap();
    List<Long> rowIdToRemove = Lists.newArrayList();

    // Extract contact information from data items and prepare list of new contacts.
    for (DataItem rootItem : rootItems) {
      if (rootItem.getChildren() == null) continue;
      for (DataItem contactGroupItem : rootItem.getChildren()) {
        // Each child needs string account and id metadata, because ItemKey rejects null. If two
        // children share a key, the later one replaces the earlier one in the map.
        String owner = contactGroupItem.getMetadata().get("account");
        String id = contactGroupItem.getMetadata().get("id");

        newContactItems.put(new ItemKey(id, owner), contactGroupItem);
      }
    }
    // Restrict to the given owner, or look at all items if none is given.
    String ownerWhere = null;
    String[] ownerWhereArgs = null;
    // The filter compares the stored owner column, which holds the children's account value,
    // against serviceName.
    if (serviceName != null) {
      ownerWhere = ITEM_OWNER + " = ?";
      ownerWhereArgs = new String[] {serviceName};
    } 

    Cursor cursor = mDb.query(ITEMS_TABLE_NAME, new String[] {ROW_ID, ITEM_ID, ITEM_OWNER},
        ownerWhere, ownerWhereArgs, null, null, null);
    try {
      while (cursor.moveToNext()) {
        ItemKey key = new ItemKey(cursor.getString(1), cursor.getString(2));
        // Example: with stored keys a and b and children b and c, a's row is deleted and c is
        // inserted. b's row is left unchanged and keeps its earlier times and thumbnail.
        if (newContactItems.containsKey(key)) {
          // Item is already stored, so it does not need to be inserted.
          newContactItems.remove(key);
        } else {
          // Otherwise, we have to remove contact
          rowIdToRemove.add(cursor.getLong(0));
        }
      }
    } finally {
      cursor.close();
    }

    // Perform the database actions.
    for (long rowId : rowIdToRemove) {
      mDb.delete(ITEMS_TABLE_NAME, ROW_ID + " = ?", new String[] {Long.toString(rowId)});
    }

    for (DataItem contactItem : newContactItems.values()) {
      String owner = contactItem.getMetadata().get("account");
      String id = contactItem.getMetadata().get("id");

      ContentValues values = new ContentValues();
      values.put(ITEM_NAME, contactItem.getName());
      values.put(ITEM_ID, id);
      values.put(ITEM_OWNER, owner);
      values.put(ITEM_LAST_REFRESH, updateTime);
      // A missing updated value stores 0; a present one must parse as a long, or Long.parseLong
      // throws.
      String updateTimeString = contactItem.getMetadata().get("updated");
      values.put(ITEM_LAST_CHANGE,
          updateTimeString == null ? 0 : Long.parseLong(updateTimeString));
      values.put(ITEM_THUMBNAIL_URL, contactItem.getMetadata().get("turl"));
      // ITEM_ID is passed as the null column hack, which only matters for empty values; here
      // values always holds several columns.
      mDb.insert(ITEMS_TABLE_NAME, ITEM_ID, values);
    }
  }

  /**
   * Returns null when no row matches, or when the first matching row has no thumbnail URL yet.
   */
  public ItemInfo getInfo(ItemKey itemKey) {
    Cursor cursor = mDb.query(ITEMS_TABLE_NAME, new String[] {ITEM_THUMBNAIL_URL,
        ITEM_LAST_CHANGE, ITEM_LAST_REFRESH}, ITEM_ID + "=? and " + ITEM_OWNER
        + "=?", new String[] {itemKey.id, itemKey.owner}, null, null, null);
    try {
      if (!cursor.moveToNext() || cursor.getString(0) == null) return null;

      return new ItemInfo(cursor.getString(0), cursor.getLong(1), cursor.getLong(2));
    } finally {
      cursor.close();
    }
  }

  /**
   * Overwrites the thumbnail and both times on every row with this key; a key with no row changes
   * nothing.
   */
  public void updateItem(ItemKey itemKey, ItemInfo contactInfo) {
    ContentValues values = new ContentValues();
    values.put(ITEM_THUMBNAIL_URL, contactInfo.thumbnailUrl);
    values.put(ITEM_LAST_CHANGE, contactInfo.updateTime);
    values.put(ITEM_LAST_REFRESH, contactInfo.refreshTime);
    mDb.update(ITEMS_TABLE_NAME, values, ITEM_ID + "=? and " + ITEM_OWNER + "=?",
        new String[] {itemKey.id, itemKey.owner});
  }

  /**
   * The comparison is strict, so a row whose refresh time equals oldestTimestamp is not returned.
   */
  public List<ItemKey> getItemsToBeRefreshed(long oldestTimestamp) {
    Cursor cursor = mDb.query(ITEMS_TABLE_NAME, new String[] {ITEM_ID, ITEM_OWNER},
        ITEM_LAST_REFRESH + " < ? ", new String[] {Long.toString(oldestTimestamp)}, null,
        null, null);
    List<ItemKey> result = Lists.newArrayList();
    try {
      while (cursor.moveToNext()) {
        result.add(new ItemKey(cursor.getString(0), cursor.getString(1)));
      }
    } finally {
      cursor.close();
    }
    return result;
  }

  private final SQLiteDatabase mDb;

  private static final String DATABASE_NAME_SUFFIX = "_items";
  private static final int DATABASE_VERSION = 1;
  private static final String ITEMS_TABLE_NAME = "items";

  private static final String ROW_ID = "_id";
  private static final String ITEM_NAME = "name";
  private static final String ITEM_ID = "itemid";
  private static final String ITEM_OWNER = "owner";
  private static final String ITEM_THUMBNAIL_URL = "thumb_url";
  private static final String ITEM_LAST_CHANGE = "change";
  private static final String ITEM_LAST_REFRESH = "refresh";

  private static class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context, String serviceName) {
      super(context, serviceName + DATABASE_NAME_SUFFIX, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      Log.i(TAG, "Creating database");
      db.execSQL("CREATE TABLE " + ITEMS_TABLE_NAME + " (" + ROW_ID
          + " INTEGER PRIMARY KEY, " + ITEM_NAME + " TEXT," + ITEM_ID + " TEXT,"
          + ITEM_OWNER + " TEXT, " + ITEM_THUMBNAIL_URL + " TEXT, " + ITEM_LAST_CHANGE
          + " INTEGER, " + ITEM_LAST_REFRESH + " INTEGER" + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // Any version change drops the table and recreates it empty, so all stored rows are lost.
      db.execSQL("DROP TABLE " + ITEMS_TABLE_NAME + ";");
      onCreate(db);
    }
  }
}
