package com.google.tv.libraries.leonardo.impl.gl;

/**
 * Draws the draw rect of {@link #image} stretched over its frame, as one quad.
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
    context.imageStack.push();
    context.image = image;
    context.drawCurrent();
    context.imageStack.pop();
  }
}
