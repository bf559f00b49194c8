/*
 * Three-way int comparison that returns -1, 0 or 1 without subtracting, so it cannot overflow.
 */
package com.google.tv.mediabrowser;

public final class Integers {
  public static int compare(int lhs, int rhs) {
    return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
  }
}
