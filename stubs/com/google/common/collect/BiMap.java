/*
 * Stand-in for Guava's BiMap (Guava is the maker's library): a map whose values are unique too,
 * with its inverse view.
 */
package com.google.common.collect;

import java.util.Map;

public interface BiMap<K, V> extends Map<K, V> {
  BiMap<V, K> inverse();
}
