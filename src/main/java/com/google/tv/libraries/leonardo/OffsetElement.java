/*
 * Keeps an integer X and Y offset, an optional animation for each, and a float flag, all reached
 * through static property objects that read and write this element's fields. Setters and getters
 * go through those objects. glFilterElementSync later copies the fields onto the GLOffsetElement
 * built by createGLFilterElement.
 */
package com.google.tv.libraries.leonardo;

import com.google.tv.libraries.leonardo.impl.gl.GLFilterElement;
import com.google.tv.libraries.leonardo.impl.gl.GLOffsetElement;

/**
 * A {@link FilterElement} that draws its child with a 2D offset. The offsets
 * can be animated, and {@link #setFloatsEnabled} controls whether floating
 * point values are used.
 */
public class OffsetElement extends FilterElement<Element> {
  /**
   * The property works in float, but saveValue stores an int by truncating toward zero, so 2.7
   * becomes 2 and -2.7 becomes -2; loadValue widens the stored int back to float.
   */
  private static final AnimatedProperty<OffsetElement> offsetXProperty =
      new AnimatedProperty<OffsetElement>() {
        @Override
        protected float loadValue(OffsetElement object) {
          return object.offsetX;
        }

        @Override
        protected void saveValue(OffsetElement object, float value) {
          object.offsetX = (int) value;
        }

        @Override
        protected Animation loadAnimation(OffsetElement object) {
          return object.offsetXAnimation;
        }

        @Override
        protected void saveAnimation(OffsetElement object, Animation animation) {
          object.offsetXAnimation = animation;
        }
      };

  /**
   * Same float-to-int handling as the X property, applied to offsetY and its animation.
   */
  private static final AnimatedProperty<OffsetElement> offsetYProperty =
      new AnimatedProperty<OffsetElement>() {
        @Override
        protected float loadValue(OffsetElement object) {
          return object.offsetY;
        }

        @Override
        protected void saveValue(OffsetElement object, float value) {
          object.offsetY = (int) value;
        }

        @Override
        protected Animation loadAnimation(OffsetElement object) {
          return object.offsetYAnimation;
        }

        @Override
        protected void saveAnimation(OffsetElement object, Animation animation) {
          object.offsetYAnimation = animation;
        }
      };

  private static final BooleanProperty<OffsetElement> areFloatsEnabledProperty =
      new BooleanProperty<OffsetElement>() {
        @Override
        protected boolean loadValue(OffsetElement object) {
          return object.areFloatsEnabled;
        }

        @Override
        protected void saveValue(OffsetElement object, boolean value) {
          object.areFloatsEnabled = value;
        }
      };

  /**
   * Read directly by glFilterElementSync; a null animation field means no animation is held for
   * that axis.
   */
  private int offsetX;
  private Animation offsetXAnimation;

  private int offsetY;
  private Animation offsetYAnimation;
  private boolean areFloatsEnabled;

  public OffsetElement(LeonardoContext context) {
    super(context);
  }

  public OffsetElement(Element child) {
    this(child.context);
    setChild(child);
  }

  /**
   * Convenience constructor.
   */
  public OffsetElement(Element child, int xOffset, int yOffset) {
    // Takes the child's context through the one-argument constructor, attaches the child, then
    // sets both offsets.
    this(child);
    setOffsetXY(xOffset, yOffset);
  }

  /**
   * Convenience method that simply calls {@link #setOffsetX} and
   * {@link #setOffsetY}.
   */
  public final void setOffsetXY(int offsetX, int offsetY) {
    setOffsetX(offsetX);
    setOffsetY(offsetY);
  }

  public final void setOffsetX(int offsetX) {
    offsetXProperty.setValue(this, offsetX);
  }

  public final void setOffsetY(int offsetY) {
    offsetYProperty.setValue(this, offsetY);
  }

  /**
   * The property returns the stored int as a float, so the cast back is exact for any offset
   * within plus or minus 16777216, the range in which a float represents every integer.
   */
  public final int offsetX() {
    return (int) offsetXProperty.value(this);
  }

  public final int offsetY() {
    return (int) offsetYProperty.value(this);
  }

  public final void setOffsetXAnimation(Animation offsetXAnimation) {
    offsetXProperty.setAnimation(this, offsetXAnimation);
  }

  public final void setOffsetYAnimation(Animation offsetYAnimation) {
    offsetYProperty.setAnimation(this, offsetYAnimation);
  }

  public final Animation offsetXAnimation() {
    return offsetXProperty.animation(this);
  }

  public final Animation offsetYAnimation() {
    return offsetYProperty.animation(this);
  }

  /**
   * Sets whether floating point values are enabled for this element's GL
   * counterpart.
   */
  public final void setFloatsEnabled(boolean areFloatsEnabled) {
    areFloatsEnabledProperty.setValue(this, areFloatsEnabled);
  }

  public final boolean areFloatsEnabled() {
    return areFloatsEnabledProperty.value(this);
  }

  /**
   * Copies the current offsets, both animations and the flag onto the GL counterpart; each
   * animation passes through Animation.glAnimationOrNull rather than being assigned as is.
   */
  @Override
  final void glFilterElementSync() {
    GLOffsetElement glOffsetElement = glOffsetElement();
    glOffsetElement.offset.x = offsetX;
    glOffsetElement.offset.y = offsetY;
    glOffsetElement.offsetXAnimation = Animation.glAnimationOrNull(offsetXAnimation);
    glOffsetElement.offsetYAnimation = Animation.glAnimationOrNull(offsetYAnimation);
    glOffsetElement.areFloatsEnabled = areFloatsEnabled;
  }

  @Override
  final GLFilterElement createGLFilterElement() {
    return new GLOffsetElement(context.glContext());
  }

  /**
   * The cast relies on glElement returning the GLOffsetElement made by createGLFilterElement.
   */
  private GLOffsetElement glOffsetElement() {
    return (GLOffsetElement) glElement();
  }
}
