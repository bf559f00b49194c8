package com.google.tv.libraries.leonardo.impl.gl;

/**
 * The GL side of an animation: it gives the value that the animated property of an element has
 * at the current frame.
 */
public abstract class GLAnimation extends GLObject {

  GLAnimation(GLLeonardoContext context) {
    super(context);
  }

  /** The current value of the animated property. */
  abstract float value();
}
