/*
 * Offers one static factory that returns a new, empty WeakHashMap.
 */
package com.google.tv.libraries.leonardo.impl.util;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Factory methods for maps.
 */
public class LeonardoMaps {

  public static <K, V> Map<K, V> newWeakHashMap() {
    return new WeakHashMap<K, V>();
  }

}
