package com.google.tv.libraries.leonardo.impl.gl;

/**
 * An element that draws its children in order, first to last, so later children are drawn in
 * front.
 */
public class GLElementWithChildren extends GLElement {

  public GLElement firstChild;
  public GLElement lastChild;

  public GLElementWithChildren(GLLeonardoContext context) {
    super(context);
  }

  @Override
  void draw() {
    drawChildren();
  }

  final void drawChildren() {
    for (GLElement child = firstChild; child != null; child = child.nextSibling) {
      child.draw();
    }
  }
}
