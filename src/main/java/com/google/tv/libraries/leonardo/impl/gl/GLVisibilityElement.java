package com.google.tv.libraries.leonardo.impl.gl;

/**
 * Draws its children only while {@link #visibility} is VISIBLE.
 */
public class GLVisibilityElement extends GLElementWithChildren {

  public enum Visibility {
    VISIBLE,
    HIDDEN
  }

  public Visibility visibility = Visibility.VISIBLE;

  public GLVisibilityElement(GLLeonardoContext context) {
    super(context);
  }

  @Override
  void draw() {
    if (visibility == Visibility.VISIBLE) {
      drawChildren();
    }
  }
}
