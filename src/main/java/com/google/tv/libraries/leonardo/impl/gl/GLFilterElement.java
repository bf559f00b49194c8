package com.google.tv.libraries.leonardo.impl.gl;

/**
 * Base of the elements that change the context's state for their child and restore it after.
 */
public abstract class GLFilterElement extends GLElementWithChildren {

  public GLFilterElement(GLLeonardoContext context) {
    super(context);
  }
}
