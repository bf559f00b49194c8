/*
 * Holds the root's background color and two rendering flags behind property objects. On sync it
 * writes them into the owning Leonardo's GLLeonardo and that GLLeonardo's context, not into its
 * own GL element.
 */
package com.google.tv.libraries.leonardo;

import com.google.tv.libraries.leonardo.impl.gl.GLElementWithChildren;
import com.google.tv.libraries.leonardo.impl.gl.GLLeonardo;

/**
 * Top level {@link Element} of a {@link Leonardo} tree. Holds the background
 * color and rendering options that are synced to the {@link GLLeonardo}.
 */
class RootElement extends ElementWithChildren<Element> {
  private static final IntegerProperty<RootElement> backgroundColorProperty =
      new IntegerProperty<RootElement>() {
        @Override
        protected void saveValue(RootElement object, int value) {
          object.backgroundColor = value;
        }
      };

  /**
   * Supplies loadValue as well so skipsOffscreenElements() can read the flag back through the
   * property.
   */
  private static final BooleanProperty<RootElement> skipsOffscreenElementsProperty =
      new BooleanProperty<RootElement>() {
        @Override
        protected void saveValue(RootElement object, boolean skipsOffscreenElements) {
          object.skipsOffscreenElements = skipsOffscreenElements;
        }

        @Override
        protected boolean loadValue(RootElement object) {
          return object.skipsOffscreenElements;
        }
      };

  private static final BooleanProperty<RootElement> isDrawLogEnabledProperty =
      new BooleanProperty<RootElement>() {
        @Override
        protected void saveValue(RootElement object, boolean isDrawLogEnabled) {
          object.isDrawLogEnabled = isDrawLogEnabled;
        }

        @Override
        protected boolean loadValue(RootElement object) {
          return object.isDrawLogEnabled;
        }
      };

  /**
   * Owner whose GLLeonardo receives this element's settings at sync; set once in the constructor,
   * which also takes the element's context from it.
   */
  private final Leonardo leonardo;

  // Opaque black.
  int backgroundColor = 0xFF000000;
  boolean skipsOffscreenElements;
  boolean isDrawLogEnabled;

  RootElement(Leonardo leonardo) {
    super(leonardo.context());
    this.leonardo = leonardo;
  }

  public final void setBackgroundColor(int backgroundColor) {
    backgroundColorProperty.setValue(this, backgroundColor);
  }

  public final void setSkipsOffscreenElements(boolean skipsOffscreenElements) {
    skipsOffscreenElementsProperty.setValue(this, skipsOffscreenElements);
  }

  public final boolean skipsOffscreenElements() {
    return skipsOffscreenElementsProperty.value(this);
  }

  /**
   * Enables the per-frame draw log of the GL context.
   */
  public final void setDrawLogEnabled(boolean isDrawLogEnabled) {
    isDrawLogEnabledProperty.setValue(this, isDrawLogEnabled);
  }

  public final boolean isDrawLogEnabled() {
    return isDrawLogEnabledProperty.value(this);
  }

  @Override
  final void glElementWithChildrenSync() {
    // The background color goes through setFrom as a packed int, the default being opaque black.
    // The draw-log flag is stored on the GLLeonardo's context rather than on the GLLeonardo
    // itself.
    GLLeonardo glLeonardo = leonardo.glLeonardo();
    glLeonardo.backgroundColor.setFrom(backgroundColor);
    glLeonardo.skipsOffscreenElements = skipsOffscreenElements;
    leonardo.glLeonardo().context.isDrawLogEnabled = this.isDrawLogEnabled;
  }

  @Override
  final GLElementWithChildren createGLElementWithChildren() {
    // A plain GLElementWithChildren is built because the root's own settings are pushed to
    // GLLeonardo in glElementWithChildrenSync.
    return new GLElementWithChildren(context.glContext());
  }
}
