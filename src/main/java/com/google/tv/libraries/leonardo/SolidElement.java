/*
 * Keeps a single fill colour on the element side and copies it to a GL solid element during sync.
 * The colour starts with all bits set. setColor writes it only through colorProperty, whose
 * saveValue stores the field. createGLElement builds the GL counterpart, and glElementSync later
 * reads the field into it.
 */
package com.google.tv.libraries.leonardo;

import com.google.tv.libraries.leonardo.impl.gl.GLElement;
import com.google.tv.libraries.leonardo.impl.gl.GLSolidElement;

/**
 * An element that fills its entire bounds with a specified (monochrome)
 * color.
 */
public class SolidElement extends Element {

  /**
   * Description for property {@link #color}.
   */
  private static final IntegerProperty<SolidElement> colorProperty = new IntegerProperty<SolidElement>() {
    @Override
    protected void saveValue(SolidElement context, int value) {
      // Only the property writes the field, so every change goes through IntegerProperty.
      context.color = value;
    }
  };

  /**
   * This element's color.
   */
  int color = 0xFFFFFFFF;

  public SolidElement(LeonardoContext context) {
    super(context);
  }

  @Deprecated
  public final void setColor(int color) {
    // Goes through the property rather than assigning the field directly.
    colorProperty.setValue(this, color);
  }

  @Override
  final void glElementSync() {
    GLSolidElement glSolidElement = glSolidElement();
    // Copies the colour read at sync time, so the GL side sees only the latest value.
    glSolidElement.color.setFrom(color);
  }

  @Override
  final GLElement createGLElement() {
    return new GLSolidElement(context.glContext());
  }

  private GLSolidElement glSolidElement() {
    // The cast relies on glElement() returning the object that createGLElement made.
    return (GLSolidElement) glElement();
  }
}
