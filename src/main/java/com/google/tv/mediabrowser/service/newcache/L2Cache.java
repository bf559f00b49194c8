package com.google.tv.mediabrowser.service.newcache;

/**
 * L2 cache level. For data structures see L1 cache {@link L1Cache}.
 */
public interface L2Cache {
  /**
   * Inserts a byte array into the cache.
   *
   * @param uuid unique id for item
   * @param data data to put into cache
   * @param type type name of the cached item
   * @param updateTime time when item was last touched (updated)
   * @param expirationTime expiration time of the given data
   * @param etag meta data to associate with the data
   */
  public void insert(String uuid, byte[] data, String type, long updateTime, long expirationTime,
      String etag);

  /**
   * Creates a cached value by reading the data from cache.
   *
   * @param uuid id to lookup object in cache
   * @param now current time (milliseconds since epoch)
   * @return result of the cache lookup, null if object was not found
   */
  public CachedValue<byte[]> lookup(String uuid, long now);

  /**
   * Clears all cache entries
   */
  public void clearAll();

  /**
   * Shutdown cache
   */
  public void shutdown();

  /**
   * Removes whole cache entry
   *
   * @param uuid entry id
   */
  public void remove(String uuid);

  /**
   * Updates only date property of a cache entry.
   *
   * @param uuid id of entry to update
   * @param updateDate new add date
   */
  public void updateTime(String uuid, long updateDate);
}
