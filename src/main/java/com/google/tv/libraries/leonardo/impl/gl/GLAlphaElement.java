package com.google.tv.libraries.leonardo.impl.gl;

/**
 * Draws its child with the current alpha multiplied by {@link #alpha}.
 */
public class GLAlphaElement extends GLFilterElement {

  public float alpha = 1;
  public GLAnimation alphaAnimation;

  public GLAlphaElement(GLLeonardoContext context) {
    super(context);
  }

  @Override
  void draw() {
    context.colorStack.push();
    context.color.alpha *= animated(alphaAnimation, alpha, true);
    drawChildren();
    context.colorStack.pop();
  }
}
