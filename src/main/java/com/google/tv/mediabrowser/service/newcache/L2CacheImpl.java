/*
 * Stores byte arrays on disk: each entry's metadata is a row in an SQLite table, and its bytes sit
 * in a file in the app cache directory named after the service and the row id. An insert adds the
 * row, then writes the file. A lookup finds the row by uuid, checks expiry, then reads the file
 * while holding a lock; every removal deletes the file and then the row. Cleanup runs when the
 * cache is built and on every twentieth insert: it first drops expired rows, then deletes the
 * lowest ids until the total recorded size is at most 90% of mMaxSize.
 */
package com.google.tv.mediabrowser.service.newcache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.common.collect.Lists;
import com.google.tv.mediabrowser.MyLog;
import com.google.tv.mediabrowser.service.helper.ServiceHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Cache based on Sqlite for storing large binary objects or large number of cache entries.
 * Keeps track of the size of entries and removes the oldest elements in case the cache gets full.
 */
public class L2CacheImpl implements L2Cache {
  /**
   * Logging tag
   */
  private static final String TAG = "L2Cache";

  /**
   * _id is the integer primary key and also forms the name of the entry's data file.
   */
  private static final String CACHE_ID = "_id";
  private static final String CACHE_UUID = "uuid";
  private static final String CACHE_SIZE = "size";
  private static final String CACHE_ADD_DATE = "add_date";
  private static final String CACHE_ITEM_TYPE = "item_type";
  private static final String CACHE_EXPIRATION = "expiration";
  private static final String CACHE_ETAG = "etag";

  /**
   * Name of the cache table in the database.
   */
  private static final String CACHES_TABLE_NAME = "cache";

  /**
   * Suffix of the database file name. It will be prefixed with the service name.
   */
  private static final String DATABASE_NAME_SUFFIX = "_cache.db";

  /**
   * Version of database we are using.
   */
  private static final int DATABASE_VERSION = 1;

  /**
   * Max total size of the cached data in bytes.
   */
  private final int mMaxSize;

  /**
   * Factor to determine how many items will be removed in case of trimming to size. Will trim size
   * to this factor.
   */
  private static final double CLEANUP_FACTOR = 0.9;

  /**
   * Do a full cleanup for expired/trimmed elements every X number of insert operations.
   */
  private static final double CLEANUP_FREQUENCY = 20;

  /**
   * Context for accessing database.
   */
  private final Context mContext;

  /**
   * Name of the associated service
   */
  private final String mService;

  /**
   * Cache database used for permanently storing objects information about objects.
   */
  private final SQLiteDatabase mDb;

  /**
   * Counts insert operations to trigger a periodic cleanup.
   */
  private final AtomicInteger mInsertCounter;

  /**
   * Allows only one disk read at a time.
   */
  private final Lock singleDiskRead = new ReentrantLock();

  /**
   * Open a cache
   *
   * @param context Context to access cache
   * @param serviceName Name of the service for which we are creating this cache
   * @param maxSize max total size of the cached data in bytes.
   */
  public L2CacheImpl(Context context, String serviceName, int maxSize) {
    // Uses the current time as the basis for the cleanup the other constructor runs.
    this(context, serviceName, maxSize, System.currentTimeMillis());
  }

  /**
   * Open a cache.
   *
   * @param context Context to access cache
   * @param serviceName Name of the service for which we are creating this cache
   * @param maxSize max total size of the cached data in bytes.
   * @param now Time to base cleanup on.
   */
  L2CacheImpl(Context context, String serviceName, int maxSize, long now) {
    // Opening the writable database creates the table on first use. Cleanup runs immediately, so
    // entries that expired or overflowed since the last run are gone before the first lookup.
    this.mService = serviceName;
    this.mContext = context;
    this.mMaxSize = maxSize;
    mInsertCounter = new AtomicInteger();
    DatabaseHelper dbHelper = new DatabaseHelper(context, serviceName);
    this.mDb = dbHelper.getWritableDatabase();
    cleanup(now);
  }

  @Override
  public void shutdown() {
    mDb.close();
  }

  @Override
  public void insert(String uuid, byte[] data, String type, long updateTime,
      long expirationTime, String etag) {
    // Cleanup runs before the new row is added, on the 20th, 40th and later inserts, with the
    // entry's updateTime as the current time. The new entry is therefore not counted in that trim.
    if ((mInsertCounter.incrementAndGet() % CLEANUP_FREQUENCY) == 0) {
      cleanup(updateTime);
    }
    ContentValues values = new ContentValues();

    values.put(CACHE_UUID, uuid);
    values.put(CACHE_ITEM_TYPE, type);
    // The size recorded here is the only size trimToSize uses; it never measures the files.
    values.put(CACHE_SIZE, data.length);
    // add_date holds the caller's update time, which lookup later returns as
    // CachedValue.updateTime.
    values.put(CACHE_ADD_DATE, updateTime);
    values.put(CACHE_EXPIRATION, expirationTime);
    values.put(CACHE_ETAG, etag);

    // Store the meta data
    long id = mDb.insert(CACHES_TABLE_NAME, CACHE_UUID, values);

    // And store the contents
    FileOutputStream cacheFuture = null;
    // The file name comes from the row id just assigned, so the row must be inserted before the
    // file is written.
    String path = getPath(id);
    try {
      // A write failure is only logged and the row stays. If no file was created, a later lookup
      // finds it missing and removes the row.
      cacheFuture = new FileOutputStream(path);
      cacheFuture.write(data);
      MyLog.d(TAG, "Cached " + uuid + " of size " + values.getAsInteger(CACHE_SIZE)
          + " @ " + new Date(updateTime) + " until " + new Date(expirationTime));
    } catch (IOException e) {
      Log.e(TAG, "Problems with writing " + path + " to cache", e);
    } finally {
      // The stream is closed in finally so the descriptor is released even when the write fails.
      try {
        if (cacheFuture != null) {
          cacheFuture.close();
        }
      } catch (IOException e) {
        Log.e(TAG, "Problems with closing " + path, e);
      }
    }
  }

  /**
   * Returns a path for accessing cache entry.
   */
  String getPath(long id) {
    // For example, service "svc" and id 7 give "<cache dir>/svc_7".
    return mContext.getCacheDir().getAbsolutePath() + "/" + mService + "_" + id;
  }

  @Override
  public CachedValue<byte[]> lookup(String uuid, long now) {
    Cursor cursor = null;
    try {
      // Column order fixes the cursor indexes: 0 id, 1 add date, 2 expiration, 3 etag. Only the
      // first matching row is used.
      cursor = mDb.query(CACHES_TABLE_NAME,
          new String[]{CACHE_ID, CACHE_ADD_DATE, CACHE_EXPIRATION, CACHE_ETAG},
          CACHE_UUID + " = ?",
          new String[]{uuid},
          null,
          null,
          null
          );
      if (cursor.moveToNext()) {
        long id = cursor.getLong(0);
        long expirationDate = cursor.getLong(2);
        // Check for expiry
        if (now > expirationDate) {
          removeItem(id);
          return null;
        }
        byte[] data;
        try {
          // Only the file existence check and read are serialized by the lock; the database query
          // above runs outside it.
          singleDiskRead.lock();
          File datafile = new File(getPath(id));
          // Deleting the row when the file is missing makes later lookups for this uuid miss
          // straight away instead of probing the disk again.
          if (!datafile.exists()) {
            // The underlying file has been removed
            removeItem(id);
            return null;
          }

          try {
            // Reads the whole file, using its length as the expected byte count.
            data = ServiceHelper.readFromStream(new FileInputStream(datafile), (int) datafile
                .length());
          } catch (IOException e) {
            Log.e(TAG, "Exception while loading data from cache: ", e);
            // An unreadable entry is removed entirely, so the caller sees a plain miss.
            removeItem(id);
            return null;
          }
        } finally {
          singleDiskRead.unlock();
        }

        // The cursor is still open here; the finally block closes it only after these values are
        // read.
        return new CachedValue<byte[]>(uuid, data, cursor.getLong(1), cursor.getLong(2),
            cursor.getString(3));
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return null;
  }

  /**
   * Check cache consistency.
   */
  void cleanup(long now) {
    // Expired rows go first, so the trim measures only live entries and does not evict live data
    // to make room that expired entries would have freed.
    removeExpired(now);
    trimToSize();
  }

  @Override
  public void clearAll() {
    // Removes rows one by one through removeItem instead of deleting them all in one statement, so
    // every data file is deleted as well.
    Cursor cursor = mDb.query(CACHES_TABLE_NAME,
        new String[]{CACHE_ID},
        null,
        null,
        null,
        null,
        null
        );
    removeCursor(cursor);
  }

  @Override
  public void remove(String uuid) {
    // Every row with this uuid is removed, if more than one exists.
    Cursor cursor = mDb.query(CACHES_TABLE_NAME,
        new String[]{CACHE_ID},
        CACHE_UUID + " = ?",
        new String[]{uuid},
        null,
        null,
        null
        );
    removeCursor(cursor);
  }

  @Override
  public void updateTime(String uuid, long addDate) {
    // Changes only add_date, on every row with this uuid; expiration, etag and the file are
    // untouched. If no row matches, nothing happens.
    ContentValues values = new ContentValues();
    values.put(CACHE_ADD_DATE, addDate);
    mDb.update(CACHES_TABLE_NAME, values, CACHE_UUID + " = ?", new String[]{uuid});
  }

  /**
   * Removes all database entries matching the query given by the query cursor.
   *
   * @param cursor cursor identifying the elements to delete.
   */
  private void removeCursor(Cursor cursor) {
    // All ids are collected and the cursor is closed before any row is deleted, so the deletes
    // never run while the cursor is still reading the table.
    List<Long> oldItemIds = Lists.newArrayList();
    try {
      while (cursor.moveToNext()) {
        oldItemIds.add(cursor.getLong(0));
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    for (long oldItemId : oldItemIds) {
      removeItem(oldItemId);
    }
  }

  /**
   * Removes a cached item. Does not grab the lock as it is only called internally.
   *
   * @param itemId id of item to remove
   */
  void removeItem(long itemId) {
    // The result of the file delete is ignored, so a file that is already missing does not stop
    // the row from being removed.
    File datafile = new File(getPath(itemId));
    datafile.delete();
    mDb.delete(CACHES_TABLE_NAME, CACHE_ID + " = ?", new String[]{Long.toString(itemId)});
  }

  /**
   * Removes all items which have been expired
   *
   * @param now Current time
   */
  void removeExpired(long now) {
    // The strict comparison keeps an entry whose expiration equals now, the same boundary lookup
    // uses.
    Cursor cursor = mDb.query(CACHES_TABLE_NAME,
        new String[]{CACHE_ID},
        CACHE_EXPIRATION + " < ?",
        new String[]{Long.toString(now)},
        null,
        null,
        null
        );
    removeCursor(cursor);
  }

  /**
   * Trims down the data on disk to fit below a certain size value. Removes the entries with the
   * lowest ids first.
   */
  void trimToSize() {
    // Calculate current size
    Cursor cursor = null;
    // Sums the recorded sizes of all rows; the count is used only in the log message.
    int totalSize = 0;
    try {
      cursor =
          mDb.query(CACHES_TABLE_NAME, new String[]{"sum(" + CACHE_SIZE + ")", "count(*)"},  null,
              null, null, null, null);
      if (cursor.moveToNext()) {
        totalSize = cursor.getInt(0);
        MyLog.d(TAG, "Current size = " + totalSize + " count = " + cursor.getInt(1));
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    // Remove items
    List<Long> oldItemIds = Lists.newArrayList();
    try {
      // Rows come back in ascending id order, so the lowest ids are deleted first. add_date, which
      // updateTime refreshes, plays no part in this order.
      cursor = mDb.query(CACHES_TABLE_NAME,
          new String[]{CACHE_ID, CACHE_SIZE},
          null,
          null,
          null,
          null,
          CACHE_ID
          );
      // With mMaxSize 1000 the threshold is 900. Starting from 1000, removing entries of 50 and 80
      // bytes leaves 950 and then 870, so the loop stops after those two.
      while ((totalSize > (mMaxSize * CLEANUP_FACTOR)) &&
          cursor.moveToNext()) {
        totalSize -= cursor.getInt(1);
        oldItemIds.add(cursor.getLong(0));
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    // Deletion waits until the cursor has been closed.
    for (long oldItemId : oldItemIds) {
      removeItem(oldItemId);
    }
  }

  /**
   * Subclass for managing the creation of the database.
   */
  private static class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * One database per service name, for example "svc" plus DATABASE_NAME_SUFFIX.
     */
    public DatabaseHelper(Context context, String serviceName) {
      super(context, serviceName + DATABASE_NAME_SUFFIX, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      Log.i(TAG, "Creating database");
      // uuid is not declared unique, so the table itself does not stop two rows from having the
      // same uuid.
      db.execSQL("CREATE TABLE " + CACHES_TABLE_NAME + " (" + CACHE_ID
              + " INTEGER PRIMARY KEY, "
              + CACHE_UUID + " TEXT,"
              + CACHE_ITEM_TYPE + " TEXT,"
              + CACHE_SIZE + " INTEGER, "
              + CACHE_ADD_DATE + " INTEGER, "
              + CACHE_EXPIRATION + " INTEGER, "
              + CACHE_ETAG + " TEXT"
              + ");"
      );
      // The uuid index serves lookup, remove and updateTime, and the expiration index serves
      // removeExpired.
      db.execSQL("CREATE INDEX " + CACHES_TABLE_NAME + "_" + CACHE_UUID + "_index"
              + " on " + CACHES_TABLE_NAME + "(" + CACHE_UUID + ");"
      );
      db.execSQL("CREATE INDEX " + CACHES_TABLE_NAME + "_" + CACHE_EXPIRATION + "_index"
              + " on " + CACHES_TABLE_NAME + "(" + CACHE_EXPIRATION + ");"
      );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // Any version change drops the table and builds it again, so all entry metadata is discarded
      // rather than migrated.
      db.execSQL("DROP TABLE " + CACHES_TABLE_NAME + ";");
      onCreate(db);
    }
  }
}
