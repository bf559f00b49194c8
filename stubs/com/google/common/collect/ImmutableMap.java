/*
 * Stand-in for Guava's ImmutableMap (Guava is the maker's library): a builder over an
 * unmodifiable map that keeps the insertion order and refuses null and duplicate keys.
 */
package com.google.common.collect;

import com.google.common.base.Preconditions;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class ImmutableMap<K, V> extends AbstractMap<K, V> {
  private final Map<K, V> entries;

  private ImmutableMap(Map<K, V> entries) {
    this.entries = Collections.unmodifiableMap(entries);
  }

  public static <K, V> Builder<K, V> builder() {
    return new Builder<K, V>();
  }

  @Override
  public Set<Map.Entry<K, V>> entrySet() {
    return entries.entrySet();
  }

  @Override
  public V get(Object key) {
    return entries.get(key);
  }

  public static final class Builder<K, V> {
    private final Map<K, V> entries = new LinkedHashMap<K, V>();

    public Builder<K, V> put(K key, V value) {
      Preconditions.checkNotNull(key);
      Preconditions.checkNotNull(value);
      Preconditions.checkArgument(!entries.containsKey(key), "duplicate key: %s", key);
      entries.put(key, value);
      return this;
    }

    public ImmutableMap<K, V> build() {
      return new ImmutableMap<K, V>(new LinkedHashMap<K, V>(entries));
    }
  }
}
