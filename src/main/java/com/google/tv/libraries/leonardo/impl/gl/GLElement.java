package com.google.tv.libraries.leonardo.impl.gl;

/**
 * An element of the GL scene. Elements draw into the context's current frame; the children of an
 * element are linked through their sibling fields.
 */
public class GLElement extends GLObject {

  public GLElement nextSibling;
  public GLElement previousSibling;

  public GLElement(GLLeonardoContext context) {
    super(context);
  }

  /**
   * Draws this element with the context's current state. A plain element draws nothing.
   */
  void draw() {
  }

  /**
   * Returns the current value of {@code animation}, or {@code value} if none is attached. An
   * animated value is rounded to a whole number unless floats are enabled.
   */
  static float animated(GLAnimation animation, float value, boolean areFloatsEnabled) {
    if (animation == null) {
      return value;
    }
    return areFloatsEnabled ? animation.value() : Math.round(animation.value());
  }
}
