/*
 * Stand-in for Guava's Closeables (Guava is the maker's library): closeQuietly only.
 */
package com.google.common.io;

import java.io.Closeable;
import java.io.IOException;

public final class Closeables {
  private Closeables() {}

  public static void closeQuietly(Closeable closeable) {
    if (closeable == null) {
      return;
    }
    try {
      closeable.close();
    } catch (IOException e) {
      // Quietly: the caller has nothing to do about it.
    }
  }
}
