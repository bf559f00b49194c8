/*
 * Holds one cache entry in final fields: the data together with its id, last update time, absolute
 * expiration time and etag. Both cache levels build a fresh instance whenever a timestamp changes
 * rather than altering an existing one.
 */
package com.google.tv.mediabrowser.service.newcache;

/**
 * A cached value.
 *
 * @param <K> data type for the value
 */
public class CachedValue<K> {
  /**
   * Unique id for cached value
   */
  public final String uuid;

  /**
   * Cached value
   */
  public final K data;

  /**
   * Timestamp of last value update
   */
  public final long updateTime;

  /**
   * Expiration time in milliseconds since epoch
   */
  public final long expirationTime;

  /**
   * Etag (meta data) associated with this value.
   */
  public final String etag;

  /**
   * Constructs a model
   *
   * @param uuid unique id for cached value
   * @param data cached value
   * @param updateTime timestamp of last update
   * @param expirationTime expiration time in milliseconds since epoch
   * @param etag etag (meta data) associated with this value
   */
  public CachedValue(String uuid, K data, long updateTime, long expirationTime, String etag) {
    // Values are stored exactly as given, with no checks. The caches always pass expirationTime as
    // an absolute time, for example an update time of 1000 plus a time to live of 500 gives 1500.
    this.uuid = uuid;
    this.data = data;
    this.updateTime = updateTime;
    this.expirationTime = expirationTime;
    this.etag = etag;
  }
}
