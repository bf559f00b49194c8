/*
 * Stand-in for Guava's HashBiMap (Guava is the maker's library): two hash maps kept in step.
 * Null keys and values are allowed, so inverse().get(null) finds the key put with a null value.
 */
package com.google.common.collect;

import com.google.common.base.Preconditions;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class HashBiMap<K, V> extends AbstractMap<K, V> implements BiMap<K, V> {
  private final Map<K, V> forward;
  private final Map<V, K> backward;
  private final HashBiMap<V, K> inverse;

  private HashBiMap(Map<K, V> forward, Map<V, K> backward, HashBiMap<V, K> inverse) {
    this.forward = forward;
    this.backward = backward;
    this.inverse = inverse != null ? inverse : new HashBiMap<V, K>(backward, forward, this);
  }

  public static <K, V> HashBiMap<K, V> create() {
    return new HashBiMap<K, V>(new HashMap<K, V>(), new HashMap<V, K>(), null);
  }

  @Override
  public V put(K key, V value) {
    boolean hadKey = forward.containsKey(key);
    V old = forward.get(key);
    if (hadKey && (old == null ? value == null : old.equals(value))) {
      return value;
    }
    Preconditions.checkArgument(!backward.containsKey(value), "value already present: %s", value);
    if (hadKey) {
      backward.remove(old);
    }
    forward.put(key, value);
    backward.put(value, key);
    return old;
  }

  @Override
  public V get(Object key) {
    return forward.get(key);
  }

  @Override
  public BiMap<V, K> inverse() {
    return inverse;
  }

  @Override
  public Set<Map.Entry<K, V>> entrySet() {
    return new java.util.AbstractSet<Map.Entry<K, V>>() {
      @Override
      public Iterator<Map.Entry<K, V>> iterator() {
        final Iterator<Map.Entry<K, V>> entries = forward.entrySet().iterator();
        return new Iterator<Map.Entry<K, V>>() {
          private Map.Entry<K, V> last;

          @Override
          public boolean hasNext() {
            return entries.hasNext();
          }

          @Override
          public Map.Entry<K, V> next() {
            last = entries.next();
            // Entries are immutable copies in this stub, so setValue throws
            // UnsupportedOperationException, while Guava's HashBiMap entries accept setValue.
            return new SimpleImmutableEntry<K, V>(last);
          }

          @Override
          public void remove() {
            entries.remove();
            backward.remove(last.getValue());
          }
        };
      }

      @Override
      public int size() {
        return forward.size();
      }
    };
  }
}
