/*
 * Shifts the context frame for its children by an offset, which may be animated, and restores the
 * frame through the frame stack afterwards.
 */
package com.google.tv.libraries.leonardo.impl.gl;

import android.graphics.PointF;

/**
 * Draws its child with the current frame moved by {@link #offset}.
 */
public class GLOffsetElement extends GLFilterElement {

  public final PointF offset = new PointF();
  public GLAnimation offsetXAnimation;
  public GLAnimation offsetYAnimation;
  public boolean areFloatsEnabled;

  public GLOffsetElement(GLLeonardoContext context) {
    super(context);
  }

  @Override
  void draw() {
    context.frameStack.push();
    // Animated offsets are rounded to whole pixels unless areFloatsEnabled is set; the static
    // offset is used as it stands.
    context.frame.offset(animated(offsetXAnimation, offset.x, areFloatsEnabled),
        animated(offsetYAnimation, offset.y, areFloatsEnabled));
    drawChildren();
    context.frameStack.pop();
  }
}
