/*
 * Stand-in for Guava's Sets (Guava is the maker's library): the factories the project calls.
 */
package com.google.common.collect;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;

public final class Sets {
  private Sets() {}

  @SafeVarargs
  public static <E> HashSet<E> newHashSet(E... elements) {
    HashSet<E> set = new HashSet<E>();
    Collections.addAll(set, elements);
    return set;
  }

  public static <E> LinkedHashSet<E> newLinkedHashSet() {
    return new LinkedHashSet<E>();
  }
}
