/*
 * Keeps a float and an optional Animation on a LeonardoObject through four storage hooks that
 * subclasses supply. Setters check the owning thread, notify the attached animation, and call
 * setNeedsSync so the next sync copies the value and glAnimation's result to the GL side.
 */
package com.google.tv.libraries.leonardo;

import com.google.tv.libraries.leonardo.impl.gl.GLAnimation;

/**
 * Stores a float value along with a reference to an animation. See
 * {@link BooleanProperty} for documentation on how these classes work.
 */
abstract class AnimatedProperty<O extends LeonardoObject> {
  public final void setValue(O object, float value) {
    object.checkThread();
    // Equal values return early with no animation update or sync; NaN never equals itself, so
    // setting NaN always proceeds.
    if (value != loadValue(object)) {
      saveValue(object, value);
      Animation animation = loadAnimation(object);
      if (animation != null) {
        animation.didUpdate(value);
      }
      object.setNeedsSync();
    }
  }

  public final float value(O object) {
    object.checkThread();
    return loadValue(object);
  }

  public final void setAnimation(O object, Animation animation) {
    object.checkThread();
    object.checkSameContextIfNotNull(animation);
    Animation oldAnimation = loadAnimation(object);
    // The old animation detaches before the new one attaches; attaching one already attached
    // elsewhere fails Animation's checkState.
    if (animation != oldAnimation) {
      if (oldAnimation != null) {
        oldAnimation.willDetach();
      }
      saveAnimation(object, animation);
      if (animation != null) {
        animation.didAttach(loadValue(object));
      }
      object.setNeedsSync();
    }
  }

  public final Animation animation(O object) {
    object.checkThread();
    return loadAnimation(object);
  }

  final GLAnimation glAnimation(O object) {
    return Animation.glAnimationOrNull(loadAnimation(object));
  }

  protected abstract float loadValue(O object);
  protected abstract void saveValue(O object, float newValue);
  protected abstract Animation loadAnimation(O object);
  protected abstract void saveAnimation(O object, Animation newValue);
}
