package com.google.tv.libraries.leonardo;

import com.google.tv.libraries.leonardo.impl.gl.GLAlphaElement;
import com.google.tv.libraries.leonardo.impl.gl.GLFilterElement;

/**
 * An element that applies opacity to a single child.
 * @see ColorElement
 */
public class AlphaElement extends FilterElement<Element> {
  /**
   * One shared accessor pairs the alpha field with its animation, so the change checks and sync
   * flagging in AnimatedProperty apply to every instance.
   */
  private static final AnimatedProperty<AlphaElement> animatedAlpha =
      new AnimatedProperty<AlphaElement>() {
        @Override
        protected void saveValue(AlphaElement object, float value) {
          object.alpha = value;
        }

        @Override
        protected void saveAnimation(AlphaElement object, Animation animation) {
          object.alphaAnimation = animation;
        }

        @Override
        protected float loadValue(AlphaElement object) {
          return object.alpha;
        }

        @Override
        protected Animation loadAnimation(AlphaElement object) {
          return object.alphaAnimation;
        }
      };

  /**
   * Starts fully opaque, and setValue skips a write equal to the stored value, so setAlpha(1) on a
   * new element does not mark it for sync.
   */
  float alpha = 1;
  Animation alphaAnimation;

  /**
   * Construct an empty alpha element. Be sure to specify a child with setChild()
   * before adding the new element to a scene.
   *
   * @param context The Leonardo context for this object.
   */
  public AlphaElement(LeonardoContext context) {
    super(context);
  }

  /**
   * Constructs an alpha element with the given child.
   *
   * @param child The child for the new alpha element.
   */
  public AlphaElement(Element child) {
    // Takes the child's context, so the child must not be null.
    this(child.context); // Delegate.
    setChild(child);
  }

  /**
   * Constructs an alpha element with the given child and alpha value.
   *
   * @param child The child for the new alpha element.
   * @param alpha The alpha value for the new alpha element.
   */
  public AlphaElement(Element child, float alpha) {
    this(child);
    // Runs after setChild, so the child is in place before the alpha value is stored.
    setAlpha(alpha);
  }

  /**
   * Sets the alpha (opacity) this element applies to its child. Default: 1,
   * which makes everything completely opaque.
   *
   * @param alpha The new alpha value: 1 = opaque, 0 = transparent.
   */
  public final void setAlpha(float alpha) {
    // Any attached animation is told the new value.
    animatedAlpha.setValue(this, alpha);
  }

  /**
   * Returns this element's opacity (alpha) value.
   *
   * @return The current opacity value: 1 = opaque, 0 = transparent.
   */
  public final float alpha() {
    return animatedAlpha.value(this);
  }

  /**
   * Sets an animation on the {@linkplain #alpha() alpha} of this element.
   *
   * @param alphaAnimation the new animation, or null to remove the current
   *        animation.
   */
  public final void setAlphaAnimation(Animation alphaAnimation) {
    // Passing the animation already attached does nothing; a different one detaches the old
    // animation first.
    animatedAlpha.setAnimation(this, alphaAnimation);
  }

  @Override
  final void glFilterElementSync() {
    // The cast holds because createGLFilterElement always returns a GLAlphaElement.
    GLAlphaElement glAlpha = glAlphaElement();
    glAlpha.alpha = alpha;
    // Null when no animation is attached, which clears any animation on the GL side.
    glAlpha.alphaAnimation = animatedAlpha.glAnimation(this);
  }

  @Override
  final GLFilterElement createGLFilterElement() {
    return new GLAlphaElement(context.glContext());
  }

  private GLAlphaElement glAlphaElement() {
    return (GLAlphaElement) glElement();
  }
}
