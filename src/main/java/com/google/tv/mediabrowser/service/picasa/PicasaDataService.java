/*
 * Serves URI-addressed requests for albums, single albums, photostreams, searches, contacts and
 * comments, plus photo and thumbnail bytes, from a remote photo web API. Each public entry point
 * wraps its work in an AuthenticatedTask and hands it to executeWithToken, which gets a token for
 * the account named in the URI and retries before running the task. Data requests reach
 * getDataItemIternal, which routes on the first path segment to a fetcher. The fetchers check the
 * data-item cache, send conditional requests with the cached etag and reconcile the reply in
 * handleCache. onCreate builds the API client, both caches and the contact database that every
 * other method reads, and onDestroy schedules their shutdown.
 */
package com.google.tv.mediabrowser.service.picasa;

import android.net.Uri;
import android.util.Pair;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.tv.mediabrowser.EventLogProxy;
import com.google.tv.mediabrowser.MyLog;
import com.google.tv.mediabrowser.R;
import com.google.tv.mediabrowser.UriHelper;
import com.google.tv.mediabrowser.data.CacheStrategy;
import com.google.tv.mediabrowser.data.ErrorCode.ErrorType;
import com.google.tv.mediabrowser.data.SortOrder;
import com.google.tv.mediabrowser.service.AbstractDataService;
import com.google.tv.mediabrowser.service.AuthenticationToken;
import com.google.tv.mediabrowser.service.DataItem;
import com.google.tv.mediabrowser.service.DataItemRequest;
import com.google.tv.mediabrowser.service.ServiceException;
import com.google.tv.mediabrowser.service.helper.AccountStatus;
import com.google.tv.mediabrowser.service.helper.AuthenticatedTask;
import com.google.tv.mediabrowser.service.helper.Authentication;
import com.google.tv.mediabrowser.service.helper.DataItemSorter;
import com.google.tv.mediabrowser.service.helper.EtagedData;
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
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Implementation of a AbstractDataService communicating with Picasa.
 * Caching data is also implemented here. 
 */
public class PicasaDataService extends AbstractDataService {
  private static final String TAG = "PicasaDataService";

  public static final String SERVICE_NAME = "picasa";
  /**
   * Lifetime of every entry written by handleCache and getThumbnail, converted to milliseconds
   * with TimeUnit.DAYS at the insert sites.
   */
  private static final int EXPIRATION_DAYS = 30;
  /**
   * Query flag that selects the post-albums view; getAllAlbums strips it from the cache key, and
   * groupPostAlbums adds it to the URI of the synthetic post-albums entry.
   */
  private static final String PHOTOS_FROM_POSTS_PARAMETER = "photos_from_posts";

  /**
   * These fields are assigned in onCreate and read from the task threads that run requests;
   * volatile makes the new references visible to those threads.
   */
  private volatile PicasaAuthenticationSupplier picasaAuthentication;
  private volatile PicasaApi api;
  private volatile L1Cache<DataItem> dataItemCache;
  private volatile L1Cache<byte[]> thumbnailsCache;
  private volatile ItemDatabase mContacts;

  /**
   * Twelve seconds expressed in milliseconds, handed to the pooled HTTP client factory used by the
   * API.
   */
  private static final long PICASA_TIMEOUT = TimeUnit.SECONDS.toMillis(12);

  /**
   * Delay before onDestroy's scheduled task shuts down the API, the caches and the contact
   * database.
   */
  private static final long SHUTDOWN_TIME = TimeUnit.SECONDS.toMillis(5);

  /**
   * Contact info whose refreshTime is more than two days old is fetched again by
   * getContactThumbnailUrl.
   */
  private static final long ACCEPTABLE_CONTACT_THUMBNAIL_AGE = TimeUnit.DAYS.toMillis(2);

  /**
   * A cached data item younger than 30 seconds is returned without asking the server;
   * checkFreshnessOfDataItem applies this.
   */
  private static final long FRESH_NO_CHECK = TimeUnit.SECONDS.toMillis(30);
  private static final int RETRY_COUNT = 3;
  private static final int USE_RETRY_DELAY = 3;
  /**
   * Sleep before every attempt after the first in executeWithToken.
   */
  private static final long RETRY_DELAY = TimeUnit.MILLISECONDS.toMillis(500);

  public PicasaDataService() {
    super(10);
  }

  @Override public void onCreate() {
    super.onCreate();
    // An API client that is already set is kept, while the caches, the authentication supplier and
    // the contact database are rebuilt on every call.
    if (api == null ) {
      api = new PicasaApi(this, new PooledHttpClientFactory(PICASA_TIMEOUT));
    }
    // Each in-memory L1 cache sits on its own named L2 store, so data items and thumbnail bytes
    // never share storage.
    L2Cache dataItemL2 = new L2CacheImpl(this, "picasa_di", 5000000);
    L2Cache thumbnailsL2 = new L2CacheImpl(this, "picasa_thumb", 20000000);
    dataItemCache = L1CacheImpl.newDataItemCache(1000, dataItemL2);
    thumbnailsCache = L1CacheImpl.newByteArrayCache(5000000, thumbnailsL2);
    picasaAuthentication = new PicasaAuthenticationSupplier(this, true);
    mContacts = new ItemDatabase(this, "picasa_contacts");
  }

  @Override public void onDestroy() {
    // The shutdown runs SHUTDOWN_TIME after destroy on the shared small-task executor, not inline,
    // so the API and caches stay usable for those five seconds.
    smallTaskExecutorService.schedule(new Runnable () {
      @Override public void run() {
        api.shutdown();
        dataItemCache.shutdown();
        thumbnailsCache.shutdown();
        mContacts.shutdown();
      }
    }, SHUTDOWN_TIME, TimeUnit.MILLISECONDS);
    super.onDestroy();
  }
  
  @Override public String getName() {
    return SERVICE_NAME;
  }

  /**
   * Return the dataitem in case it's freshness time is within their TTL, 
   * otherwise return null.
   */
  private DataItem checkFreshnessOfDataItem(
      CachedValue<DataItem> contactsInCache, long currentTime) {
    // The boundary counts as stale. Example: updateTime 1000 and currentTime 31000 give 1000 +
    // 30000 <= 31000, so null is returned; at 30999 the cached data is returned.
    return (contactsInCache == null 
        || (contactsInCache.updateTime + FRESH_NO_CHECK <= currentTime))
        ? null : contactsInCache.data;
  }
  
  private static String getEtag(CachedValue<?> cached) {
    // A null etag makes the next API call unconditional.
    return (cached != null) ? cached.etag : null;
  }

  /**
   * Check the cache and return either a fresh data item (first) or the found cache
   * value to revalidate (second). With CACHE_ONLY the cached data is returned as first
   * even if it is not fresh.
   * @throws Exception When not found in cache and cache is CACHE_ONLY
   */
  private Pair<DataItem, CachedValue<DataItem>> 
      checkCache(String key, long currentTime, CacheStrategy cacheStrategy) throws Exception {
    // ALWAYS_QUERY skips the lookup, so the pair becomes (null, null) and the caller sends no
    // etag. Otherwise a fresh hit returns at once, a stale hit comes back as the second element
    // for revalidation, and under CACHE_ONLY the stale data is returned as the first element
    // without any network call.
    CachedValue<DataItem> cacheItem = null;
    if (cacheStrategy != CacheStrategy.ALWAYS_QUERY){
      cacheItem = dataItemCache.lookup(key);
      DataItem dataItem = checkFreshnessOfDataItem(cacheItem, currentTime);
      if (dataItem != null) {
        return Pair.create(dataItem, null);
      }
    }
    Pair<DataItem, CachedValue<DataItem>> result = null;
    if (cacheStrategy == CacheStrategy.CACHE_ONLY) {
      if (cacheItem == null) {
        throw new ServiceException(
            ErrorType.NOT_AVAILABLE, "Not found in the cache");
      }
      result = Pair.create(cacheItem.data, null);
    } else {
      result = Pair.create(null, cacheItem);
    }
    return result;
  }

  private DataItem doSearch(Uri uri, AuthenticationToken token, long currentTime)
      throws Exception {
    // This method ignores the request's CacheStrategy and sends no etag, so a stale or missing
    // entry always leads to a full search.
    CachedValue<DataItem> cacheItem = dataItemCache.lookup(uri.toString());
    DataItem dataItem = checkFreshnessOfDataItem(cacheItem, currentTime);
    if (dataItem == null) {
      dataItem = handleCache(uri.toString(), api.doSearch(uri, token, null), cacheItem);
    }
    return dataItem;
  }

  private DataItem getPhotostream(Uri uri, AuthenticationToken token, long currentTime,
      CacheStrategy cacheStrategy) throws Exception {
    // The cache key is the caller's URI, but the request goes to the search URI derived from it,
    // so both share one cache entry.
    Pair<DataItem, CachedValue<DataItem>> cacheResult =
        checkCache(uri.toString(), currentTime, cacheStrategy);

    DataItem dataItem = null;
    if (cacheResult.first != null) {
      dataItem = cacheResult.first;
    } else {
      CachedValue<DataItem> cacheItem = cacheResult.second;
      Uri photostreamSearchUri = getPhotostreamSearchUri(uri, token);
      dataItem = handleCache(uri.toString(),
          api.doSearch(photostreamSearchUri, token, getEtag(cacheItem)),
          cacheItem);
    }
    return dataItem;
  }

  private DataItem getFollowed(Uri uri, AuthenticationToken token, long currentTime,
      CacheStrategy cacheStrategy)
      throws Exception {
    // The "-followers" suffix keeps this entry apart from the "-activity" entry that getActivity
    // stores for the same URI.
    String key = uri.toString() + "-followers";
    Pair<DataItem, CachedValue<DataItem>> cacheResult =
        checkCache(key, currentTime, cacheStrategy);
    DataItem dataItem = null;
    if (cacheResult.first != null) {
      dataItem = cacheResult.first;
    } else {
      CachedValue<DataItem> cacheItem = cacheResult.second;
      dataItem = checkFreshnessOfDataItem(cacheItem, currentTime);
      dataItem = (dataItem != null) ? dataItem :
        handleCache(key, api.getFollowed(token, getEtag(cacheItem)), cacheItem);
    }
    return dataItem;
  }

  private DataItem getActivity(Uri uri, AuthenticationToken token, long currentTime,
      CacheStrategy cacheStrategy) throws Exception {
    // The "-activity" suffix separates this entry from the followed list cached under the same
    // URI.
    String key = uri.toString() + "-activity";
    Pair<DataItem, CachedValue<DataItem>> cacheResult =
        checkCache(key, currentTime, cacheStrategy);
    DataItem dataItem = null;
    if (cacheResult.first != null) {
      dataItem = cacheResult.first;
    } else {
      CachedValue<DataItem> cacheItem = cacheResult.second;
      dataItem = checkFreshnessOfDataItem(cacheItem, currentTime);
      dataItem = (dataItem != null) ? dataItem :
        handleCache(key, api.getActivity(token, getEtag(cacheItem)), cacheItem);
    }
    return dataItem;
  }

  /**
   * Iterate through a data item and add its contacts into a list of contacts.
   * If a data item is already in the list the more recently update one is added to the
   * list.
   */
  private static void mergeContacts(
      DataItem from, Map<String, Pair<Long, DataItem>> contacts) {
    // Contacts are keyed by URI string, and a duplicate replaces the stored one only when its
    // "updated" value is strictly larger. Example: followed gives A at 100 and activity gives A at
    // 200, so the activity item wins; with equal values the first one stays. A missing or
    // non-numeric "updated" value makes Long.valueOf throw NumberFormatException.
    if (from.getChildren() != null) {
      for (DataItem unmergedContact: from.getChildren()) {
        String uri = unmergedContact.getUri().toString();
        Long updated =
            Long.valueOf(unmergedContact.getMetadata().get("updated"));
        Pair<Long, DataItem> existingContact = contacts.get(uri);
        if (existingContact == null || existingContact.first < updated) {
          contacts.put(uri, Pair.create(updated, unmergedContact));
        }
      }
    }
  }

  /**
   * Both source lists are fetched with the same cache strategy, merged, and wrapped in an item
   * that takes its type, name, URI and metadata from the followed list. The contact database is
   * then synced with the merged result under the token's username.
   */
  private DataItem getContacts(Uri uri, AuthenticationToken token, long currentTime,
      CacheStrategy cacheStrategy) throws Exception {
    // For each contact keep track of its last update long as well as the data item representing
    // it.
    Map<String, Pair<Long, DataItem>> contacts = Maps.newHashMap();
    DataItem followed = getFollowed(uri, token, currentTime, cacheStrategy);
    mergeContacts(followed, contacts);
    DataItem activity = getActivity(uri, token, currentTime, cacheStrategy);
    mergeContacts(activity, contacts);

    // HashMap iteration order is unspecified, so the children come out in no set order; the
    // dispatcher sorts them afterwards.
    Collection<Pair<Long, DataItem>> contactPairs = contacts.values();    
    DataItem[] children = new DataItem[contactPairs.size()];
    int pos = 0;
    for (Pair<Long, DataItem> contactPair : contactPairs) {
      children[pos++] = contactPair.second;
    }
        
    DataItem result = new DataItem(followed.getType(), followed.getName(),
        followed.getUri(), children, followed.getMetadata());

    EventLogProxy.contactsPerAccount(getName(), children.length);
    mContacts.syncWithDataItems(
        token.getUsername(), currentTime, result);
    return result;
  }

  private DataItem getComments(
      Uri uri, String userId, String albumId, String photoId,
      AuthenticationToken token, long currentTime) throws Exception {
    // Like doSearch, this ignores CacheStrategy, but it does send the cached etag so the server
    // can answer not-modified.
    CachedValue<DataItem> cacheItem = dataItemCache.lookup(uri.toString());
    DataItem dataItem = checkFreshnessOfDataItem(cacheItem, currentTime);
    if (dataItem == null) {
      dataItem = handleCache(uri.toString(),
          api.getComments(userId, albumId, photoId, token, 
              getEtag(cacheItem)), cacheItem);
    }
    return dataItem;
  }

  private DataItem getAllAlbums(
      Uri uri, String userId, AuthenticationToken token, long currentTime, 
      CacheStrategy cacheStrategy) throws Exception {
    // Take the photos_from_posts pararemeter out of the URI used for caching so that
    // all albums are only download once.
    String cacheKeyUri = UriHelper.removeParameters(
        uri, ImmutableSet.of(PHOTOS_FROM_POSTS_PARAMETER)).toString();
    
    // One cache entry serves both views. Example: data/u and data/u?photos_from_posts=true map to
    // the same key, and the grouping below is re-applied to the ungrouped cached list on every
    // call.
    Pair<DataItem, CachedValue<DataItem>> cacheResult =
        checkCache(cacheKeyUri, currentTime, cacheStrategy);
    DataItem dataItem = null;
    
    if (cacheResult.first != null) {
      dataItem = cacheResult.first;
    } else {
      CachedValue<DataItem> cacheItem = cacheResult.second;
      EtagedData<DataItem> result =
            api.getAllAlbums(userId, token, getEtag(cacheItem));
      // Contact info is written only when the reply carries data, and the event log below only
      // counts fetches, not cache hits.
      if (result.getData() != null) {
        // Contact info is only stored when the albums belong to someone other than
        // the account owner.
        if (token != null && !userId.equals(token.getUsername())) {
          mContacts.updateItem(new ItemKey(userId, token.getUsername()),
              parseContactInfo(result.getData(), currentTime));
        }
      }
      dataItem = handleCache(cacheKeyUri, result, cacheItem);
      EventLogProxy.albumsPerAccount(
          getName(), getDataItemSize(dataItem), isOwnContent(token, userId));
    }

    // The first element is the regular album list and the second is the post-albums parent; the
    // second is null when there are no post albums.
    Pair<DataItem, DataItem> result = groupPostAlbums(dataItem, token);
    
    if ("true".equals(uri.getQueryParameter(PHOTOS_FROM_POSTS_PARAMETER))) {
      dataItem = result.second;
    } else {
      dataItem = result.first;
      if (token != null && isOwnContent(token, userId)) {
        // We only add the photostream for own content and not for other contacts.
        dataItem = appendPhotostream(dataItem, token);
      }
    }
    return dataItem;
  }

  private DataItem getSingleAlbum(
      Uri uri, String userId, String albumId,
      AuthenticationToken token, long currentTime, CacheStrategy cacheStrategy) throws Exception {
    Pair<DataItem, CachedValue<DataItem>> cacheResult =
        checkCache(uri.toString(), currentTime, cacheStrategy);
    DataItem dataItem = null;
    if (cacheResult.first != null) {
      dataItem = cacheResult.first;
    } else {
      CachedValue<DataItem> cacheItem = cacheResult.second;

      dataItem = handleCache(uri.toString(), 
          api.getAlbum(userId, albumId, token, getEtag(cacheItem)), cacheItem);
      EventLogProxy.itemsInAlbum(
          getName(), getDataItemSize(dataItem), isOwnContent(token, userId));
    }
    return dataItem;
  }

  /**
   * Children whose "atype" metadata equals the post tag tested below are split off. If any exist,
   * a type-2 entry named by the post-albums string resource, with URI parent plus
   * photos_from_posts=true and metadata borrowed from the first post album, goes to index 0 of the
   * regular list. Example: [A, P1, P2] with P1 and P2 tagged gives ([entry, A], parent of [P1,
   * P2]).
   */
  private Pair<DataItem, DataItem> groupPostAlbums(DataItem dataItem, AuthenticationToken token) {
    List<DataItem> allAlbums = Lists.newArrayList();
    List<DataItem> postsAlbums = Lists.newArrayList();
    
    // With no children there is nothing to split, so the input is returned as is and no
    // post-albums item is made.
    if (dataItem.getChildren() == null) {
      return Pair.create(dataItem, (DataItem) null);
    }
    
    for (DataItem album : dataItem.getChildren()) {
      String albumType = album.getMetadata().get("atype");
      if ("Buzz".equals(albumType)) {
        postsAlbums.add(album);
      } else {
        allAlbums.add(album);
      }
    }

    DataItem albumsFromPosts = null;
    if (postsAlbums.size() > 0) {
      Uri allPhotos = dataItem.getUri().buildUpon().appendQueryParameter(
          PHOTOS_FROM_POSTS_PARAMETER, "true").build();
      
      String nameOfAllPostsAlbum = getString(R.string.picasa_photos_from_posts);
      allAlbums.add(0, new DataItem(2, nameOfAllPostsAlbum,
          allPhotos, null, postsAlbums.get(0).getMetadata()));

      albumsFromPosts = new DataItem(dataItem.getType(), nameOfAllPostsAlbum,
          allPhotos, postsAlbums.toArray(new DataItem[postsAlbums.size()]),
          postsAlbums.get(0).getMetadata());
    }
    
    DataItem allAlbumsDataItem = new DataItem(
        dataItem.getType(), dataItem.getName(), dataItem.getUri(),
        allAlbums.toArray(new DataItem[allAlbums.size()]), dataItem.getMetadata());
   return Pair.create(allAlbumsDataItem, albumsFromPosts);
  }

  /**
   * Routing by segment count. Example: data/u/a has three segments and goes to getSingleAlbum,
   * data/u has two and goes to getAllAlbums, and comments/u/a/p needs four. With no path, the
   * authority is used as the type. Search results skip the sorter, and a URI that matches no
   * branch throws IllegalArgumentException after the finally block logs the elapsed time.
   */
  private DataItem getDataItemIternal(DataItemRequest request, AuthenticationToken token,
      long currentTime) throws ServiceException, Exception {
    Uri uri = request.uri;
    List<String> path = uri.getPathSegments();
    String objectType;
    if (path.size() > 0) {
      objectType = path.get(0);
    } else {
      objectType = uri.getAuthority();
    }

    // Note that we do the exception handling in this method because the complexity
    // of the method signature of all the sub methods is too complex if they need
    // to handle the exceptions themselves. 
    long startTime = System.currentTimeMillis();
    try {
      if (objectType.equals("search")) {
        return doSearch(uri, token, currentTime);
        
      } else if (path.size() == 2 && objectType.equals("stream")) {
        DataItem dataItem =
            getPhotostream(uri, token, currentTime, request.cacheStrategy);
        return DataItemSorter.sort(dataItem, request.sortOrder);
        
      } else if (path.size() == 2 && objectType.equals("contacts")) {
        DataItem dataItem =
            getContacts(uri, token, currentTime, request.cacheStrategy);
        return DataItemSorter.sort(dataItem, request.sortOrder);
        
      } else if (path.size() == 4 && objectType.equals("comments")) {
        DataItem dataItem = getComments(uri, path.get(1),
            path.get(2), path.get(3),
            token, currentTime);
        return DataItemSorter.sort(dataItem, request.sortOrder);
        
      } else if (path.size() == 2 && objectType.equals("data")) {
        DataItem dataItem = getAllAlbums(uri, path.get(1),
            token, currentTime, request.cacheStrategy);
        return DataItemSorter.sort(dataItem, request.sortOrder);

      } else if (path.size() == 3 && objectType.equals("data")) {
        DataItem dataItem =
            getSingleAlbum(uri, path.get(1),
                path.get(2), token, currentTime,
                request.cacheStrategy);
        return DataItemSorter.sort(dataItem, request.sortOrder);
      }

    } catch (ServiceException e) {
      // A NOT_AVAILABLE error, including CACHE_ONLY misses from checkCache, becomes a type-1 label
      // item that carries the error message; any other ServiceException propagates to
      // executeWithToken.
      if (e.getErrorCode().getType() == ErrorType.NOT_AVAILABLE) {
        // Handle just like an empty album and return a dummy label item
        // (not inserted in the cache).
        return new DataItem(1, e.getErrorCode().getMessage(), uri, null, null);
      } else {
        throw e;
      }
    } finally {
      long endTime = System.currentTimeMillis();
      MyLog.d(TAG, "DataItemQuery:" + uri.toString() + " -> " + (endTime - startTime));
    }
    throw new IllegalArgumentException("Uri not supported: " + uri);
  }
  
  private Uri getPhotostreamSearchUri(Uri uri, AuthenticationToken token) {
    // The caller's URI gains scope=me and order=date. max_results keeps the caller's value or
    // defaults to 100, so a thumbnail lookup that passes max_results=1 fetches a single photo.
    Uri.Builder feedBuilder = uri.buildUpon()
        .appendQueryParameter("scope", "me")
        .appendQueryParameter("order", "date");
    
    String maxResults = uri.getQueryParameter("max_results");
    if (maxResults == null) {
      maxResults = "100";
    }
    feedBuilder.appendQueryParameter("max_results", maxResults);
    return feedBuilder.build();
  }
  
  private DataItem appendPhotostream(DataItem dataItem, AuthenticationToken token) {
    // The photostream entry is added only when the list has children; it is type 2, carries the
    // account and isps=1 in its metadata, and its URI is built with the username as both
    // arguments.
    if (dataItem.getChildren() != null) {
      HashMap<String, String> metadata = Maps.newHashMap();
      metadata.put("account", token.getUsername());
      metadata.put("isps", "1");
      DataItem photostream = new DataItem(2,
          getString(R.string.picasa_photostream),
          UriHelper.buildPhotostreamUri(getName(), token.getUsername(), token.getUsername()),
          null, metadata);
      dataItem = ServiceHelper.addChildren(dataItem, photostream);
    }
    return dataItem;
  }
  
  /**
   * Logic for how to update the cache depending on what is in it and what the new data is.
   * @param key The cache key.
   * @param newData The newly fetched data including the if there is any, it's etag.
   * @param cacheItem Whatever one found in the cache initially.
   * @return The data found in cache or in result depending on if there was any fresh data.
   */
  private DataItem handleCache(String key, EtagedData<DataItem> newData, CachedValue<DataItem> cacheItem) {
    // When the reply is not-modified, the cached entry is returned and only its update time is
    // refreshed, which restarts the 30-second no-check window; this path reads cacheItem.data and
    // needs a cached entry. Otherwise any old entry is removed and the new data is cached only if
    // it has an etag, so data without an etag is returned uncached and the next request is a full
    // fetch.
    DataItem toReturn;
    if (newData.isNotModified()) {
      toReturn = cacheItem.data;
      dataItemCache.updateTime(key);
    } else {
      if (cacheItem != null) {
        dataItemCache.remove(key);
      }
      if (newData.getEtag() != null) {
        dataItemCache.insert(key, newData.getData(), 
            TimeUnit.DAYS.toMillis(EXPIRATION_DAYS), newData.getEtag());
      }
      toReturn = newData.getData();
    }
    return toReturn;
  }

  /**
   * Execute the task within a authentication context, for a specific account.
   * @param <T> The type of the result of the task.
   * @param accountName The account to use, if null, no authentication will be done.
   * @param task The task to execute.
   * @return If the task finished successfully, it will return the result of the finished task.
   * @throws Exception If it wasn't able to finish successfully.
   */
  private <T> T executeWithToken(String accountName, AuthenticatedTask<T> task) throws Exception {
    // With a null account the task runs once with a null token. Exceptions other than
    // ServiceException leave the loop at once.
    T result = null;
    // There are at most RETRY_COUNT (3) attempts, each after the first RETRY_DELAY after the one
    // before. A `continue` for interrupted authentication or a first token failure uses up an
    // attempt, as does a refused token (NO_PRIVILEGES), which is thrown on the last attempt. If all
    // three attempts are used by a `continue`, null is returned.
    for (int i = 1; i <= RETRY_COUNT; i++) {
      // Checked before each attempt, so an interrupt during retries ends the loop with
      // InterruptedException instead of another sleep.
      if (Thread.currentThread().isInterrupted()) {
        throw new InterruptedException("Thread interrupted");
      }
      if (i > 1) {
        Thread.sleep(RETRY_DELAY);
      }
      Authentication auth = null;
      try {
        AuthenticationToken token = null;
        if (accountName != null) {
          auth = picasaAuthentication.getAuthentication(accountName);
          token = auth.getAuthToken();
        
          if (auth.getAccountStatus() == AccountStatus.AUTHENTICATION_INTERRUPTED) {
            // Another thread is authenticating and we'll retry authentication later.
            continue;
          }
          if (token == null) {
            // A null token on any later attempt is treated as final: the user is notified, the
            // account is removed from preferences and ACCOUNT_PROBLEM is thrown.
            if (i != 1) {
              MyLog.d(TAG, "Authentication failed");
              ServiceHelper.broadcastProblem(this,
                  getString(R.string.picasa_am_authentication_error, accountName), null);
              new PicasaPreferences(this).removeAccount(accountName);
              throw new ServiceException(ErrorType.ACCOUNT_PROBLEM, "Authentication failed");
            } else {
              // First authentication failure; try once more before giving up.
              continue;
            }
          }
        }

        result = task.execute(token);
        break;
      } catch (ServiceException se) {
        // Traced case by case, the only ServiceException that is retried is NO_PRIVILEGES with an
        // authentication in hand: the token is invalidated and the loop goes on, unless this was
        // the third attempt. Every other ServiceException, including NOT_AVAILABLE, is rethrown at
        // once.
        if (se.getErrorCode().getType() != ErrorType.NOT_AVAILABLE ||
            i < 2) {
          if (se.getErrorCode().getType() == ErrorType.NO_PRIVILEGES && auth != null) {
            picasaAuthentication.invalidateAuthentication(auth);
            if (i >= RETRY_COUNT) {
              throw se;
            }
          } else {
            throw se;
          }
        } else {
          throw se;
        }
      }
    }
    return result;
  }
  
  private <T> T executeWithToken(Uri uri, AuthenticatedTask<T> task) throws Exception {
    // The account comes from the URI; when UriHelper yields null, the task runs without
    // authentication.
    String userId = UriHelper.getAccount(uri);
    return executeWithToken(userId, task);
  }

  @Override public DataItem getDataItem(final DataItemRequest request) throws Exception {
    AuthenticatedTask<DataItem> taskToExecute = new AuthenticatedTask<DataItem>() { 
      public DataItem execute(AuthenticationToken authToken) throws Exception {
        // The timestamp is taken inside the task, so each retry judges cache freshness against its
        // own current time.
        return getDataItemIternal(request, authToken, System.currentTimeMillis());
      }
    };
    // The logged time covers token retrieval, retries and sleeps as well as the request itself.
    long t0 = System.currentTimeMillis();
    DataItem result = executeWithToken(request.uri, taskToExecute);
    long t1 = System.currentTimeMillis();
    MyLog.d(TAG, "***[TIME]*** GetItem time: " 
        + (t1 - t0) + " request: " + request.uri 
        + " cache: " + request.cacheStrategy);
    return result;
  }

  @Override public Object getPhoto(final DataItem dataItem,
      final int desiredWidth, final int desiredHeight) throws Exception {
    AuthenticatedTask<byte[]> taskToExecute = new AuthenticatedTask<byte[]>() {
        public byte[] execute(AuthenticationToken authToken) throws Exception {
          // Photo bytes bypass both caches and are requested without an etag, at the URL the API
          // picks for the desired size.
          String photoUrl = api.getPhotoUrl(dataItem, desiredWidth, desiredHeight);
          MyLog.d(TAG, "Fetching photo from " + photoUrl);
          
          EtagedData<InputStream> stream = api.executeQuery(photoUrl, authToken, null);
          return ServiceHelper.readAllFromStream(stream.getData());
        }
      };

    return executeWithToken(dataItem.getUri(), taskToExecute);
  }
  
  private ItemInfo parseContactInfo(DataItem data, long currentTime) {
    // An item with no children still yields an ItemInfo that has no URL and a photo time of 0, so
    // a refresh time is recorded and the contact is not fetched again until that info goes stale.
    if (data.getChildren() != null && data.getChildren().length > 0) {
      // The most recently updated photo is used as the contact avatar.
      DataItem sortedData = DataItemSorter.sort(data, SortOrder.UPDATE_DATE_DESCENDING);
      String photoUrl = api.getPhotoUrl(
          sortedData.getChildren()[0], 300, 300);
      // Long.parseLong throws when the newest child lacks a numeric "updated" value.
      long photoTime = Long.parseLong(sortedData.getChildren()[0].getMetadata().get("updated")); 
      return new ItemInfo(photoUrl, photoTime, currentTime);
    } else {
      return new ItemInfo(null, 0, currentTime);
    }
  }

  public ItemInfo getContactInfo(final Uri uri, final long currentTime) throws Exception {
    AuthenticatedTask<ItemInfo> contactTask = new AuthenticatedTask<ItemInfo>() {
      public ItemInfo execute(AuthenticationToken authToken) throws Exception {
        // The request keeps the DataItemRequest defaults for cache strategy and sort order and
        // goes straight to the internal router, so the URI must match one of its routes.
        DataItemRequest request = new DataItemRequest();
        request.uri =uri;
        return parseContactInfo(getDataItemIternal(
            request, authToken, currentTime), currentTime);
      }
    };
    return executeWithToken(uri, contactTask);
  }
  
  private String getContactThumbnailUrl(DataItem dataItem, long currentTime) throws Exception {
    Uri dataItemUri = dataItem.getUri();
    // The contact is keyed by the last path segment together with the account in the URI.
    String userId = dataItemUri.getLastPathSegment();
    String account = UriHelper.getAccount(dataItemUri);
    
    ItemKey key = new ItemKey(userId, account);

    ItemInfo info = mContacts.getInfo(key);
    // Example: refreshTime T is refetched at T + 2 days + 1 ms but reused at exactly T + 2 days. A
    // refetched non-null result is written back so later calls reuse it.
    if (info == null || info.refreshTime + ACCEPTABLE_CONTACT_THUMBNAIL_AGE < currentTime) {
      info = getContactInfo(dataItem.getUri(), currentTime);
      if (info != null) {
        mContacts.updateItem(key, info);
      }
    }
    return info != null ? info.thumbnailUrl : null;
  }
  
  private String getPhotostreamThumbnailUrl(final DataItem dataItem,
      final int desiredWidth, final int desiredHeight, final long currentTime) throws Exception {
    AuthenticatedTask<String> photostreamThumbnail = new AuthenticatedTask<String>() {
      public String execute(AuthenticationToken authToken) throws Exception {
        DataItemRequest request = new DataItemRequest();
        // Appending max_results=1 makes the stream route fetch a single photo and also gives it a
        // cache key separate from the full stream.
        Uri uri = dataItem.getUri().buildUpon().appendQueryParameter(
            "max_results", "1").build();
        request.uri =uri;
        DataItem resultDataItem = getDataItemIternal(
            request, authToken, currentTime);
        // A stream with no children yields null, and getThumbnailUrl then falls back to the item's
        // own photo URL.
        return (resultDataItem.getChildren() != null
            && resultDataItem.getChildren().length > 0) ? 
            api.getPhotoUrl(resultDataItem.getChildren()[0],
                desiredWidth, desiredHeight) : null;
      }
    };
    return executeWithToken(dataItem.getUri(), photostreamThumbnail);   
  }
  
  String getThumbnailUrl(DataItem dataItem, int desiredWidth, int desiredHeight)
    throws Exception {
    // Use optimal thumbnail instead of item thumbnail.
    String thumbnailUrl = null;
    // Type-5 items use the stored contact avatar, and items whose first path segment is "stream"
    // use their newest photo; when either lookup gives null, the item's own photo URL is used.
    if (dataItem.getType() == 5) {
      String contactThumbnailUrl = getContactThumbnailUrl(dataItem, System.currentTimeMillis());
      if (contactThumbnailUrl != null) {
        thumbnailUrl = api.getPhotoUrl(contactThumbnailUrl, desiredWidth, desiredHeight);
      }
    } else if (dataItem.getUri().getPathSegments().get(0).equals("stream")) {
      thumbnailUrl = getPhotostreamThumbnailUrl(
          dataItem, desiredWidth, desiredHeight, System.currentTimeMillis());
    }
    if (thumbnailUrl == null) {
      thumbnailUrl = api.getPhotoUrl(dataItem, desiredWidth, desiredHeight);
    }
    return thumbnailUrl;
  }

  @Override public Object getThumbnail(final DataItem dataItem,
      final int desiredWidth, final int desiredHeight) throws Exception {
    String thumbnailUrl = getThumbnailUrl(dataItem, desiredWidth, desiredHeight);
    if (thumbnailUrl == null) {
      throw new ServiceException(ErrorType.NOT_AVAILABLE, "No thumbnail");
    }
    
    MyLog.d(TAG, "Fetching thumbnail from " + thumbnailUrl);

    final String url = thumbnailUrl;
    // The key is the URL path only, so URLs that differ just in their query string share one
    // entry.
    final String cacheKey = Uri.parse(url).getPath();

    CachedValue<byte[]> cacheItem = thumbnailsCache.lookup(cacheKey);
    // Any cached bytes are returned whatever their age, with no token or network call.
    if (cacheItem != null) {
      return cacheItem.data;
    }

    AuthenticatedTask<byte[]> photoTask =
      new AuthenticatedTask<byte[]>() {
        public byte[] execute(AuthenticationToken token) throws Exception {
          EtagedData<InputStream> stream =
              api.executeQuery(url, token, null);

          byte[] result = ServiceHelper.readAllFromStream(stream.getData());
          // Uri.getPath can return null; in that case the bytes are returned but not cached.
          if (cacheKey != null) {
            thumbnailsCache.insert(cacheKey, result,
                TimeUnit.DAYS.toMillis(EXPIRATION_DAYS), stream.getEtag());
          }
          return result;
        }
      };
    return executeWithToken(dataItem.getUri(), photoTask);
  }
  
  private static boolean isOwnContent(AuthenticationToken token, String userId) {
    // A null token never counts as own content, so unauthenticated requests get no photostream
    // entry.
    return (token != null && userId.equals(token.getUsername()));
  }

  private static int getDataItemSize(DataItem dataItem) {
    DataItem[] children = dataItem.getChildren();
    // A null child array counts as 0 for the event log.
    return (children == null) ? 0 : children.length;
  }
}
