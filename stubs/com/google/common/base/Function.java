/*
 * Stand-in for Guava's Function (Guava is the maker's library).
 */
package com.google.common.base;

public interface Function<F, T> {
  T apply(F input);
}
