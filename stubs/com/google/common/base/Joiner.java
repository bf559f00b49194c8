/*
 * Stand-in for Guava's Joiner (Guava is the maker's library): on(separator).join(...).
 */
package com.google.common.base;

import java.util.Arrays;
import java.util.Iterator;

public final class Joiner {
  private final String separator;

  private Joiner(String separator) {
    this.separator = separator;
  }

  public static Joiner on(String separator) {
    return new Joiner(Preconditions.checkNotNull(separator));
  }

  public String join(Iterable<?> parts) {
    StringBuilder builder = new StringBuilder();
    Iterator<?> iterator = parts.iterator();
    while (iterator.hasNext()) {
      builder.append(Preconditions.checkNotNull(iterator.next()));
      if (iterator.hasNext()) {
        builder.append(separator);
      }
    }
    return builder.toString();
  }

  public String join(Object first, Object second, Object... rest) {
    Object[] parts = new Object[rest.length + 2];
    parts[0] = first;
    parts[1] = second;
    System.arraycopy(rest, 0, parts, 2, rest.length);
    return join(Arrays.asList(parts));
  }
}
