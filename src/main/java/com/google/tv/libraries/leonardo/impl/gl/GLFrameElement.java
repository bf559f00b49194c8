/*
 * Places its children in a rect given relative to the top left of the enclosing frame. It pushes
 * the context frame before changing it and pops it once the children have drawn.
 */
package com.google.tv.libraries.leonardo.impl.gl;

import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Draws its child in {@link #frame}, whose coordinates are relative to the top left of the current
 * frame.
 */
public class GLFrameElement extends GLFilterElement {

  public final Rect frame = new Rect();
  public boolean areFloatsEnabled;
  public GLAnimation frameLeftAnimation;
  public GLAnimation frameTopAnimation;
  public GLAnimation frameRightAnimation;
  public GLAnimation frameBottomAnimation;

  public GLFrameElement(GLLeonardoContext context) {
    super(context);
  }

  @Override
  void draw() {
    context.frameStack.push();
    RectF f = context.frame;
    float x = f.left;
    float y = f.top;
    // Right and bottom are offsets from the old top left, not sizes. For example, a frame (10, 20,
    // 60, 80) inside one at (100, 50) becomes (110, 70, 160, 130).
    f.set(x + animated(frameLeftAnimation, frame.left, areFloatsEnabled),
        y + animated(frameTopAnimation, frame.top, areFloatsEnabled),
        x + animated(frameRightAnimation, frame.right, areFloatsEnabled),
        y + animated(frameBottomAnimation, frame.bottom, areFloatsEnabled));
    drawChildren();
    context.frameStack.pop();
  }
}
