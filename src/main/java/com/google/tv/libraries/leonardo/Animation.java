package com.google.tv.libraries.leonardo;

import com.google.common.base.Preconditions;
import com.google.tv.libraries.leonardo.impl.gl.GLAnimation;
import com.google.tv.libraries.leonardo.impl.gl.GLObject;

/**
 * Base class for all Leonardo animation objects. An animation is attached to
 * an animated property of a Leonardo object and is synchronized to its
 * {@link GLAnimation} counterpart on the renderer side.
 *
 * <p>All subclasses of Animation must override {@link #createGLAnimation()}.
 */
public abstract class Animation extends LeonardoObject {
  /** Is this Animation currently attached to an {@link AnimatedProperty}? */
  private boolean isAttached;

  /**
   * Package-private constructor for Animation.
   *
   * @param context The Leonardo context with which this animation is
   * associated.
   */
  Animation(LeonardoContext context) {
    super(context);
  }

  final boolean isAttached() {
    return isAttached;
  }

  final void didAttach(float value) {
    // Attaching an animation that is already attached throws IllegalStateException, so one
    // instance cannot drive two properties at once.
    Preconditions.checkState(!isAttached);
    isAttached = true;
    animationDidAttach(value);
  }

  final void didUpdate(float value) {
    // Updates are reported only while the animation is attached.
    Preconditions.checkState(isAttached);
    animationDidUpdate(value);
  }

  final void willDetach() {
    Preconditions.checkState(isAttached);
    // The subclass hook runs while the animation still reads as attached; the flag is cleared only
    // afterwards.
    animationWillDetach();
    isAttached = false;
  }

  /**
   * Subclasses that want to respond to the animation being
   * attached to a property should override this method.
   * It does nothing by default.
   *
   * @param value The current value of the property that this animation is
   * now attached to.
   */
  void animationDidAttach(float value) {}

  /**
   * Subclasses that want to respond to the value of the attached property
   * being updated externally should override this method.
   * It does nothing by default.
   *
   * @param value The current value of the property that this animation is
   * attached to.
   *
   * @see #animationDidAttach(float)
   */
  void animationDidUpdate(float value) {}

  /**
   * Subclasses that want to respond to the animation being
   * detached from a property should override this method.
   * It does nothing by default.
   */
  void animationWillDetach() {}

  /**
   * Subclasses should override this method instead of
   * {@link #objectSync()}. It does nothing by default.
   */
  void animationSync() {}

  /**
   * Subclasses should override this method instead of
   * {@link #objectSyncBack}. It does nothing by default.
   */
  void animationSyncBack() {}

  /**
   * Subclasses should override this method instead of
   * {@link #objectPostSync()}. It does nothing by default.
   */
  void animationPostSync() {}

  /**
   * These sync hooks are final so subclasses go through the animation hooks and cannot skip this
   * class's dispatch.
   */
  @Override
  final void objectSync() { animationSync(); }

  @Override
  final void objectSyncBack() { animationSyncBack(); }

  @Override
  final void objectPostSync() { animationPostSync(); }

  @Override
  final GLObject createGLObject() {
    // Each animation's GL counterpart comes from its subclass's createGLAnimation.
    return createGLAnimation();
  }

  /**
   * Creates an instance of the {@link GLObject} counterpart of this
   * animation. All subclasses must override this method.
   *
   * @return The new GLAnimation object.
   */
  abstract GLAnimation createGLAnimation();

  /**
   * Returns the GLAnimation counterpart of this animation.
   * See {@link LeonardoObject#glObject} for details.
   */
  final GLAnimation glAnimation() {
    // The cast holds because createGLObject always returns the result of createGLAnimation.
    return (GLAnimation) glObject();
  }

  /**
   * Returns the GLAnimation counterpart of this animation, or null if
   * the {@code animation} is null.
   * This is a utility method for use in {@link #objectSync()} methods.
   */
  static GLAnimation glAnimationOrNull(Animation animation) {
    return animation == null ? null : animation.glAnimation();
  }
}
