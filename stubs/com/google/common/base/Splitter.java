/*
 * Stand-in for Guava's Splitter (Guava is the maker's library): on(separator), omitEmptyStrings()
 * and split(text).
 */
package com.google.common.base;

import java.util.ArrayList;
import java.util.List;

public final class Splitter {
  private final String separator;
  private final boolean omitEmptyStrings;

  private Splitter(String separator, boolean omitEmptyStrings) {
    this.separator = separator;
    this.omitEmptyStrings = omitEmptyStrings;
  }

  public static Splitter on(String separator) {
    Preconditions.checkArgument(separator.length() != 0, "The separator may not be the empty string.");
    return new Splitter(separator, false);
  }

  public Splitter omitEmptyStrings() {
    return new Splitter(separator, true);
  }

  /**
   * This stub splits eagerly into a modifiable list, unlike Guava, which splits lazily on
   * iteration and whose iterator can't remove.
   */
  public Iterable<String> split(CharSequence sequence) {
    String text = sequence.toString();
    List<String> parts = new ArrayList<String>();
    int start = 0;
    while (true) {
      int at = text.indexOf(separator, start);
      String part = at == -1 ? text.substring(start) : text.substring(start, at);
      if (!omitEmptyStrings || part.length() != 0) {
        parts.add(part);
      }
      if (at == -1) {
        return parts;
      }
      start = at + separator.length();
    }
  }
}
