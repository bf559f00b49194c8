/*
 * Mutable integer width and height pair that compares by value.
 */
package com.google.tv.libraries.leonardo.common;

public class Size {
  public int width;
  public int height;

  public void set(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public boolean isEqualTo(Size other) {
    // Throws NullPointerException when other is null.
    return width == other.width && height == other.height;
  }

  @Override public boolean equals(Object rhs) {
    // instanceof is false for null, so equals(null) returns false.
    return rhs instanceof Size && isEqualTo((Size) rhs);
  }

  @Override public String toString() {
    // For example, 3 by 4 prints as "Size(3, 4)".
    return new StringBuilder(Size.class.getSimpleName())
        .append('(').append(width)
        .append(", ").append(height)
        .append(')').toString();
  }
}
