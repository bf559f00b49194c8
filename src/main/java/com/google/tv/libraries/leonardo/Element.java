package com.google.tv.libraries.leonardo;

import com.google.tv.libraries.leonardo.impl.gl.GLElement;
import com.google.tv.libraries.leonardo.impl.gl.GLObject;

/**
 * Elements in a Leonardo scenegraph.
 *
 * You would not normally construct Elements yourself. Instead, use classes that
 * extend Element.
 *
 * @see ContainerElement
 */
public class Element extends LeonardoObject {
  /** The parent of this {@code Element}. */
  Element parent;

  /** The next sibling of this {@code Element}. */
  Element nextSibling;

  /** The previous sibling of this {@code Element}. */
  Element previousSibling;

  /**
   * Constructs an element with the Leonardo context {@code leonardoContext}.
   *
   * @param leonardoContext The {@link LeonardoContext} this element is
   * associated with.
   */
  Element(LeonardoContext leonardoContext) {
    // Package-private constructor, so only classes in this package can subclass Element directly.
    super(leonardoContext);
  }

  @Override
  final void objectSync() {
    // Sibling links are copied as GL counterparts so the GL tree keeps the same order; a null
    // sibling stays null.
    GLElement glElement = glElement();
    glElement.nextSibling = glElementOrNull(nextSibling);
    glElement.previousSibling = glElementOrNull(previousSibling);
    // Runs after the sibling links are set, so the subclass hook sees them in place.
    glElementSync();
  }

  /** Does nothing by default. */
  void glElementSync() {}

  /**
   * Creates and returns a corresponding GLElement. Element subclasses
   * override this to create their own GLElement type. Called from
   * {@link #createGLObject()}.
   */
  GLElement createGLElement() {
    return new GLElement(context.glContext());
  }

  @Override
  final GLObject createGLObject() {
    // Final so every element's GL object is made by createGLElement.
    return createGLElement();
  }

  final GLElement glElement() {
    // The cast holds because createGLObject always returns the result of createGLElement.
    return (GLElement) glObject();
  }

  static GLElement glElementOrNull(Element element) {
    return element == null ? null : element.glElement();
  }
}
