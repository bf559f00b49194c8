/*
 * Stand-in for Guava's Lists (Guava is the maker's library): the factories the project calls.
 */
package com.google.common.collect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

/**
 * Factories returning new mutable ArrayList or LinkedList instances, optionally filled from
 * varargs or an iterable.
 */
public final class Lists {
  private Lists() {}

  public static <E> ArrayList<E> newArrayList() {
    return new ArrayList<E>();
  }

  @SafeVarargs
  public static <E> ArrayList<E> newArrayList(E... elements) {
    ArrayList<E> list = new ArrayList<E>(elements.length);
    Collections.addAll(list, elements);
    return list;
  }

  public static <E> ArrayList<E> newArrayList(Iterable<? extends E> elements) {
    ArrayList<E> list = new ArrayList<E>();
    for (E element : elements) {
      list.add(element);
    }
    return list;
  }

  public static <E> ArrayList<E> newArrayListWithExpectedSize(int estimatedSize) {
    return new ArrayList<E>(estimatedSize);
  }

  public static <E> LinkedList<E> newLinkedList() {
    return new LinkedList<E>();
  }
}
