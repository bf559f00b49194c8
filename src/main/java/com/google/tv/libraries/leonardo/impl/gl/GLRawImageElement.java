package com.google.tv.libraries.leonardo.impl.gl;

/**
 * Draws the draw rect of {@link #image} at its own size from the top left of its frame, one image
 * pixel a view pixel, as one quad; its callers place it with offsets, not frames.
 */
public class GLRawImageElement extends GLElement {

  public GLImage image;

  public GLRawImageElement(GLLeonardoContext context) {
    super(context);
  }

  @Override
  void draw() {
    if (image == null) {
      return;
    }
    context.frameStack.push();
    context.frame.right = context.frame.left + image.drawRect.width();
    context.frame.bottom = context.frame.top + image.drawRect.height();
    context.imageStack.push();
    context.image = image;
    context.drawCurrent();
    context.imageStack.pop();
    context.frameStack.pop();
  }
}
