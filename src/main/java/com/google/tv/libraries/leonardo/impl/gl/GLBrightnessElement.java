package com.google.tv.libraries.leonardo.impl.gl;

/**
 * Draws its child with the red, green and blue of the current color multiplied by
 * {@link #brightness}: 0 is black, 1 leaves the child as it is.
 */
public class GLBrightnessElement extends GLFilterElement {

  public float brightness = 1;
  public GLAnimation brightnessAnimation;

  public GLBrightnessElement(GLLeonardoContext context) {
    super(context);
  }

  @Override
  void draw() {
    float brightness = animated(brightnessAnimation, this.brightness, true);
    context.colorStack.push();
    GLColor color = context.color;
    color.red *= brightness;
    color.green *= brightness;
    color.blue *= brightness;
    drawChildren();
    context.colorStack.pop();
  }
}
