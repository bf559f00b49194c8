/*
 * Insets the context frame by a padding whose sides may each be animated, plus the nine-patch
 * padding of an image. It then draws the children in the smaller frame and restores the frame.
 */
package com.google.tv.libraries.leonardo.impl.gl;

import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Draws its child in the current frame inset by {@link #padding}, plus the nine-patch padding of
 * {@link #paddingImage} if it has one.
 */
public class GLPaddingElement extends GLFilterElement {

  public final Rect padding = new Rect();
  public boolean areFloatsEnabled;
  public GLImage paddingImage;
  public GLAnimation paddingLeftAnimation;
  public GLAnimation paddingTopAnimation;
  public GLAnimation paddingRightAnimation;
  public GLAnimation paddingBottomAnimation;

  public GLPaddingElement(GLLeonardoContext context) {
    super(context);
  }

  @Override
  void draw() {
    float left = animated(paddingLeftAnimation, padding.left, areFloatsEnabled);
    float top = animated(paddingTopAnimation, padding.top, areFloatsEnabled);
    float right = animated(paddingRightAnimation, padding.right, areFloatsEnabled);
    float bottom = animated(paddingBottomAnimation, padding.bottom, areFloatsEnabled);
    // The image padding is added to the element's own, so both apply. Without nine-patch data,
    // only the element's padding counts.
    if (paddingImage != null && paddingImage.ninePatchData != null) {
      Rect imagePadding = paddingImage.ninePatchData.paddingRect;
      left += imagePadding.left;
      top += imagePadding.top;
      right += imagePadding.right;
      bottom += imagePadding.bottom;
    }
    context.frameStack.push();
    RectF f = context.frame;
    // Right and bottom are subtracted. For example, padding (5, 5, 10, 10) on frame (0, 0, 100,
    // 50) gives (5, 5, 90, 40).
    f.set(f.left + left, f.top + top, f.right - right, f.bottom - bottom);
    drawChildren();
    context.frameStack.pop();
  }
}
