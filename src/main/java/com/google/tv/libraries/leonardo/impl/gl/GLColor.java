package com.google.tv.libraries.leonardo.impl.gl;

/**
 * A color with red, green, blue and alpha components from 0 to 1, not premultiplied.
 */
public final class GLColor {

  public float red;
  public float green;
  public float blue;
  public float alpha;

  public GLColor(float red, float green, float blue, float alpha) {
    this.red = red;
    this.green = green;
    this.blue = blue;
    this.alpha = alpha;
  }

  /**
   * Sets this color from a packed ARGB color, e.g. 0xFF000000 for opaque black.
   */
  public void setFrom(int color) {
    alpha = ((color >>> 24) & 0xff) / 255f;
    red = ((color >> 16) & 0xff) / 255f;
    green = ((color >> 8) & 0xff) / 255f;
    blue = (color & 0xff) / 255f;
  }

  void set(GLColor color) {
    red = color.red;
    green = color.green;
    blue = color.blue;
    alpha = color.alpha;
  }

  /** Multiplies each component by the same component of {@code color}. */
  void multiply(GLColor color) {
    red *= color.red;
    green *= color.green;
    blue *= color.blue;
    alpha *= color.alpha;
  }
}
