package com.google.tv.libraries.leonardo.impl.gl;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Draws its child in a frame of the aspect ratio (width / height) {@link #aspectRatio}, or that of
 * {@link #aspectRatioImage}'s draw rect once it has one. A fill factor of 0 fits that frame inside
 * the current frame, 1 makes it fill the current frame, values between blend the two. The frame is
 * placed by {@link #alignment}: 0 aligns the left or top edges, 1 the right or bottom ones.
 */
public class GLAspectElement extends GLFilterElement {

  public float aspectRatio = 1;
  public float fillFactor;
  public final PointF alignment = new PointF(0.5f, 0.5f);
  public GLImage aspectRatioImage;
  public boolean areFloatsEnabled;
  public GLAnimation aspectRatioAnimation;
  public GLAnimation fillFactorAnimation;
  public GLAnimation alignmentXAnimation;
  public GLAnimation alignmentYAnimation;

  public GLAspectElement(GLLeonardoContext context) {
    super(context);
  }

  @Override
  void draw() {
    float ratio = animated(aspectRatioAnimation, aspectRatio, true);
    if (aspectRatioImage != null && !aspectRatioImage.drawRect.isEmpty()) {
      ratio = aspectRatioImage.drawRect.width() / (float) aspectRatioImage.drawRect.height();
    }
    float fill = animated(fillFactorAnimation, fillFactor, true);

    RectF f = context.frame;
    float fitWidth = Math.min(f.width(), f.height() * ratio);
    float fillWidth = Math.max(f.width(), f.height() * ratio);
    float width = fitWidth + (fillWidth - fitWidth) * fill;
    float height = width / ratio;
    float left = f.left + (f.width() - width) * animated(alignmentXAnimation, alignment.x, true);
    float top = f.top + (f.height() - height) * animated(alignmentYAnimation, alignment.y, true);
    if (!areFloatsEnabled) {
      left = Math.round(left);
      top = Math.round(top);
      width = Math.round(width);
      height = Math.round(height);
    }

    context.frameStack.push();
    f.set(left, top, left + width, top + height);
    drawChildren();
    context.frameStack.pop();
  }
}
