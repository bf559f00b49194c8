package com.google.tv.mediabrowser.data;

/**
 * List of available strategies for loading cached data.
 */
public enum CacheStrategy {
  /**
   * Only load data that is already in the local cache. No network connection is
   * needed to perform this request.
   */
  CACHE_ONLY,
  /**
   * Check if cached data is still fresh and, if yes, return it from the cache,
   * else load data with a network request.
   */
  QUERY_IF_NOT_FRESH,
  /** Query new data even if it is already in the local cache. */
  ALWAYS_QUERY
}
