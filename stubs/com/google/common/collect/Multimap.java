package com.google.common.collect;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Stub.
 */
public interface Multimap<K, V> {

  /**
   * Returns a view of this multimap as a map from distinct keys to the
   * collections of that key's associated values.
   */
  Map<K, Collection<V>> asMap();

  /**
   * Returns the collection of values which correspond to the given key.
   */
  Collection<V> get(K key);

  /**
   * Returns the set of distinct keys in this multimap.
   */
  Set<K> keySet();

  /**
   * Stores a key-value pair in this multimap.
   *
   * @param key key to store in the multimap
   * @param value value to store in the multimap
   * @return {@code true} if the method increased the size of the multimap, or
   *     {@code false} if the multimap already contained the key-value pair and
   *     doesn't allow duplicates
   */
  boolean put(K key, V value);
}
