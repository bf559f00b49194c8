/*
 * Serves the local file system to the media browser. getDataItem sends search URIs to doSearch,
 * the allphotos path to getAllPhotos, and other data paths to a directory listing from getFiles.
 * At the storage root, getFiles filters and relabels volumes through a mount service that
 * initMountService finds by reflection. Listing a directory asks the media scanner to scan it, so
 * getThumbnail can later find entries in the MediaStore; when it cannot, getPhotoAndMaintainCache
 * decodes the file through getPhoto and caches JPEG bytes in the two-level cache built in onCreate
 * and shut down shortly after onDestroy.
 */
package com.google.tv.mediabrowser.service.localfs;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.tv.mediabrowser.UriHelper.buildDataUriFromLocalPath;
import static com.google.tv.mediabrowser.UriHelper.getLocalResourcePath;
import static com.google.tv.mediabrowser.UriHelper.getResourceType;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Video;
import android.util.Log;

import com.google.common.base.Splitter;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.io.Closeables;
import com.google.tv.mediabrowser.InternalApi;
import com.google.tv.mediabrowser.MyLog;
import com.google.tv.mediabrowser.data.ErrorCode.ErrorType;
import com.google.tv.mediabrowser.service.AbstractDataService;
import com.google.tv.mediabrowser.service.DataItem;
import com.google.tv.mediabrowser.service.DataItemRequest;
import com.google.tv.mediabrowser.service.ServiceException;
import com.google.tv.mediabrowser.service.helper.ServiceHelper;
import com.google.tv.mediabrowser.service.newcache.CachedValue;
import com.google.tv.mediabrowser.service.newcache.L1Cache;
import com.google.tv.mediabrowser.service.newcache.L1CacheImpl;
import com.google.tv.mediabrowser.service.newcache.L2Cache;
import com.google.tv.mediabrowser.service.newcache.L2CacheImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Media Browser data service implementation for accessing file system
 */
public class LocalfsDataService extends AbstractDataService {

  private static final String TAG = "LocalfsDataService";

  /**
   * Returned by getName and passed to each buildDataUriFromLocalPath call here, so every URI this
   * service builds carries it; the thumbnail database name is derived from it too.
   */
  private static final String SERVICE_NAME = "localfs";

  /**
   * Query parameter names read by doSearch; their values go unchanged as selection arguments
   * compared against the DATE_TAKEN column.
   */
  private static final String TO_PARAMETER = "end_date";
  private static final String FROM_PARAMETER = "start_date";
  /**
   * Images in getAllPhotos smaller than this many bytes (102400) are left out of the result.
   */
  private static final int MIN_PHOTO_SIZE = 100 * 1024;
  /**
   * getPhoto sizes its subsampling against this fraction of the screen, e.g. 1920x1080 becomes
   * 1267x712 after the int casts truncate 1267.2 and 712.8.
   */
  private static final double ACCEPTABLE_DOWNSCALE = 0.66;
  /**
   * A MediaStore thumbnail file must be larger than this many bytes for thumbnailExists to report
   * it as usable.
   */
  private static final int MIN_THUMBNAIL_FILE_SIZE = 100;

  /**
   * Query parameter of the allphotos URI; when present, the shuffled photo list is cut to this
   * many entries.
   */
  private static final String PHOTO_LIMIT_PARAMETER = "limit";

  /**
   * Second path segment that makes getDataItem return getAllPhotos instead of a directory listing.
   */
  private static final String ALL_PHOTOS_URI_QUERY = "allphotos";

  /** File name of the secondary cache database */
  private static final String THUMB_L2_DB_NAME = SERVICE_NAME + "_thumb";
  /**
   * Table name passed with the insert into the thumbnail cache in getPhotoAndMaintainCache.
   */
  private static final String THUMB_L2_TABLE_NAME = "-";

  /**
   * Limit handed to L1CacheImpl.newByteArrayCache in onCreate; THUMB_L2_CACHE_LIMIT below goes to
   * L2CacheImpl.
   */
  private static final int THUMB_L1_CACHE_LIMIT = 5000000;

  private static final int THUMB_L2_CACHE_LIMIT = 20000000;

  /**
   * Extensions are compared after lowercasing, so IMG.JPG counts as a photo; files matching
   * neither set are dropped from directory listings.
   */
  private static final ImmutableSet<String> photoExtensions = ImmutableSet.of(
      "jpg", "jpeg", "png", "bmp", "gif", "webp");

  private static final ImmutableSet<String> videoExtensions = ImmutableSet.of(
      "3gp", "3gpp", "3gp2", "3g2", "mp4", "avi", "mov", "mpeg", "mpg");

  /**
   * Requested sizes above this threshold use the mini thumbnail kind,
   * smaller ones the micro kind.
   */
  private static final int MICRO_THRESHOLD = 150;

  /**
   * Delay before the thumbnail cache is shut down after the service is destroyed
   */
  private static final long SHUTDOWN_TIME = TimeUnit.SECONDS.toMillis(5);

  /**
   * Class and method names looked up by reflection in initMountService; the resulting methods
   * serve getVolumeState and getVolumeLabel.
   */
  private static final String MOUNT_SERVICE_STUB = "android.os.storage.IMountService$Stub";
  private static final String GET_VOLUME_STATE_METHOD = "getVolumeState";
  private static final String GET_VOLUME_LABEL_METHOD = "getVolumeLabel";
  private static final String MOUNT_SERVICE_NAME = "mount";

  /** Action descriptions to listen for ejecting a media store */
  private static final List<String> EJECT_ACTIONS = ImmutableList.of(
      Intent.ACTION_MEDIA_EJECT,
          Intent.ACTION_MEDIA_UNMOUNTED,
          Intent.ACTION_MEDIA_BAD_REMOVAL);

  /**
   * Written in onCreate but read on executor threads by getPhotoAndMaintainCache and by the
   * shutdown task scheduled in onDestroy; volatile makes the written value visible to those
   * threads.
   */
  private volatile L1Cache<byte[]> mThumbnailsCache;

  /**
   * Set together by initMountService; if any of the three could not be obtained, all are left
   * null, and getVolumeState and getVolumeLabel then return their defaults.
   */
  private Object mMountService;
  private Method mVolumeStateMethod;
  private Method mVolumeLabelMethod;
  private static final String SERVICE_MANAGER_CLASS = "android.os.ServiceManager";
  private static final String GET_SERVICE_METHOD = "getService";
  private static final String AS_INTERFACE_METHOD = "asInterface";

  /**
   * Time to wait for another query to media store to complete. This situation
   * should only occur at startup so we may have trouble for a number of
   * reasons:
   * <ul>
   * <li>media store service may still be initializing;
   * <li>device scanner is still in process of scanning our card, especially
   * problematic if card contains many pics/vids or slow file system.
   * </ul>
   *
   * We'll check for the file to be registered in the media store periodically
   * until the maximum wait time has passed.
   */
  private static final int MEDIA_STORE_CHECKING_PERIOD = 400;
  /**
   * getMediaId queries, then sleeps 400 ms, until 2000 ms have passed since its first query, which
   * allows about five queries before it gives up.
   */
  private static final int MEDIA_STORE_MAX_WAIT = 2000;
  /**
   * Upper bound that getAllPhotos waits for its MediaStore query future; exceeding it becomes a
   * ServiceException.
   */
  private static final long MEDIA_STORE_TIMEOUT = TimeUnit.SECONDS.toMillis(10);

  private BroadcastReceiver mMountEventsReceiver;

  public LocalfsDataService() {
    super(4);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Turns storage mount broadcasts into media-browser events: a mount reports the volume's URI
    // together with its parent directory's URI, while any eject action reports only the volume's
    // URI as gone.
    mMountEventsReceiver = new BroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        String path = data.getPath();
        if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
          Uri uri = buildDataUriFromLocalPath(SERVICE_NAME, path);
          Uri parent = buildDataUriFromLocalPath(SERVICE_NAME, new File(path).getParent());
          ServiceHelper.broadcastMediaElementFound(
              LocalfsDataService.this, uri, parent);
        } else if (EJECT_ACTIONS.contains(intent.getAction())) {
          ServiceHelper.broadcastMediaElementGone(LocalfsDataService.this,
              buildDataUriFromLocalPath(SERVICE_NAME, path));
        }
      }
    };

    MyLog.v(TAG, "Registering mount listener");
    IntentFilter i = new IntentFilter();
    i.addAction(Intent.ACTION_MEDIA_MOUNTED);
    for (String action : EJECT_ACTIONS) {
      i.addAction(action);
    }
    // Media broadcasts carry a file URI for the volume, and a filter with no data scheme matches
    // only intents without data, so this scheme is needed for any of them to arrive.
    i.addDataScheme("file");
    registerReceiver(mMountEventsReceiver, i);

    // Without a mount service, every volume at the storage root counts as mounted and keeps its
    // file name in listings.
    initMountService();

    L2Cache thumbnailsL2 = new L2CacheImpl(this, THUMB_L2_DB_NAME,
        THUMB_L2_CACHE_LIMIT);

    // The L1 cache wraps the L2 one; getPhotoAndMaintainCache reads and writes thumbnails only
    // through this field.
    mThumbnailsCache = L1CacheImpl.newByteArrayCache(
        THUMB_L1_CACHE_LIMIT, thumbnailsL2);
  }

  @Override
  public void onDestroy() {
    unregisterReceiver(mMountEventsReceiver);

    // Shutdown is delayed by SHUTDOWN_TIME on the small-task executor, so thumbnail tasks still
    // running can insert into the cache before it closes.
    smallTaskExecutorService.schedule(new Runnable() {
      @Override
      public void run() {
        mThumbnailsCache.shutdown();
      }
    }, SHUTDOWN_TIME, TimeUnit.MILLISECONDS);

    super.onDestroy();
  }

  @Override
  public String getName() {
    return SERVICE_NAME;
  }

  /**
   * Obtains a binder from ServiceManager.getService for the mount name, turns it into a service
   * object with the stub's asInterface, and keeps that object's getVolumeLabel and getVolumeState
   * methods for later calls. Any exception is only logged.
   */
  private void initMountService() {
    try {
      Class<?> serviceManager = Class.forName(SERVICE_MANAGER_CLASS);
      Method getService = serviceManager.getMethod(GET_SERVICE_METHOD, String.class);
      IBinder b = (IBinder) getService.invoke(null, MOUNT_SERVICE_NAME);
      if (b != null) {
        Class<?> cStub = Class.forName(MOUNT_SERVICE_STUB);
        Method asInterface = cStub.getMethod(AS_INTERFACE_METHOD, IBinder.class);
        if (asInterface != null) {
          mMountService = asInterface.invoke(null, b);
          mVolumeLabelMethod = mMountService.getClass().getMethod(
              GET_VOLUME_LABEL_METHOD, String.class);
          mVolumeStateMethod = mMountService.getClass().getMethod(
              GET_VOLUME_STATE_METHOD, String.class);
        }
      }
    } catch (Exception e) {
      MyLog.d(TAG, "MountService initialization failed: " + e);
    } finally {
      // Unless all three fields were set, all are cleared, so callers need only test a method
      // field for null.
      if (mMountService == null || mVolumeStateMethod == null || mVolumeLabelMethod == null) {
        mMountService = null;
        mVolumeStateMethod = null;
        mVolumeLabelMethod = null;
        Log.w(TAG, "Failed to initialize mount service.");
      }
    }
  }

  /**
   * Builds a two-level tree from MediaStore images of at least MIN_PHOTO_SIZE bytes. The root, All
   * Photos, holds one node per parent directory, and each node holds that directory's photos with
   * their pixel sizes in metadata. The query runs on the small-task executor and is awaited for at
   * most MEDIA_STORE_TIMEOUT. A timeout, an interruption or a failure of the query all surface as
   * ServiceException with ErrorType.INTERRUPTED.
   */
  public DataItem getAllPhotos(final DataItemRequest request) throws ServiceException {
    Callable<Cursor> mediaQuery = new Callable<Cursor>() {

      @Override
      public Cursor call() throws Exception {
        return MediaStore.Images.Media.query(
            getContentResolver(),
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            null,
            null,
            null,
            MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC");
      }
    };

    Future<Cursor> task = smallTaskExecutorService.submit(mediaQuery);
    try {
      Cursor c = task.get(MEDIA_STORE_TIMEOUT, TimeUnit.MILLISECONDS);
      Multimap<File, DataItem> foldersMap = HashMultimap.create();
      List<DataItem> photos = Lists.newArrayList();
      try {
        while (c.moveToNext()) {
          int sizeIndex = c.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
          long size = c.getLong(sizeIndex);
          if (size >= MIN_PHOTO_SIZE) {
            int nameIndex = c.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME);
            String name = c.getString(nameIndex);

            int fsPathIndex = c.getColumnIndexOrThrow(Media.DATA);
            String fsPath = c.getString(fsPathIndex);
            Map<String, String> metadata = Maps.newHashMap();
            metadata.put("fspath", fsPath);
            metadata.put("it", name);
            // Uses FileWrapper's path-modified-length id, the same value getPhotoAndMaintainCache
            // extends into its cache key.
            metadata.put("id", new FileWrapper(new File(fsPath), name).getId());
            photos.add(new DataItem(
                3,
                name,
                buildDataUriFromLocalPath(SERVICE_NAME, fsPath),
                null,
                metadata));
          }
        }

        // With a limit, the list is shuffled and trimmed from the end. For 10 photos and limit 3,
        // the loop runs for i from 9 down to 3, removing 7 photos and leaving 3 random ones. A
        // non-numeric limit makes Integer.parseInt throw.
        String limit = request.uri.getQueryParameter(PHOTO_LIMIT_PARAMETER);
        if (limit != null) {
          Collections.shuffle(photos);
          for (int i = photos.size() - 1; i >= Integer.parseInt(limit); i--) {
            photos.remove(photos.size() - 1);
          }
        }

        for (DataItem photo : photos) {
          String fsPath = photo.getMetadata().get("fspath");
          File file = new File(fsPath);

          // A photo whose file has vanished since the MediaStore scan makes checkArgument throw
          // IllegalArgumentException, which leaves this method, since only the future's exceptions
          // are caught below.
          if (!file.exists()) {
            checkArgument(false, "Item doesn't exist");
          }

          FileInputStream fis = null;
          try {
            fis = new FileInputStream(file);
            BitmapFactory.Options o = new BitmapFactory.Options();
            // A bounds-only decode reads just the header, filling outWidth and outHeight without
            // allocating pixels; a file that cannot be decoded leaves them at -1.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(fis, null, o);
            photo.getMetadata().put("photo_width", Integer.toString(o.outWidth));
            photo.getMetadata().put("photo_height", Integer.toString(o.outHeight));
          } catch (IOException e) {
            MyLog.e(this, "Cannot get dimensions for photo" + fsPath, e);
          } finally {
            Closeables.closeQuietly(fis);
          }

          // Grouping by parent File relies on File equality, so photos in the same directory land
          // under one key of the multimap.
          File parentDir = new File(fsPath).getParentFile();
          foldersMap.put(parentDir, photo);
        }
      } finally {
        c.close();
      }

      List<DataItem> subdirs = Lists.newArrayList();
      // Folder order follows the HashMultimap's key set and is not sorted.
      for (File dir : foldersMap.keySet()) {
        Map<String, String> metadata = new HashMap<>();
        metadata.put("fspath", dir.getAbsolutePath());
        DataItem dirItem = new DataItem(
            2,
            dir.getName(),
            buildDataUriFromLocalPath(SERVICE_NAME, dir.getAbsolutePath()),
            foldersMap.get(dir).toArray(new DataItem[0]),
            metadata);
        subdirs.add(dirItem);
      }

      // The root keeps the request URI, including any limit parameter, and carries no metadata.
      return new DataItem(
          2,
          "All Photos",
          request.uri,
          subdirs.toArray(new DataItem[0]),
          null);
    } catch (TimeoutException e) {
      throw new ServiceException(ErrorType.INTERRUPTED, "Media store query timeout");
    } catch (InterruptedException e) {
      throw new ServiceException(ErrorType.INTERRUPTED, "Media store query interrupted");
    } catch (ExecutionException e) {
      throw new ServiceException(ErrorType.INTERRUPTED,
          "Media store execution error: " + e.getMessage());
    }
  }

  @Override
  public DataItem getDataItem(final DataItemRequest request) throws Exception {
    // The search authority is checked first; every other URI must have the data resource type, or
    // a NOT_AVAILABLE ServiceException is thrown.
    if (request.uri.getAuthority().equals("search")) {
      return doSearch(request.uri);
    } else {
      List<String> pathSegments = request.uri.getPathSegments();

      String resourceType = getResourceType(request.uri);
      if (!"data".equals(resourceType)) {
        throw new ServiceException(ErrorType.NOT_AVAILABLE, "Resource type '" +
            pathSegments.get(0) + "' is not available");
      }

      // When the second path segment is allphotos, all photos are returned; anything else is
      // treated as a local directory path.
      if (pathSegments.size() > 1 && ALL_PHOTOS_URI_QUERY.equals(pathSegments.get(1))) {
        return getAllPhotos(request);
      } else {
        String fsPath = getLocalResourcePath(request.uri);
        File dir = new File(fsPath);

        // A missing path and a plain file both fail through checkArgument with
        // IllegalArgumentException rather than ServiceException.
        if (!dir.exists()) {
          checkArgument(false, "Path doesn't exist");
        }
        if (!dir.isDirectory()) {
          checkArgument(false, "Path doesn point point to a directory");
        }

        // We need to notify media store about this file.
        // Unfortunately, we have to do it asynchronously.
        new LocalfsMediaScannerClient(fsPath).connect();

        // Entries come from getFiles, so hidden files are already gone and volumes at the storage
        // root are already filtered and relabelled.
        List<FileWrapper> files = getFiles(dir);
        // Directories sort before files, and within each group names compare case-insensitively,
        // e.g. music, Photos, a.jpg, B.png.
        Collections.sort(files, new Comparator<FileWrapper>() {

          @Override
          public int compare(FileWrapper object1, FileWrapper object2) {
            if (object1.isDirectory() == object2.isDirectory()) {
              return object1.getName().compareToIgnoreCase(object2.getName());
            } else {
              return object1.isDirectory() ? -1 : 1;
            }
          }
        });

        List<DataItem> children = Lists.newArrayList();
        for (int i = 0; i < files.size(); i++) {
          FileWrapper file = files.get(i);
          String filename = file.getName();

          // Directories get type 1 and their own path in the URI. Photos (3) and videos (4) keep
          // the listed directory's path in their URI, with their own path carried in fspath.
          int itemType;
          String itemFsPath = fsPath;

          Map<String, String> metadata = new HashMap<>();
          metadata.put("fspath", file.getAbsolutePath());

          if (file.isDirectory()) {
            itemType = 1;
            itemFsPath = file.getAbsolutePath();
          } else {
            // The extension is the text after the last dot; a name with no dot uses the whole
            // lowercased name as its extension.
            String extension = filename.substring(filename.lastIndexOf(".") + 1)
                .toLowerCase();
            if (photoExtensions.contains(extension)) {
              itemType = 3;
              metadata.put("id", file.getId());
            } else if (videoExtensions.contains(extension)) {
              itemType = 4;
              // Videos also carry their absolute path as vstream, alongside the id that
              // getPhotoAndMaintainCache uses for its cache key.
              metadata.put("vstream", file.getAbsolutePath());
              metadata.put("id", file.getId());
            } else {
              continue;
            }
          }

          children.add(new DataItem(itemType, file.getName(),
              buildDataUriFromLocalPath(SERVICE_NAME, itemFsPath),
              null, metadata));
        }

        // The directory node uses the requested path, not a resolved absolute one, for its URI and
        // carries no metadata.
        return new DataItem(2, dir.getName(),
            buildDataUriFromLocalPath(SERVICE_NAME, fsPath),
            children.toArray(new DataItem[children.size()]), null);
      }
    }
  }

  /**
   * Wraps each non-hidden entry of dir with its display name. At the media storage root, entries
   * whose volume state is neither mounted nor mounted read-only are left out, and the rest take
   * their volume label. A null from listFiles, as for an unreadable directory, gives an empty
   * list.
   */
  private List<FileWrapper> getFiles(File dir) {
    List<FileWrapper> result = Lists.newArrayList();
    boolean isDeviceRoot = isDeviceRoot(dir.getAbsolutePath());

    File[] listFiles = dir.listFiles();
    if (listFiles != null) {
      for (File file : listFiles) {
        if (!file.isHidden()) {
          String name = file.getName();
          if (isDeviceRoot) {
            // At the storage root, skip volumes that aren't mounted
            // and show the volume label instead of the file name.
            String fsPath = file.getAbsolutePath();
            String state = getVolumeState(fsPath);
            if (!shouldShowMediaInState(state)) {
              continue;
            }
            name = getVolumeLabel(file.getName(), fsPath);
          }
          result.add(new FileWrapper(file, name));
        }
      }
    }
    return result;
  }

  /**
   * Compares dir with InternalApi's media storage path after dropping one trailing slash from
   * each, so /mnt/ and /mnt match.
   */
  private boolean isDeviceRoot(String dir) {
    if (dir.endsWith("/")) {
      dir = dir.substring(0, dir.length() - 1);
    }
    String path = InternalApi.getMediaStoragePath();
    if (path.endsWith("/")) {
      path = path.substring(0, path.length() - 1);
    }
    return path.equals(dir);
  }

  /**
   * Returns MEDIA_MOUNTED when the mount service is unavailable or the call fails, so without the
   * service every root entry is shown.
   */
  private String getVolumeState(String fsPath) {
    try {
      if (mVolumeStateMethod != null) {
        return (String) mVolumeStateMethod.invoke(mMountService, fsPath);
      }
    } catch (Exception e) {
      MyLog.d(TAG, e.toString());
    }
    return Environment.MEDIA_MOUNTED;
  }

  /**
   * Returns the mount service's label when it is non-null and non-empty; otherwise it returns
   * defVal, the entry's file name. A failed call is logged and also yields defVal.
   */
  private String getVolumeLabel(String defVal, String fsPath) {
    String label = null;
    try {
      if (mVolumeLabelMethod != null) {
        label = (String) mVolumeLabelMethod.invoke(mMountService, fsPath);
      }
      if (label != null && !"".equals(label)) {
        return label;
      }
    } catch (Exception e) {
      MyLog.d(TAG, e.toString());
    }
    return defVal;
  }

  private boolean shouldShowMediaInState(String state) {
    return Environment.MEDIA_MOUNTED.equals(state) ||
        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
  }

  /**
   * Handles search URIs. The contacts scope returns an empty result node at once. Otherwise
   * MediaStore images are filtered in SQL by optional start_date and end_date bounds on
   * DATE_TAKEN, then in Java by text keywords matched against the file path.
   */
  private DataItem doSearch(Uri uri) throws Exception {
    String scope = uri.getQueryParameter("scope");
    if ("contacts".equals(scope)) {
        return new DataItem(
        1,
        "Search results",
        uri, null, null);
    }

    // The text splits on single spaces with empty pieces dropped, so "Beach  dog" gives the
    // lowercased keywords beach and dog.
    List<String> keywords = Lists.newArrayList();
    if (uri.getQueryParameter("text") != null) {
      for (String s : Splitter.on(" ").omitEmptyStrings().split(
          uri.getQueryParameter("text"))) {
        keywords.add(s.toLowerCase());
      }
    }

    StringBuilder sb = new StringBuilder();
    List<String> selectionArgs = Lists.newArrayList();

    // Each bound adds a placeholder clause joined by and; with both present, the selection is
    // DATE_TAKEN >= ? and DATE_TAKEN <= ?, with the arguments in that order.
    if (uri.getQueryParameter(FROM_PARAMETER) != null) {
      if (sb.length() > 0) {
        sb.append(" and ");
      }
      sb.append(Images.Media.DATE_TAKEN + " >= ?");
      selectionArgs.add(uri.getQueryParameter(FROM_PARAMETER));
    }
    if (uri.getQueryParameter(TO_PARAMETER) != null) {
      if (sb.length() > 0) {
        sb.append(" and ");
      }
      sb.append(Images.Media.DATE_TAKEN + " <= ?");
      selectionArgs.add(uri.getQueryParameter(TO_PARAMETER));
    }

    List<DataItem> results = Lists.newArrayList();
    boolean hasSelection = sb.toString().length() > 0;
    Cursor c = Images.Media.query(
        getContentResolver(),
        Images.Media.EXTERNAL_CONTENT_URI,
        new String[] {
            Images.Media._ID,
            Images.Media.DATA,
            Images.Media.DATE_TAKEN
            },
        (hasSelection ? sb.toString() : null),
        (hasSelection ? selectionArgs.toArray(
            new String[selectionArgs.size()]) : null),
        Images.Media.DATA);
    try {
      while (c.moveToNext()) {
        // Column 1 is DATA, the file path, per the projection above; the query also orders results
        // by that path.
        String data = c.getString(1);
        String dataLower = data.toLowerCase();
        // A row passes when at least one keyword occurs in its lowercased path, or when no
        // keywords were given; with keywords beach and dog, /photos/Dog.jpg passes.
        boolean hasAll = true;
        int sz = 0;
        for (String keyword : keywords) {
          if (keyword.length() > 0 && dataLower.contains(keyword)) {
            sz++;
          }
        }
        hasAll = sz > 0 || keywords.size() == 0;
        if (!hasAll) {
          continue;
        }

        File file = new File(data);
        int itemType = 3;
        Map<String, String> metadata = Maps.newHashMap();
        metadata.put("fspath", file.getAbsolutePath());
        // Every result is typed 3 and points its URI at the parent directory, with the image's own
        // path kept in fspath.
        results.add(new DataItem(
            itemType,
            file.getName(),
            buildDataUriFromLocalPath(SERVICE_NAME, file.getParent()),
            null,
            metadata));
      }
    } finally {
      c.close();
    }

    return new DataItem(
      1,
      "Search results",
      uri,
      results.toArray(new DataItem[results.size()]),
      null);
  }

  @Override
  public Bitmap getPhoto(DataItem dataItem, int screenWidth, int screenHeight)
      throws Exception {
    // Decodes in two passes: a bounds-only decode reads the dimensions, and
    // ServiceHelper.getSampleSize picks a subsampling factor for two thirds of the screen size.
    // The full decode then uses that factor, so large photos are not loaded at full resolution. A
    // missing file fails checkArgument.
    String fsPath = dataItem.getMetadata().get("fspath");

    File file = new File(fsPath);
    if (!file.exists()) {
      checkArgument(false, "Item doesn't exist");
    }

    FileInputStream fis = new FileInputStream(file);
    BitmapFactory.Options o = new BitmapFactory.Options();
    o.inJustDecodeBounds = true;
    try {
      BitmapFactory.decodeStream(fis, null, o);
    } finally {
      Closeables.closeQuietly(fis);
    }

    int sampleSize = ServiceHelper.getSampleSize(o,
        (int) (screenWidth * ACCEPTABLE_DOWNSCALE),
        (int) (screenHeight * ACCEPTABLE_DOWNSCALE));

    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inSampleSize = sampleSize;
    return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
  }

  private Object getPhotoAndMaintainCache(final DataItem dataItem,
      final int screenWidth, final int screenHeight) throws Exception {
    // The cache key is the item's id plus the requested size, e.g. id-1280-720, so each size is
    // cached separately. A hit returns the cached JPEG bytes. A miss decodes through getPhoto on
    // the big-task executor with priority 1, stores the compressed bytes and returns the Bitmap,
    // so callers may receive either type. An item without an id gets TEMPORARILY_NOT_AVAILABLE.
    String idPart = dataItem.getMetadata().get("id");
    if (null == idPart) {
      throw new ServiceException(ErrorType.TEMPORARILY_NOT_AVAILABLE, "No id");
    }

    final String id = idPart + "-" + screenWidth + "-" + screenHeight;
    CachedValue<byte[]> cw = mThumbnailsCache.lookup(id);
    if (cw != null) {
      return cw.data;
    } else {
      final FutureTask<Bitmap> ft = new PrioritizedFutureTask<>(1,
          new Callable<Bitmap>() {

        @Override
        public Bitmap call() throws Exception {
          Bitmap bmp = getPhoto(dataItem, screenWidth, screenHeight);
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          // The cache holds a quality-75 JPEG copy, while this call still returns the decoded
          // Bitmap itself.
          bmp.compress(Bitmap.CompressFormat.JPEG, 75, baos);

          // Keep the compressed image in the cache for a day.
          mThumbnailsCache.insert(id, baos.toByteArray(),
              TimeUnit.DAYS.toMillis(1),
              THUMB_L2_TABLE_NAME);
          return bmp;
        }
      });
      bigTaskExecutorService.execute(ft);
      // Blocks the caller until the task ends; a failure inside getPhoto surfaces as
      // ExecutionException.
      return ft.get();
    }
  }

  @Override
  public Object getThumbnail(final DataItem dataItem,
      final int screenWidth, final int screenHeight) throws Exception {
    // getMediaId finds the item's MediaStore row, and getThumbnailKind picks micro or mini by the
    // requested size. An existing thumbnail is read on this thread, while a missing one is
    // generated on the big-task executor and awaited. Only TEMPORARILY_NOT_AVAILABLE, as when the
    // file never appears in the MediaStore, switches to decoding and caching the file; other
    // ServiceExceptions propagate.
    long mId;
    try {
      mId = getMediaId(dataItem);
    } catch (ServiceException se) {
      if (se.getErrorCode().getType() == ErrorType.TEMPORARILY_NOT_AVAILABLE) {
        return getPhotoAndMaintainCache(dataItem, screenWidth, screenHeight);
      } else {
        throw se;
      }
    }
    // Copied to a final local so the anonymous Callable below can capture it.
    final long mediaId = mId;

    final int miniKind = getThumbnailKind(dataItem, screenWidth, screenHeight);

    Object result;
    if (thumbnailExists(dataItem, mediaId, miniKind)) {
      result = getThumbnailFromStore(dataItem, mediaId, miniKind);
    } else {
      FutureTask<Bitmap> ft = new PrioritizedFutureTask<>(1,
          new Callable<Bitmap>() {

        @Override
        public Bitmap call() throws Exception {
          return getThumbnailFromStore(dataItem, mediaId, miniKind);
        }
      });
      bigTaskExecutorService.execute(ft);
      result = ft.get();
    }

    return result;
  }

  /**
   * Get the id of the image or video in the MediaStore.
   */
  private long getMediaId(DataItem item) throws ServiceException {
    // Queries the video table for type 4 and the image table otherwise, matching the exact DATA
    // path and returning the first _ID. It retries so a directory just handed to the media scanner
    // by getDataItem has time to appear. Interruption becomes INTERRUPTED, and running out of time
    // becomes TEMPORARILY_NOT_AVAILABLE, which getThumbnail takes as the cue to decode the file
    // itself.
    String filePath = item.getMetadata().get("fspath");

    Uri uri;
    String[] projection;
    if (item.getType() == 4) {
      uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
      projection = new String[] {
          MediaStore.Video.VideoColumns._ID,
          MediaStore.Video.VideoColumns.DATA
      };
    } else {
      uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
      projection = new String[] {
          MediaStore.Images.ImageColumns._ID,
          MediaStore.Images.ImageColumns.DATA
      };
    }

    // Each miss is followed by a sleep, even on the last pass, so the total wait can exceed
    // MEDIA_STORE_MAX_WAIT by up to one period plus query time.
    long start = System.currentTimeMillis();
    do {
      Cursor c = getContentResolver().query(
          uri,
          projection,
          Media.DATA + " = ? ",
          new String[] {filePath},
          Media.DATA);
      try {
        if (c.moveToNext()) {
          return c.getLong(0);
        } else {
          MyLog.d(TAG, "Image not in MediaStore: " + filePath);
        }
      } finally {
        c.close();
      }
      try {
        // Sleep a bit and continue
        Thread.sleep(MEDIA_STORE_CHECKING_PERIOD);
      } catch (InterruptedException ie) {
        MyLog.d(TAG, "Interrupted while sleeping");
        throw new ServiceException(ErrorType.INTERRUPTED, "Interrupted.");
      }
    } while (System.currentTimeMillis() < start +
        MEDIA_STORE_MAX_WAIT);

    MyLog.d(TAG, "Tired of waiting for media scanner to pick up " + filePath);
    throw new ServiceException(ErrorType.TEMPORARILY_NOT_AVAILABLE,
        "Image not in MediaStore: " + filePath);
  }

  /**
   * Get the thumbnail type to fetch.
   */
  private int getThumbnailKind(DataItem dataItem, final int screenWidth, final int screenHeight) {
    int miniKind;
    // Micro is chosen when the larger requested side is at most MICRO_THRESHOLD: 150x100 gets
    // micro, 320x180 gets mini; type 4 picks the video constants, every other type the image ones.
    boolean getMicroVersion = Math.max(screenWidth, screenHeight) <= MICRO_THRESHOLD;
    if (dataItem.getType() == 4) {
       miniKind = getMicroVersion ? Video.Thumbnails.MICRO_KIND : Video.Thumbnails.MINI_KIND;
    } else {
      miniKind = getMicroVersion ? Images.Thumbnails.MICRO_KIND : Images.Thumbnails.MINI_KIND;
    }
    return miniKind;
  }

  private boolean thumbnailExists(DataItem item, long mediaId, int miniKind) {
    // Returns true only when the thumbnails query finds a row for this id and kind whose file
    // exists and is larger than MIN_THUMBNAIL_FILE_SIZE bytes; getThumbnail then reads it on the
    // calling thread instead of queueing generation.
    final Uri thumbUri = Video.Thumbnails.EXTERNAL_CONTENT_URI;

    final Cursor thumbCursor = getContentResolver().query(thumbUri,
        new String[] { MediaStore.Images.Thumbnails.DATA },
        Video.Thumbnails.VIDEO_ID + " = ? and " + MediaStore.Images.Thumbnails.KIND + " = ?",
        new String[] { Long.toString(mediaId), Integer.toString(miniKind) }, null);
    try {
      if (thumbCursor.moveToNext()) {
        File thumbFile = new File(thumbCursor.getString(0));
        return thumbFile.exists() && thumbFile.length() > MIN_THUMBNAIL_FILE_SIZE;
      } else {
        return false;
      }
    } finally {
      thumbCursor.close();
    }
  }

  private Bitmap getThumbnailFromStore(DataItem item, long mediaId, int miniKind) {
    // Returns whatever the MediaStore thumbnail call gives for this id and kind, choosing the
    // video call for type 4; the finally block logs the elapsed milliseconds whether the call
    // returns or throws.
    long start = System.currentTimeMillis();
    try {
      if (item.getType() == 4) {
        return Video.Thumbnails.getThumbnail(getContentResolver(), mediaId, miniKind, null);
      } else {
        return Images.Thumbnails.getThumbnail(getContentResolver(), mediaId, miniKind, null);
      }
    } finally {
      MyLog.d(TAG, "thumbnail generation for " + mediaId + " " +
              (System.currentTimeMillis() - start));
    }
  }

  private static class FileWrapper {

    /**
     * Pairs a file with the name to show, which differs from the file name only for relabelled
     * volumes at the storage root.
     */
    private final File mFile;
    private final String mName;

    public FileWrapper(File file, String name) {
      mFile = file;
      mName = name;
    }

    public String getName() {
      return mName;
    }

    public boolean isDirectory() {
      return mFile.isDirectory();
    }

    public String getAbsolutePath() {
      return mFile.getAbsolutePath();
    }

    public String getId() {
      // Joins path, modification time and length, e.g. /photos/a.jpg-1000-2048, so replacing or
      // editing a file changes its id and with it the thumbnail cache key.
      return mFile.getAbsolutePath() + '-' + mFile.lastModified() + '-' + mFile.length();
    }
  }

  /**
   * A media store client to scan a single file.
   */
  private class LocalfsMediaScannerClient
      implements MediaScannerConnectionClient {

    /**
     * The connection uses this client as its listener: connect leads to onMediaScannerConnected,
     * which scans path, and onScanCompleted then disconnects, ending the connection after its one
     * scan.
     */
    private final MediaScannerConnection connection = new MediaScannerConnection(
        LocalfsDataService.this.getBaseContext(), this);

    private final String path;

    public LocalfsMediaScannerClient(String path) {
      this.path = path;
    }
    public void connect() {
      connection.connect();
    }
    @Override
    public void onScanCompleted(String path, Uri uri) {
      MyLog.d(TAG, "Scanning " + path + " is completed");
      connection.disconnect();
    }

    @Override
    public void onMediaScannerConnected() {
      connection.scanFile(path, null);
    }
  }
}
