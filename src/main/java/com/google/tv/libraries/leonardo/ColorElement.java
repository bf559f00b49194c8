package com.google.tv.libraries.leonardo;

import com.google.tv.libraries.leonardo.impl.gl.GLColorElement;
import com.google.tv.libraries.leonardo.impl.gl.GLFilterElement;

/**
 * A filter {@link Element} that changes the color of a single child
 * element.
 *
 * @see AlphaElement
 * @see BrightnessElement
 * @see #setColor(int)
 */
public class ColorElement extends FilterElement<Element> {
  /**
   * Color is an int property with no animation; only the store is supplied here.
   */
  private static final IntegerProperty<ColorElement> colorProperty =
      new IntegerProperty<ColorElement>() {
        @Override
        protected void saveValue(ColorElement object, int value) {
          object.color = value;
        }
      };

  /**
   * All four bytes set, which is opaque white, matching the documented default.
   */
  int color = 0xffffffff;

  /**
   * Constructs an empty color element. Be sure to specify a child with
   * {@link #setChild(Element)} before adding this element
   * to a scene.
   *
   * @param context The Leonardo context with which this object is associated.
   */
  public ColorElement(LeonardoContext context) {
    super(context);
  }

  /**
   * Constructs a color element with the given child.
   *
   * @param child The child for the new color element.
   */
  public ColorElement(Element child) {
    this(child.context); // delegate
    setChild(child);
  }

  /**
   * Constructs a color element with the given child and color.
   *
   * @param child The child for the new color element.
   * @param color The color for the new color element.
   */
  public ColorElement(Element child, int color) {
    this(child);
    // Runs after setChild, so the child is in place before the color is stored.
    setColor(color);
  }

  /**
   * Sets this element's color. By default, the color is white.
   *
   * @param color The new color of this element.
   */
  public final void setColor(int color) {
    colorProperty.setValue(this, color);
  }

  @Override
  final void glFilterElementSync() {
    GLColorElement glColor = glColorElement();
    // The packed int is copied into the GL element's color object, not kept as a reference.
    glColor.color.setFrom(color);
  }

  @Override
  final GLFilterElement createGLFilterElement() {
    return new GLColorElement(context.glContext());
  }

  private GLColorElement glColorElement() {
    return (GLColorElement) glElement();
  }
}
