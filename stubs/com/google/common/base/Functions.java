/*
 * Stand-in for Guava's Functions (Guava is the maker's library): identity() only.
 */
package com.google.common.base;

public final class Functions {
  private Functions() {}

  public static <E> Function<E, E> identity() {
    return new Function<E, E>() {
      @Override
      public E apply(E input) {
        return input;
      }
    };
  }
}
