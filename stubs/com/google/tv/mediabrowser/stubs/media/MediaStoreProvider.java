/*
 * Stand-in for Android's media provider (authority "media"), over the files of the storage folder.
 * The scan call (MediaStore.scanFile, which MediaScannerConnection makes) indexes a photo or video
 * file, or every one under a folder, from the file itself: size, mime type from the extension,
 * date taken and date modified from the file's time; files gone from a scanned folder drop out.
 * The images and video tables answer MediaStore queries from that index and one item opens as its
 * file. Asked for image/* at a size, as the platform's loadThumbnail asks, an image gives a JPEG
 * thumbnail made to fit that size; no video frame can be decoded here, so a video gives a plain
 * dark grey frame of that size. None is kept, so the thumbnail tables are empty.
 */
package com.google.tv.mediabrowser.stubs.media;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MediaStoreProvider extends ContentProvider {
  private static final String SCAN_FILE = "scan_file";
  private static final String[] TYPES = {
      "image/jpeg jpg jpeg", "image/png png", "image/bmp bmp", "image/gif gif", "image/webp webp",
      "video/3gpp 3gp 3gpp", "video/3gpp2 3gp2 3g2", "video/mp4 mp4", "video/avi avi",
      "video/quicktime mov", "video/mpeg mpeg mpg"};

  private static final int IMAGES = 0;
  private static final int VIDEO = 1;
  private static final int IMAGE = 2;
  private static final int ONE_VIDEO = 3;
  private static final int THUMBNAILS = 4;
  private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
  static {
    URIS.addURI(MediaStore.AUTHORITY, "external/images/media", IMAGES);
    URIS.addURI(MediaStore.AUTHORITY, "external/video/media", VIDEO);
    URIS.addURI(MediaStore.AUTHORITY, "external/images/media/#", IMAGE);
    URIS.addURI(MediaStore.AUTHORITY, "external/video/media/#", ONE_VIDEO);
    URIS.addURI(MediaStore.AUTHORITY, "external/images/thumbnails", THUMBNAILS);
    URIS.addURI(MediaStore.AUTHORITY, "external/video/thumbnails", THUMBNAILS);
  }

  private SQLiteOpenHelper mDatabase;

  @Override
  public boolean onCreate() {
    mDatabase = new SQLiteOpenHelper(getContext(), null, null, 1) {
      @Override
      public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE,"
            + " _display_name TEXT, _size INTEGER, mime_type TEXT, date_modified INTEGER,"
            + " datetaken INTEGER)");
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
    };
    return true;
  }

  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    if (!SCAN_FILE.equals(method)) {
      return super.call(method, arg, extras);
    }
    SQLiteDatabase db = mDatabase.getWritableDatabase();
    File file = new File(arg);
    try (Cursor c = db.query("files", new String[] {"_id", "_data"}, "_data = ? OR _data LIKE ?",
        new String[] {arg, arg + "/%"}, null, null, null)) {
      while (c.moveToNext()) {
        if (!new File(c.getString(1)).exists()) {
          db.delete("files", "_id = ?", new String[] {c.getString(0)});
        }
      }
    }
    scan(db, file);
    Bundle result = new Bundle();
    String type = mimeType(file);
    if (type != null && file.isFile()) {
      long id = DatabaseUtils.longForQuery(db, "SELECT _id FROM files WHERE _data = ?",
          new String[] {arg});
      result.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(type.startsWith("image/")
          ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
          : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id));
    }
    return result;
  }

  private void scan(SQLiteDatabase db, File file) {
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        if (!child.isHidden()) {
          scan(db, child);
        }
      }
      return;
    }
    String type = mimeType(file);
    if (type == null || !file.isFile()) {
      return;
    }
    ContentValues values = new ContentValues();
    values.put("_data", file.getAbsolutePath());
    values.put("_display_name", file.getName());
    values.put("_size", file.length());
    values.put("mime_type", type);
    values.put("date_modified", file.lastModified() / 1000);
    values.put("datetaken", file.lastModified());
    if (db.update("files", values, "_data = ?", new String[] {file.getAbsolutePath()}) == 0) {
      db.insert("files", null, values);
    }
  }

  private static String mimeType(File file) {
    String name = file.getName();
    String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
    for (String type : TYPES) {
      String[] words = type.split(" ");
      for (int i = 1; i < words.length; i++) {
        if (words[i].equals(extension)) {
          return words[0];
        }
      }
    }
    return null;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    int match = URIS.match(uri);
    if (match == UriMatcher.NO_MATCH) {
      return null;
    }
    if (match == THUMBNAILS) {
      return new MatrixCursor(projection);
    }
    String where = "mime_type LIKE ?";
    String[] whereArgs = {(match == IMAGES || match == IMAGE ? "image" : "video") + "/%"};
    if (match == IMAGE || match == ONE_VIDEO) {
      where += " AND _id = ?";
      whereArgs = new String[] {whereArgs[0], uri.getLastPathSegment()};
    }
    return mDatabase.getReadableDatabase().query("files", projection,
        DatabaseUtils.concatenateWhere(where, selection),
        selectionArgs == null ? whereArgs : DatabaseUtils.appendSelectionArgs(whereArgs,
            selectionArgs), null, null, sortOrder);
  }

  /** The mime type of one image or video; the platform opens images as image/* by it. */
  @Override
  public String getType(Uri uri) {
    int match = URIS.match(uri);
    if (match != IMAGE && match != ONE_VIDEO) {
      return null;
    }
    try (Cursor c = query(uri, new String[] {"mime_type"}, null, null, null)) {
      return c.moveToNext() ? c.getString(0) : null;
    }
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  private File file(Uri uri) throws FileNotFoundException {
    try (Cursor c = query(uri, new String[] {"_data"}, null, null, null)) {
      if (c == null || !c.moveToNext()) {
        throw new FileNotFoundException(uri.toString());
      }
      return new File(c.getString(0));
    }
  }

  /**
   * An image asked for at a size (EXTRA_SIZE) opens as a thumbnail that fits it, a video as a
   * placeholder frame of that size.
   */
  @Override
  public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts)
      throws FileNotFoundException {
    Point size = opts == null ? null : opts.getParcelable(ContentResolver.EXTRA_SIZE, Point.class);
    int match = URIS.match(uri);
    if (size == null || (match != IMAGE && match != ONE_VIDEO)) {
      return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
    }
    Bitmap image;
    if (match == ONE_VIDEO) {
      image = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
      image.eraseColor(Color.DKGRAY);
    } else {
      image = BitmapFactory.decodeFile(file(uri).getPath());
    }
    if (image == null) {
      throw new FileNotFoundException("Can't decode " + uri);
    }
    float scale = Math.min(1, Math.min((float) size.x / image.getWidth(),
        (float) size.y / image.getHeight()));
    Bitmap thumbnail = Bitmap.createScaledBitmap(image, Math.round(image.getWidth() * scale),
        Math.round(image.getHeight() * scale), true);
    try {
      // The open descriptor keeps the thumbnail's file readable after it is deleted.
      File file = File.createTempFile("thumbnail", ".jpg", getContext().getCacheDir());
      try (FileOutputStream out = new FileOutputStream(file)) {
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, out);
      }
      ParcelFileDescriptor fd = ParcelFileDescriptor.open(file,
          ParcelFileDescriptor.MODE_READ_ONLY);
      file.delete();
      return new AssetFileDescriptor(fd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    } catch (IOException e) {
      throw new FileNotFoundException(e.toString());
    }
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }
}
