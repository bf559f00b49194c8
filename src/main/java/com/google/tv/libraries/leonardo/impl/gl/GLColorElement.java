package com.google.tv.libraries.leonardo.impl.gl;

/**
 * Draws its child with the current color multiplied by {@link #color}.
 */
public class GLColorElement extends GLFilterElement {

  public final GLColor color = new GLColor(1, 1, 1, 1);

  public GLColorElement(GLLeonardoContext context) {
    super(context);
  }

  @Override
  void draw() {
    context.colorStack.push();
    context.color.multiply(color);
    drawChildren();
    context.colorStack.pop();
  }
}
