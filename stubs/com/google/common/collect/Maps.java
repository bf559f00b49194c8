/*
 * Stand-in for Guava's Maps (Guava is the maker's library): the factories the project calls.
 */
package com.google.common.collect;

import java.util.HashMap;
import java.util.LinkedHashMap;

public final class Maps {
  private Maps() {}

  public static <K, V> HashMap<K, V> newHashMap() {
    return new HashMap<K, V>();
  }

  public static <K, V> LinkedHashMap<K, V> newLinkedHashMap() {
    return new LinkedHashMap<K, V>();
  }
}
