package com.google.tv.libraries.leonardo;

import com.google.tv.libraries.leonardo.impl.gl.GLBrightnessElement;
import com.google.tv.libraries.leonardo.impl.gl.GLFilterElement;

/**
 * An element that applies brightness to a single child.
 * @see #setBrightness(float)
 */
public class BrightnessElement extends FilterElement<Element> {
  /**
   * One shared accessor pairs the brightness field with its animation, so change checks and sync
   * flagging come from AnimatedProperty.
   */
  private static final AnimatedProperty<BrightnessElement> animatedBrightness =
      new AnimatedProperty<BrightnessElement>() {
        @Override
        protected void saveValue(BrightnessElement object, float value) {
          object.brightness = value;
        }

        @Override
        protected void saveAnimation(BrightnessElement object, Animation animation) {
          object.brightnessAnimation = animation;
        }

        @Override
        protected float loadValue(BrightnessElement object) {
          return object.brightness;
        }

        @Override
        protected Animation loadAnimation(BrightnessElement object) {
          return object.brightnessAnimation;
        }
      };

  /**
   * Defaults to 1; setValue skips a write equal to the stored value, so setBrightness(1) on a new
   * element does not mark it for sync.
   */
  float brightness = 1;
  Animation brightnessAnimation;

  /**
   * Construct an empty brightness element. Be sure to specify a child with {@link #setChild
   * setChild()} before adding the new element to a scene.
   *
   * @param context The Leonardo context for this object.
   */
  public BrightnessElement(LeonardoContext context) {
    super(context);
  }

  /**
   * Constructs a brightness element with the given child.
   *
   * @param child The child for the new brightness element.
   */
  public BrightnessElement(Element child) {
    // Takes the child's context, so the child must not be null.
    this(child.context); // Delegate.
    setChild(child);
  }

  /**
   * Constructs a brightness element with the given child and brightness value.
   *
   * @param child The child for the new brightness element.
   * @param brightness The brightness value for the new brightness element.
   */
  public BrightnessElement(Element child, float brightness) {
    this(child);
    // Runs after setChild, so the child is in place before the brightness value is stored.
    setBrightness(brightness);
  }

  /**
   * Sets this element's brightness value. This value defaults to 1.
   *
   * @param brightness The new brightness value.
   */
  public final void setBrightness(float brightness) {
    animatedBrightness.setValue(this, brightness);
  }

  /**
   * Sets an animation on the brightness of this element.
   *
   * @param brightnessAnimation the new animation, or null to remove the current
   *  animation.
   */
  public final void setBrightnessAnimation(Animation brightnessAnimation) {
    // Passing the animation already attached does nothing; a different one detaches the old
    // animation first.
    animatedBrightness.setAnimation(this, brightnessAnimation);
  }

  @Override
  final void glFilterElementSync() {
    GLBrightnessElement glBrightness = glBrightnessElement();
    glBrightness.brightness = brightness;
    // Null when no animation is attached, which clears any animation on the GL side.
    glBrightness.brightnessAnimation = animatedBrightness.glAnimation(this);
  }

  @Override
  final GLFilterElement createGLFilterElement() {
    return new GLBrightnessElement(context.glContext());
  }

  private GLBrightnessElement glBrightnessElement() {
    // The cast holds because createGLFilterElement always returns a GLBrightnessElement.
    return (GLBrightnessElement) glElement();
  }
}
