/*
 * Keeps four integer padding amounts, an optional animation for each side, a float flag and a
 * padding image, each behind a static property object that reads and writes the matching
 * package-private field. Public setters route through those objects. glFilterElementSync then
 * pushes every field onto the GLPaddingElement created by createGLFilterElement, taking each
 * side's animation from its property object.
 */
package com.google.tv.libraries.leonardo;

import com.google.tv.libraries.leonardo.impl.gl.GLFilterElement;
import com.google.tv.libraries.leonardo.impl.gl.GLPaddingElement;

/**
 * A {@link FilterElement} that insets its child by the padding amounts set with
 * {@link #setPaddingLeftTopRightBottom}. Each padding value can be animated.
 */
public class PaddingElement extends FilterElement<Element> {
  /**
   * Each side's property passes values as float but stores an int, truncating toward zero, so
   * setting 4.9 keeps 4 and -4.9 keeps -4; loadValue returns the int widened to float.
   */
  private static final AnimatedProperty<PaddingElement> animatedPaddingLeft
  = new AnimatedProperty<PaddingElement>() {
        @Override
        protected void saveValue(PaddingElement object, float value) {
          object.paddingLeft = (int) value;
        }

        @Override
        protected void saveAnimation(PaddingElement object, Animation animation) {
          object.paddingLeftAnimation = animation;
        }

        @Override
        protected float loadValue(PaddingElement object) {
          return object.paddingLeft;
        }

        @Override
        protected Animation loadAnimation(PaddingElement object) {
          return object.paddingLeftAnimation;
        }
      };

  /**
   * Same truncating float-to-int storage as the left side, for the top padding and its animation.
   */
  private static final AnimatedProperty<PaddingElement> animatedPaddingTop
      = new AnimatedProperty<PaddingElement>() {
        @Override
        protected void saveValue(PaddingElement object, float value) {
          object.paddingTop = (int) value;
        }

        @Override
        protected void saveAnimation(PaddingElement object, Animation animation) {
          object.paddingTopAnimation = animation;
        }

        @Override
        protected float loadValue(PaddingElement object) {
          return object.paddingTop;
        }

        @Override
        protected Animation loadAnimation(PaddingElement object) {
          return object.paddingTopAnimation;
        }
      };

  /**
   * Same truncating storage, for the right side.
   */
  private static final AnimatedProperty<PaddingElement> animatedPaddingRight
      = new AnimatedProperty<PaddingElement>() {
        @Override
        protected void saveValue(PaddingElement object, float value) {
          object.paddingRight = (int) value;
        }

        @Override
        protected void saveAnimation(PaddingElement object, Animation animation) {
          object.paddingRightAnimation = animation;
        }

        @Override
        protected float loadValue(PaddingElement object) {
          return object.paddingRight;
        }

        @Override
        protected Animation loadAnimation(PaddingElement object) {
          return object.paddingRightAnimation;
        }
      };

  /**
   * Same truncating storage, for the bottom side.
   */
  private static final AnimatedProperty<PaddingElement> animatedPaddingBottom
      = new AnimatedProperty<PaddingElement>() {
        @Override
        protected void saveValue(PaddingElement object, float value) {
          object.paddingBottom = (int) value;
        }

        @Override
        protected void saveAnimation(PaddingElement object, Animation animation) {
          object.paddingBottomAnimation = animation;
        }

        @Override
        protected float loadValue(PaddingElement object) {
          return object.paddingBottom;
        }

        @Override
        protected Animation loadAnimation(PaddingElement object) {
          return object.paddingBottomAnimation;
        }
      };

  private static final BooleanProperty<PaddingElement> areFloatsEnabledProperty =
      new BooleanProperty<PaddingElement>() {
        @Override
        protected void saveValue(PaddingElement object, boolean value) {
          object.areFloatsEnabled = value;
        }

        @Override
        protected boolean loadValue(PaddingElement object) {
          return object.areFloatsEnabled;
        }
      };

  /**
   * Wraps the paddingImage field; sync hands the image to the GL element through
   * Image.glImageOrNull.
   */
  private static final Property<PaddingElement, Image> paddingImageProperty =
      new Property<PaddingElement, Image>() {
        @Override
        protected void saveValue(PaddingElement object, Image value) {
          object.paddingImage = value;
        }

        @Override
        protected Image loadValue(PaddingElement object) {
          return object.paddingImage;
        }
      };

  /**
   * These fields are read directly by glFilterElementSync, not through the property objects.
   */
  Image paddingImage;

  int paddingLeft;
  Animation paddingLeftAnimation;

  int paddingTop;
  Animation paddingTopAnimation;

  int paddingRight;
  Animation paddingRightAnimation;

  int paddingBottom;
  Animation paddingBottomAnimation;

  boolean areFloatsEnabled;

  public PaddingElement(LeonardoContext context) {
    super(context);
  }

  public PaddingElement(Element child) {
    this(child.context);
    setChild(child);
  }

  /**
   * Applies the four sides in left, top, right, bottom order, each through its own property, so
   * every side is written even when its value is unchanged.
   */
  public final void setPaddingLeftTopRightBottom(
      int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
    setPaddingLeft(paddingLeft);
    setPaddingTop(paddingTop);
    setPaddingRight(paddingRight);
    setPaddingBottom(paddingBottom);
  }

  public final void setPaddingLeft(int paddingLeft) {
    animatedPaddingLeft.setValue(this, paddingLeft);
  }

  public final void setPaddingTop(int paddingTop) {
    animatedPaddingTop.setValue(this, paddingTop);
  }

  public final void setPaddingRight(int paddingRight) {
    animatedPaddingRight.setValue(this, paddingRight);
  }

  public final void setPaddingBottom(int paddingBottom) {
    animatedPaddingBottom.setValue(this, paddingBottom);
  }

  @Override
  final void glFilterElementSync() {
    GLPaddingElement glPaddingElement = glPaddingElement();
    // padding.set takes the sides in the same left, top, right, bottom order as the fields;
    // swapping arguments here would misplace the insets.
    glPaddingElement.padding.set(paddingLeft, paddingTop, paddingRight, paddingBottom);
    glPaddingElement.areFloatsEnabled = areFloatsEnabled;
    glPaddingElement.paddingImage = Image.glImageOrNull(paddingImage);
    // Unlike the values, the animations come from each property's glAnimation for this element
    // instead of from the animation fields directly.
    glPaddingElement.paddingLeftAnimation = animatedPaddingLeft.glAnimation(this);
    glPaddingElement.paddingTopAnimation = animatedPaddingTop.glAnimation(this);
    glPaddingElement.paddingRightAnimation = animatedPaddingRight.glAnimation(this);
    glPaddingElement.paddingBottomAnimation = animatedPaddingBottom.glAnimation(this);
  }

  /**
   * Builds the GL counterpart on this element's GL context.
   */
  @Override
  final GLFilterElement createGLFilterElement() {
    return new GLPaddingElement(context.glContext());
  }

  /**
   * The cast relies on glElement returning the GLPaddingElement made by createGLFilterElement.
   */
  private GLPaddingElement glPaddingElement() {
    return (GLPaddingElement) glElement();
  }
}
