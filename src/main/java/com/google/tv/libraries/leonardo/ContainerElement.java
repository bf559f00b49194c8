/*
 * Deprecated element with inherited child handling; it only supplies a GLContainerElement as its
 * GL counterpart.
 */
package com.google.tv.libraries.leonardo;

import com.google.tv.libraries.leonardo.impl.gl.GLContainerElement;
import com.google.tv.libraries.leonardo.impl.gl.GLElementWithChildren;

@Deprecated
public class ContainerElement extends ElementWithChildren<Element> {
  public ContainerElement(LeonardoContext context) {
    super(context);
  }

  @Override
  final GLElementWithChildren createGLElementWithChildren() {
    return new GLContainerElement(context.glContext());
  }
}
