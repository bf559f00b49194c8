package com.google.tv.libraries.leonardo.impl.gl;

import android.graphics.RectF;

/**
 * Clips its child to the box from ({@link #left}, {@link #top}) to ({@link #right},
 * {@link #bottom}), relative to the top left of the current frame.
 */
public class GLScissorElement extends GLFilterElement {

  public int left;
  public int top;
  public int right;
  public int bottom;
  public GLAnimation leftAnimation;
  public GLAnimation topAnimation;
  public GLAnimation rightAnimation;
  public GLAnimation bottomAnimation;

  public GLScissorElement(GLLeonardoContext context) {
    super(context);
  }

  @Override
  void draw() {
    RectF f = context.frame;
    context.clipStack.push();
    context.intersectClip(f.left + animated(leftAnimation, left, false),
        f.top + animated(topAnimation, top, false),
        f.left + animated(rightAnimation, right, false),
        f.top + animated(bottomAnimation, bottom, false));
    drawChildren();
    context.clipStack.pop();
    context.applyClip();
  }
}
