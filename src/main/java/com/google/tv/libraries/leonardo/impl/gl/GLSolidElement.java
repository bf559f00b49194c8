package com.google.tv.libraries.leonardo.impl.gl;

/**
 * Fills its frame with {@link #color}, times the current color.
 */
public class GLSolidElement extends GLElement {

  public final GLColor color = new GLColor(1, 1, 1, 1);

  public GLSolidElement(GLLeonardoContext context) {
    super(context);
  }

  @Override
  void draw() {
    context.imageStack.push();
    context.colorStack.push();
    context.image = null;
    context.color.multiply(color);
    context.drawCurrent();
    context.colorStack.pop();
    context.imageStack.pop();
  }
}
