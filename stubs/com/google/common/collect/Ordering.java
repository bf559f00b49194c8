/*
 * Stand-in for Guava's Ordering (Guava is the maker's library): natural() and reverse().
 */
package com.google.common.collect;

import java.util.Comparator;

/**
 * Comparators: natural calls compareTo, and reverse swaps the arguments.
 */
public abstract class Ordering<T> implements Comparator<T> {

  @SuppressWarnings("unchecked")
  public static <C extends Comparable> Ordering<C> natural() {
    return new Ordering<C>() {
      @Override
      public int compare(C left, C right) {
        return left.compareTo(right);
      }
    };
  }

  public <S extends T> Ordering<S> reverse() {
    final Ordering<T> forward = this;
    return new Ordering<S>() {
      @Override
      public int compare(S left, S right) {
        return forward.compare(right, left);
      }
    };
  }
}
