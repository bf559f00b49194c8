package com.google.tv.mediabrowser.service.newcache;

/**
 * L1 cache level.
 */
public interface L1Cache<K> {
  /**
   * Insert an item in to the cache.
   *
   * @param uuid unique id for item
   * @param data data to put into cache
   * @param expirationTime time to live in milliseconds, after which the cached value expires
   * @param etag meta data associated with the value
   */
  public void insert(String uuid, K data, long expirationTime, String etag);

  /**
   * Lookup cached value from cache and deserialize it if necessary.
   *
   * @param uuid item to look up
   * @return Cached value if successful, null otherwise.
   */
  public CachedValue<K> lookup(String uuid);

  /**
   * Clears all cache entries
   */
  public void clearAll();

  /**
   * Removes a single cache entry for UUID
   */
  public void remove(String uuid);

  /**
   * Updates timestamp of the requested entry.
   *
   * @param uuid entry id
   */
  public void updateTime(String uuid);

  /**
   * Shutdown
   */
  public void shutdown();
}
