package com.google.tv.libraries.leonardo.impl.gl;

/**
 * An element that draws its children on top of each other, first to last, all in its frame.
 */
public class GLStackElement extends GLElementWithChildren {

  public GLStackElement(GLLeonardoContext context) {
    super(context);
  }
}
