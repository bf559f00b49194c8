/*
 * Float counterpart of Size, with the same value comparison. It can also be filled from an integer
 * Size.
 */
package com.google.tv.libraries.leonardo.common;

public final class SizeF {
  public float width;
  public float height;

  public void set(float width, float height) {
    this.width = width;
    this.height = height;
  }

  public void set(Size size) {
    // The int values widen to float.
    width = size.width;
    height = size.height;
  }

  public boolean isEqualTo(SizeF other) {
    // Uses float ==, so NaN never matches and 0.0f matches -0.0f.
    return width == other.width && height == other.height;
  }

  @Override public boolean equals(Object rhs) {
    return rhs instanceof SizeF && isEqualTo((SizeF) rhs);
  }

  @Override public String toString() {
    // For example, 1.5 by 2 prints as "SizeF(1.5, 2.0)".
    return new StringBuilder(SizeF.class.getSimpleName())
        .append('(').append(width)
        .append(", ").append(height)
        .append(')').toString();
  }
}
