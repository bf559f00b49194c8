/*
 * Stand-in for Guava's HashMultimap (Guava is the maker's library): a hash map from each key to
 * a hash set of its values.
 */
package com.google.common.collect;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class HashMultimap<K, V> implements SetMultimap<K, V> {
  private final Map<K, Collection<V>> map = new HashMap<K, Collection<V>>();

  private HashMultimap() {}

  public static <K, V> HashMultimap<K, V> create() {
    return new HashMultimap<K, V>();
  }

  @Override
  public Map<K, Collection<V>> asMap() {
    return Collections.unmodifiableMap(map);
  }

  @Override
  public Collection<V> get(K key) {
    Collection<V> values = map.get(key);
    return values == null ? Collections.<V>emptySet() : Collections.unmodifiableCollection(values);
  }

  @Override
  public Set<K> keySet() {
    return Collections.unmodifiableSet(map.keySet());
  }

  @Override
  public boolean put(K key, V value) {
    Collection<V> values = map.get(key);
    if (values == null) {
      values = new HashSet<V>();
      map.put(key, values);
    }
    return values.add(value);
  }
}
