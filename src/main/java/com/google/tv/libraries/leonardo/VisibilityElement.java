package com.google.tv.libraries.leonardo;

import com.google.common.base.Preconditions;
import com.google.tv.libraries.leonardo.impl.gl.GLElementWithChildren;
import com.google.tv.libraries.leonardo.impl.gl.GLVisibilityElement;

/**
 * The VisibilityElement has a single
 * {@link com.google.tv.libraries.leonardo.Element} child whose visibility is
 * controlled by the visibility property.
 */
public class VisibilityElement extends ElementWithChildren<Element> {

  /** Constants for values of the VisibilityElement's visiblity property. */
  public enum Visibility {
    VISIBLE(GLVisibilityElement.Visibility.VISIBLE),
    HIDDEN(GLVisibilityElement.Visibility.HIDDEN);

    private GLVisibilityElement.Visibility glVisibility;

    Visibility(GLVisibilityElement.Visibility glVisibility) {
      this.glVisibility = glVisibility;
    }
  }

  /** Description for property {@link #visibility}. **/
  private static final Property<VisibilityElement, Visibility> visibilityProperty =
      new Property<VisibilityElement, Visibility>() {
        // Only stores the value; setValue handles the sync bookkeeping.
        @Override protected void saveValue(VisibilityElement context, Visibility value) {
          context.visibility = value;
        }
        @Override protected Visibility loadValue(VisibilityElement context) {
          return context.visibility;
        }
      };

  /**
   * The visibility mode of this element, Visibility.VISIBLE by default.
   */
  Visibility visibility = Visibility.VISIBLE;

  public VisibilityElement(LeonardoContext context) {
    super(context);
  }

  /**
   * Wraps child as the single child, in the child's context.
   */
  public VisibilityElement(Element child) {
    this(child.context);
    setChild(child);
  }

  /**
   * Sets the visibility property of the VisibilityElement node.
   *
   * @param visibility A value for the visibility property. Must be non-null.
   */
  public final void setVisibility(Visibility visibility) {
    // Null is rejected because sync dereferences visibility.glVisibility.
    Preconditions.checkNotNull(visibility);
    visibilityProperty.setValue(this, visibility);
  }

  @Override
  final void glElementWithChildrenSync() {
    GLVisibilityElement glVisibilityElement = glVisibilityElement();
    // The GL element reads the mapped GL visibility value, not this enum.
    glVisibilityElement.visibility = visibility.glVisibility;
  }

  @Override
  final GLElementWithChildren createGLElementWithChildren() {
    return new GLVisibilityElement(context.glContext());
  }

  final GLVisibilityElement glVisibilityElement() {
    return (GLVisibilityElement) glElement();
  }
}
