package com.google.tv.mediabrowser.service.flickr;

import android.net.Uri;
import android.util.Pair;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.tv.mediabrowser.EventLogProxy;
import com.google.tv.mediabrowser.R;
import com.google.tv.mediabrowser.UriHelper;
import com.google.tv.mediabrowser.data.CacheStrategy;
import com.google.tv.mediabrowser.data.ErrorCode;
import com.google.tv.mediabrowser.service.AbstractDataService;
import com.google.tv.mediabrowser.service.AuthenticationToken;
import com.google.tv.mediabrowser.service.DataItem;
import com.google.tv.mediabrowser.service.DataItemRequest;
import com.google.tv.mediabrowser.service.ServiceException;
import com.google.tv.mediabrowser.service.helper.DataItemSorter;
import com.google.tv.mediabrowser.service.helper.PooledHttpClientFactory;
import com.google.tv.mediabrowser.service.helper.ServiceHelper;
import com.google.tv.mediabrowser.service.metadata.ItemDatabase;
import com.google.tv.mediabrowser.service.metadata.ItemInfo;
import com.google.tv.mediabrowser.service.metadata.ItemKey;
import com.google.tv.mediabrowser.service.newcache.CachedValue;
import com.google.tv.mediabrowser.service.newcache.L1Cache;
import com.google.tv.mediabrowser.service.newcache.L1CacheImpl;
import com.google.tv.mediabrowser.service.newcache.L2Cache;
import com.google.tv.mediabrowser.service.newcache.L2CacheImpl;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Service for browsing flickr.
 */
public class FlickrDataService extends AbstractDataService {

  private static final String TAG = "FlickrDataService";
  public static final String SERVICE_NAME = "flickr";

  // TODO Find the balance expiry time for Flickr data and contact data.
  private static final long DATA_FRESH_TIME = TimeUnit.SECONDS.toMillis(30);
  private static final long DATA_STORE_TIME = TimeUnit.DAYS.toMillis(1);
  private static final long CONTACT_FRESH_TIME = TimeUnit.DAYS.toMillis(2);
  private static final long THUMBNAIL_CACHE_TIME = TimeUnit.DAYS.toMillis(1);
  private static final long SHUTDOWN_TIME = TimeUnit.SECONDS.toMillis(5);
  private static final long RETRY_DELAY = TimeUnit.MILLISECONDS.toMillis(500);
  private static final int RETRY_COUNT = 2;
  private static final int USE_RETRY_DELAY = 1;

  // Shorthand for data item keys in the caches.
  private static final String ALL_SETS_PREFIX = "allsets:";
  private static final String ONE_SET_PREFIX = "singleset:";
  private static final String CONTACTS_PREFIX = "contacts:";
  private static final String PHOTOSTREAM_PREFIX = "photostream:";
  private static final String COMMENTS_PREFIX = "comments:";

  /**
   * Interface to Flickr.
   */
  private volatile FlickrApi api;

  /**
   * Cache for data items.
   */
  private volatile L1Cache<DataItem> dataItemCache;

  /**
   * Cache for thumbnails.
   */
  private volatile L1Cache<byte[]> thumbnailsCache;

  /**
   * Server preferences.
   */
  private volatile FlickrPreferences preferences;

  /**
   * Contacts database.
   */
  private volatile ItemDatabase mContacts;

  // Other stuff.
  protected static final String NSID = "nsid";

  public FlickrDataService() {
    // Create 10 worker threads for flickr.
    super(10);
  }

  @Override
  public String getName() {
    return SERVICE_NAME;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    api = new FlickrApi(this, new PooledHttpClientFactory(
        PooledHttpClientFactory.TRANSFER_TIMEOUT));
    preferences = new FlickrPreferences(this);

    // The L2 limits are 5,000,000 for data items and 20,000,000 for thumbnails. The L1 data-item
    // cache takes 1000, and the thumbnail L1 takes 5,000,000.
    L2Cache dataItemL2 = new L2CacheImpl(this, "flickr_di", 5000000);
    L2Cache thumnailsL2 = new L2CacheImpl(this, "flickr_thumb", 20000000);
    dataItemCache = L1CacheImpl.newDataItemCache(1000, dataItemL2);
    thumbnailsCache = L1CacheImpl.newByteArrayCache(5000000, thumnailsL2);

    mContacts = new ItemDatabase(this, "flickr_contacts");
  }

  @Override
  public void onDestroy() {
    // Teardown is delayed SHUTDOWN_TIME (5 s) on the small-task executor, so work already queued
    // can still use the api, caches and database. This relies on super.onDestroy() not cancelling
    // scheduled tasks.
    smallTaskExecutorService.schedule(new Runnable() {
      @Override
      public void run() {
        api.shutdown();
        dataItemCache.shutdown();
        thumbnailsCache.shutdown();
        mContacts.shutdown();
      }
    }, SHUTDOWN_TIME, TimeUnit.MILLISECONDS);

    super.onDestroy();
  }

  /**
   * Appends a photostream folder to the given albums.
   */
  private DataItem appendPhotostream(String nsid, DataItem albums, AuthenticationToken token) {
    HashMap<String, String> metadata = Maps.newHashMap();
    metadata.put("id", nsid);
    if (token != null) {
      metadata.put("account", token.getUsername());
    }
    // "isps" = "1" flags this folder as the photostream entry among the albums.
    metadata.put("isps", "1");
    // 2 = folder item.
    DataItem photostream = new DataItem(2,
        getString(R.string.flickr_photostream), UriHelper.buildPhotostreamUri(SERVICE_NAME, token,
            nsid), null, metadata);
    return ServiceHelper.addChildren(albums, photostream);
  }

  /**
   * Tries to lookup a recent cache entry. Returns cached value if it exists and is fresh.
   * If not checks the cache strategy and throws an exception if needed.
   * @param cacheKey Key to use for lookup.
   * @param time Current time.
   * @param cacheStrategy Strategy deciding whether the cache may or must be used.
   * @return DataItem from cache or null if no value in cache.
   * @throws ServiceException Exception thrown if caching policy dictates.
   */
  private DataItem checkCache(String cacheKey, long time, CacheStrategy cacheStrategy)
      throws Exception {

    CachedValue<DataItem> cachedItem = null;

    // Try to read item from the cache if strategy allows.
    if (cacheStrategy != CacheStrategy.ALWAYS_QUERY) {
      // Consider the cache value if found and fresh.
      cachedItem = dataItemCache.lookup(cacheKey);
      if (cachedItem != null
          && cachedItem.updateTime + DATA_FRESH_TIME > time) {
        return cachedItem.data;
      }
    }

    // CACHE_ONLY never reaches the network. It returns stale data if there is any and fails with
    // NOT_AVAILABLE on a miss; ALWAYS_QUERY never looks at the cache.
    if (cacheStrategy == CacheStrategy.CACHE_ONLY) {
      if (cachedItem != null) {
        // Stale data but cache is acceptable.
        return cachedItem.data;
      } else {
        throw new ServiceException(ErrorCode.ErrorType.NOT_AVAILABLE, "Not found in the cache");
      }
    }

    // Cache lookup failed or cached data was stale.
    return null;
  }

  private DataItem getAllAlbums(String userNsid, AuthenticationToken token,
      CacheStrategy cacheStrategy) throws Exception {
    long time = System.currentTimeMillis();
    String cacheKey = ALL_SETS_PREFIX + userNsid;
    DataItem albums = checkCache(cacheKey, time, cacheStrategy);
    if (albums == null) {
      // Cache is stale or not found. Query Flickr.
      albums = api.getAllPhotosets(userNsid, token);
      // The photostream folder is added before caching, so cache hits already include it.
      albums = appendPhotostream(userNsid, albums, token);
      dataItemCache.insert(cacheKey, albums, DATA_STORE_TIME, "-");
      EventLogProxy.albumsPerAccount(getName(), getDataItemSize(albums),
          isOwnContent(token, userNsid));
    }
    return albums;
  }

  protected DataItem getPhotoAlbum(String ownerNsid, String photoSetId,
      AuthenticationToken token, CacheStrategy cacheStrategy) throws Exception {
    long time = System.currentTimeMillis();
    /*
     * Note: We don't key on the requesting user, only on the owner and the set.
     */
    String cacheKey = ONE_SET_PREFIX + ownerNsid + ":" + photoSetId;
    DataItem photoSet = checkCache(cacheKey, time, cacheStrategy);
    if (photoSet == null) {
      // Cache is stale or not found. Query Flickr.
      photoSet = api.getPhotoset(ownerNsid, photoSetId, token);
      dataItemCache.insert(cacheKey, photoSet, DATA_STORE_TIME, "-");
      EventLogProxy.itemsInAlbum(getName(), getDataItemSize(photoSet),
          isOwnContent(token, ownerNsid));
    }
    return photoSet;
  }

  private DataItem getPhotostream(String nsid, int pageSize, AuthenticationToken token,
      CacheStrategy cacheStrategy) throws Exception {
    long time = System.currentTimeMillis();
    // Page size is part of the key, so the 1-item thumbnail query and the 100-item stream keep
    // separate entries.
    String cacheKey = PHOTOSTREAM_PREFIX + pageSize + ":" + nsid;
    DataItem photoSet = checkCache(cacheKey, time, cacheStrategy);
    if (photoSet == null) {
      // Cache is stale or not found. Query Flickr.
      photoSet = api.getPhotostream(nsid, pageSize, token);
      dataItemCache.insert(cacheKey, photoSet, DATA_STORE_TIME, "-");
    }
    return photoSet;
  }

  private DataItem getComments(String photoId, AuthenticationToken token,
      CacheStrategy cacheStrategy) throws Exception {
    long time = System.currentTimeMillis();
    String cacheKey = COMMENTS_PREFIX + photoId;
    DataItem comments = checkCache(cacheKey, time, cacheStrategy);
    if (comments == null) {
      // Cache is stale or not found. Query Flickr.
      comments = api.getComments(photoId, token);
      dataItemCache.insert(cacheKey, comments, DATA_STORE_TIME, "-");
    }
    return comments;
  }

  protected DataItem getContacts(AuthenticationToken token, CacheStrategy cacheStrategy)
      throws Exception {
    long time = System.currentTimeMillis();
    // Contacts are keyed per username, so this method needs a non-null token.
    if (token == null) {
      throw new ServiceException(ErrorCode.ErrorType.NOT_AVAILABLE, "No account for contacts");
    }
    String cacheKey = CONTACTS_PREFIX + token.getUsername();
    DataItem contacts = checkCache(cacheKey, time, cacheStrategy);
    if (contacts == null) {
      // Get contact list from flickr.
      contacts = api.getContacts(token);
      // Update the contacts database with the latest contacts.
      mContacts.syncWithDataItems(token.getUsername(), System.currentTimeMillis(), contacts);

      // Now fetch contact info from flickr and store it in the contacts DB.
      List<Pair<ItemKey, ItemInfo>> itemInfos = api.getContactInfo(token);
      Map<String, Long> nsidTimeMap = Maps.newHashMap();
      for (Pair<ItemKey, ItemInfo> item : itemInfos) {
        mContacts.updateItem(item.first, item.second);
        // Each contact's update time is collected by nsid so the freshly fetched children can be
        // tagged below.
        nsidTimeMap.put(item.first.id, item.second.updateTime);
      }

      // Update contact elements with their update times.
      DataItem[] itemChildren = contacts.getChildren();
      if (itemChildren != null) {
        for (int i = 0; i < itemChildren.length; i++) {
          DataItem item = itemChildren[i];
          String nsid = item.getMetadata().get("id");
          Long updateTime = nsidTimeMap.get(nsid);
          if (updateTime != null) {
            // Children with no matching info are left without "updated".
            item.getMetadata().put("updated", updateTime.toString());
          }
        }
      }
      EventLogProxy.contactsPerAccount(getName(), getDataItemSize(contacts));
      // The database is synced before caching, so a cache hit skips the whole database refresh.
      dataItemCache.insert(cacheKey, contacts, DATA_STORE_TIME, "-");
    }

    return contacts;
  }

  @Override
  public DataItem getDataItem(DataItemRequest request) throws Exception {
    List<String> segments = request.uri.getPathSegments();
    // At most three path segments are allowed; with none, the authority acts as the command.
    Preconditions.checkArgument(segments.size() <= 3);

    AuthenticationToken token = null;
    String account = request.uri.getQueryParameter("account");
    if (account != null) {
      token = preferences.getAuthenticationToken(account);
    }

    String command;
    int size = segments.size();
    if (size == 0) {
      command = request.uri.getAuthority();
    } else {
      command = segments.get(0);
    }

    DataItem dataItem;

    // Two attempts, with 500 ms of sleep before the second. Only ServiceException is retried;
    // other exceptions pass straight out.
    for (int attempt = 1; attempt <= RETRY_COUNT; attempt++) {
      try {
        if (attempt > USE_RETRY_DELAY) {
          Thread.sleep(RETRY_DELAY);
        }

        // An interrupt is checked before each attempt, so a cancelled request stops without
        // querying.
        if (Thread.currentThread().isInterrupted()) {
          throw new InterruptedException("Thread interrupted");
        }

        // Based on the query handle different types of queries.
        if (command.equalsIgnoreCase("search")) {
          dataItem = api.doSearch(request.uri, token);
        } else if (size == 2 && command.equals("web")) {
          // Special flickr web link.
          String nsid = api.findUserByUrl(segments.get(1));
          dataItem = getAllAlbums(nsid, token, request.cacheStrategy);
        } else if (size == 2 && command.equals("data")) {
          dataItem = getAllAlbums(segments.get(1), token, request.cacheStrategy);
          // Sorting is applied to the cached or fetched result on every request, not when it is
          // stored.
          dataItem = DataItemSorter.sort(dataItem, request.sortOrder);
        } else if (size == 2 && command.equals("stream")) {
          dataItem = getPhotostream(segments.get(1), 100, token, request.cacheStrategy);
          dataItem = DataItemSorter.sort(dataItem, request.sortOrder);
        } else if (size == 2 && command.equals("comments")) {
          dataItem = getComments(segments.get(1), token, request.cacheStrategy);
        } else if (size == 3 && command.equals("data")) {
          dataItem = getPhotoAlbum(segments.get(1), segments.get(2), token, request.cacheStrategy);
          dataItem = DataItemSorter.sort(dataItem, request.sortOrder);
        } else if (size == 2 && command.equals("contacts")) {
          dataItem = getContacts(token, request.cacheStrategy);
          dataItem = DataItemSorter.sort(dataItem, request.sortOrder);
        } else {
          // An unmatched command still loops through every attempt, then falls out to the "Uri not
          // supported" error.
          continue;
        }
        // For a successful query break out from the loop.
        return dataItem;
      } catch (ServiceException e) {
        // Service errors are retried; on the last attempt rethrow the exception.
        if (attempt >= RETRY_COUNT) {
          throw e;
        }
      }
    }
    // Unsupported uri.
    throw new ServiceException(ErrorCode.ErrorType.NOT_AVAILABLE,
        "Uri not supported " + request.uri);
  }

  @Override
  public Object getPhoto(DataItem dataItem, int desiredWidth, int desiredHeight)
      throws Exception {
    // Not bounded by size here.
    String url = dataItem.getMetadata().get("pbpurl");
    if (url != null) {
      try {
        InputStream stream = api.executeQuery(url);
        return ServiceHelper.readAllFromStream(stream);
      } catch (Exception e) {
        // Silently ignore. Fall back to large size photo.
      }
    }

    url = dataItem.getMetadata().get("purl");
    InputStream stream = api.executeQuery(url);
    return ServiceHelper.readAllFromStream(stream);
  }

  private String getPhotostreamThumbnailUrl(String nsid, AuthenticationToken token)
      throws Exception {
    DataItem photoStream = getPhotostream(nsid, 1, token, CacheStrategy.QUERY_IF_NOT_FRESH);
    // This assumes the photostream always has a non-null child array; only emptiness is checked.
    if (photoStream.getChildren().length > 0) {
      return photoStream.getChildren()[0].getMetadata().get("turl");
    }
    return null;
  }

  private boolean usePhotostreamThumbnail(DataItem dataItem) {
    Uri uri = dataItem.getUri();
    // Either a photostream item (type 5) or a "stream" uri.
    return (dataItem.getType() == 5
        || (uri.getPathSegments().size() == 2 && uri.getPathSegments().get(0).equals("stream")));
  }

  /**
   * Returns photostream thumbnail url for the item's nsid. Tries to return it from flickr
   * contacts and if that fails, makes a live call to get the photostream. In this case it
   * may fail (returns null).
   * @param dataItem Item to get thumbnail for.
   * @param token Account token to use for Flickr.
   * @param time Current time.
   * @return Thumbnail url or null.
   */
  private String getPhotostreamThumbnailUrl(DataItem dataItem,
      AuthenticationToken token, long time) throws Exception {
    String nsid = dataItem.getMetadata().get("id");
    String account = dataItem.getMetadata().get("account");

    // Try getting thumbnail url from the contacts database.
    String thumbmnailUrl;
    ItemKey key = new ItemKey(nsid, account);
    ItemInfo info = mContacts.getInfo(key);
    // A contact's thumbnail url is reused for CONTACT_FRESH_TIME (2 days) after its refresh time.
    if (info != null && info.refreshTime + CONTACT_FRESH_TIME > time) {
      // Use cached info if found.
      thumbmnailUrl = info.thumbnailUrl;
    } else {
      // Get it live from flickr.
      thumbmnailUrl = getPhotostreamThumbnailUrl(nsid, token);
      // Only existing entries are refreshed, and only when there is a token. Unknown contacts are
      // fetched live on every call, and a null url is written back as is.
      if (info != null && token != null) {
        info = new ItemInfo(thumbmnailUrl, info.updateTime, time);
        // Update the db entry.
        mContacts.updateItem(key, info);
      }
    }
    return thumbmnailUrl;
  }


  @Override
  public Object getThumbnail(DataItem dataItem, int desiredWidth, int desiredHeight)
      throws Exception {

    AuthenticationToken token = null;
    String account = dataItem.getUri().getQueryParameter("account");
    if (account != null) {
      token = preferences.getAuthenticationToken(account);
    }

    // First try to get thumbnail image from photostream.
    String thumbnailUrl = null;
    if (usePhotostreamThumbnail(dataItem)) {
      thumbnailUrl = getPhotostreamThumbnailUrl(dataItem, token, System.currentTimeMillis());
    }

    // If there is no photostream thumbnail, fall back to the item's own "turl". With neither,
    // return no thumbnail.
    if (thumbnailUrl == null) {
      thumbnailUrl = dataItem.getMetadata().get("turl");
    }

    if (thumbnailUrl == null) {
      return null;
    }

    // The key is only the url path, so the same image reached through different hosts or queries
    // shares one entry.
    String thumbnailCacheKey = Uri.parse(thumbnailUrl).getPath();
    // See if we have fetched this thumbnail before.
    CachedValue<byte[]> thumbnailBytes = thumbnailsCache.lookup(thumbnailCacheKey);
    // A cached thumbnail is used whatever its age; only THUMBNAIL_CACHE_TIME (1 day) of storage
    // limits it.
    if (thumbnailBytes != null) {
      // Return the cached thumbnail bytes.
      return thumbnailBytes.data;
    } else {
      // First make the call to get thumbnail data.
      InputStream stream = api.executeQuery(thumbnailUrl);
      // Then try reading from it.
      byte[] data = ServiceHelper.readAllFromStream(stream);
      thumbnailsCache.insert(thumbnailCacheKey, data, THUMBNAIL_CACHE_TIME, "-");

      return data;
    }
  }

  private static boolean isOwnContent(AuthenticationToken token, String userNsid) {
    // Own content means the token's stored nsid equals the content owner's nsid; no token means
    // not own.
    return token != null && userNsid.equals(token.getExtraValues().get(NSID));
  }

  /**
   * Returns number of dataitems in the provided dataItem.
   */
  private static int getDataItemSize(DataItem dataItem) {
    DataItem[] children = dataItem.getChildren();
    return children == null ? 0 : children.length;
  }
}
