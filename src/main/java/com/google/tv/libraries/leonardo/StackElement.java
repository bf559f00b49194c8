/*
 * Groups child elements in a stack whose GL counterpart is a GLStackElement. Children are added
 * and removed through the ElementWithChildren methods.
 */
package com.google.tv.libraries.leonardo;

import com.google.tv.libraries.leonardo.impl.gl.GLElementWithChildren;
import com.google.tv.libraries.leonardo.impl.gl.GLStackElement;

/**
 * An element that manages a stack of child elements.
 */
public class StackElement extends ElementWithChildren<Element> {

  public StackElement(LeonardoContext context) {
    super(context);
  }

  public StackElement(Element child1, Element child2) {
    // Takes its context from child1; each addChildLast appends, so child1 comes before child2.
    this(child1.context);
    addChildLast(child1);
    addChildLast(child2);
  }

  @Override
  final GLElementWithChildren createGLElementWithChildren() {
    return new GLStackElement(context.glContext());
  }

  @Deprecated
  public final void addLast(Element child) {
    super.addChildLast(child);
  }

  @Deprecated
  public final void removeAll() {
    super.removeAllChildren();
  }
}
