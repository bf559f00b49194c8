package com.google.tv.libraries.leonardo.impl.gl;

/**
 * An element that draws its children in order.
 */
public class GLContainerElement extends GLElementWithChildren {

  public GLContainerElement(GLLeonardoContext context) {
    super(context);
  }
}
