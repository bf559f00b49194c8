package com.google.tv.libraries.leonardo;

import com.google.common.base.Preconditions;
import com.google.tv.libraries.leonardo.impl.gl.GLAnimation;
import com.google.tv.libraries.leonardo.impl.gl.GLTransition;

/**
 * An animation that moves toward each new target value over a configurable
 * duration using a timing curve. Changes are passed to the GL transition
 * during sync, and {@link #onFinish()} is called in the post-sync phase once
 * the GL transition reports completion for the current attachment.
 */
public class Transition extends Animation {

  /**
   * Called when the transition has finished. Does nothing by default.
   */
  protected void onFinish() {}

  /**
   * The timing function to use for a transition.
   */
  public enum Timing {

    LINEAR(GLTransition.Timing.LINEAR),
    EASE_IN_OUT(GLTransition.Timing.EASE_IN_OUT),
    EASE_IN(GLTransition.Timing.EASE_IN),
    EASE_OUT(GLTransition.Timing.EASE_OUT),

    QUADRATIC_EASE_IN_OUT(GLTransition.Timing.QUADRATIC_EASE_IN_OUT),
    QUADRATIC_EASE_IN(GLTransition.Timing.QUADRATIC_EASE_IN),
    QUADRATIC_EASE_OUT(GLTransition.Timing.QUADRATIC_EASE_OUT),
    CUBIC_EASE_IN_OUT(GLTransition.Timing.CUBIC_EASE_IN_OUT),

    CUBIC_EASE_IN(GLTransition.Timing.CUBIC_EASE_IN),
    CUBIC_EASE_OUT(GLTransition.Timing.CUBIC_EASE_OUT),
    QUARTIC_EASE_IN_OUT(GLTransition.Timing.QUARTIC_EASE_IN_OUT),
    QUARTIC_EASE_IN(GLTransition.Timing.QUARTIC_EASE_IN),

    QUARTIC_EASE_OUT(GLTransition.Timing.QUARTIC_EASE_OUT),
    QUINTIC_EASE_IN_OUT(GLTransition.Timing.QUINTIC_EASE_IN_OUT),
    QUINTIC_EASE_IN(GLTransition.Timing.QUINTIC_EASE_IN),
    QUINTIC_EASE_OUT(GLTransition.Timing.QUINTIC_EASE_OUT),

    SINUSOIDAL_EASE_IN_OUT(GLTransition.Timing.SINUSOIDAL_EASE_IN_OUT),
    SINUSOIDAL_EASE_IN(GLTransition.Timing.SINUSOIDAL_EASE_IN),
    SINUSOIDAL_EASE_OUT(GLTransition.Timing.SINUSOIDAL_EASE_OUT);

    private final GLTransition.Timing glTiming;

    private Timing(GLTransition.Timing glTiming) {
      this.glTiming = glTiming;
    }
  }

  private float duration = 0.3f;

  private Timing timing = Timing.EASE_OUT;

  /**
   * Sets the duration of the transition. Must not be negative.
   */
  public final void setDuration(float duration) {
    // Zero is allowed; negative durations throw IllegalArgumentException.
    Preconditions.checkArgument(duration >= 0f);
    this.duration = duration;
  }

  public final float duration() {
    return duration;
  }

  public final void setTiming(Timing timing) {
    // Null timing throws, since animationSync reads its glTiming without a check.
    Preconditions.checkNotNull(timing);
    this.timing = timing;
  }

  public final Timing timing() {
    return timing;
  }

  /**
   * A counter that is incremented each time the animation is attached.
   * The purpose of this counter is to determine when an {@link #onFinish}
   * is stale.
   */
  private int attachCounter;

  private boolean attachTrigger;

  private float attachValue;

  private boolean detachTrigger;

  /**
   * The value of {@link #attachCounter} at the time the GL transition was
   * last attached.
   */
  private int glAttachCounter;

  private boolean glOnFinishTrigger;

  private boolean onFinishTrigger;

  private float updateValue;

  private Timing updateTiming;

  private float updateDuration;

  private boolean updateTrigger;

  @Override
  final void animationDidAttach(float value) {
    // The value and trigger wait for the next sync; the counter changes now so that a finish
    // report from an earlier attachment no longer matches.
    attachValue = value;
    attachTrigger = true;
    attachCounter++;
    setNeedsSync();
  }

  @Override
  final void animationDidUpdate(float value) {
    // A new target supersedes any pending finish of the previous target.
    onFinishTrigger = false;
    updateValue = value;
    // Duration and timing are captured now, so later setter calls only affect the next update.
    updateDuration = duration;
    updateTiming = timing;
    updateTrigger = true;
    setNeedsSync();
  }

  @Override
  final void animationWillDetach() {
    onFinishTrigger = false;
    // Detaching before a pending attach was synced cancels that attach instead of queueing a GL
    // detach.
    if (!attachTrigger) {
      detachTrigger = true;
    }
    attachTrigger = false;
    updateTrigger = false;
    setNeedsSync();
  }

  @Override
  final void animationSync() {
    GLTransition glTransition = glTransition();
    // Reattached after a detach with both pending: the old GL attachment must be detached before
    // the new attach, else the attach would be undone by the detach at the end.
    if (detachTrigger && attachTrigger) {
      detachTrigger = false;
      glTransition.willDetach();
    }
    if (attachTrigger) {
      attachTrigger = false;
      glTransition.didAttach(attachValue);
      glAttachCounter = attachCounter;
    }
    // Updates are applied after any attach so the GL transition starts from attachValue.
    if (updateTrigger) {
      updateTrigger = false;
      glTransition.duration = updateDuration;
      glTransition.timing = updateTiming.glTiming;
      glTransition.didUpdate(updateValue);
    }
    // A plain detach runs last, after any update of this sync.
    if (detachTrigger) {
      detachTrigger = false;
      glTransition.willDetach();
    }
  }

  @Override
  final void animationSyncBack() {
    if (glOnFinishTrigger) {
      glOnFinishTrigger = false;
      // Ignore finishes from a stale attachment (counter mismatch) or after detach, and don't
      // queue onFinish twice.
      if (isAttached() && glAttachCounter == attachCounter && !onFinishTrigger) {
        onFinishTrigger = true;
        setNeedsPostSync();
      }
    }
  }

  @Override
  final void animationPostSync() {
    // onFinish runs in post-sync, outside the sync phases, so it may change animations safely.
    if (onFinishTrigger) {
      onFinishTrigger = false;
      onFinish();
    }
  }

  @Override
  final GLAnimation createGLAnimation() {
    GLTransition glTransition = new GLTransition(context.glContext()) {
      @Override
      protected void onAnimatedValueChange() {
        Transition.this.setNeedsSyncBack();
      }

      @Override
      protected void onFinish() {
        // Coalesces repeated GL finish reports into one sync-back.
        if (!Transition.this.glOnFinishTrigger) {
          Transition.this.glOnFinishTrigger = true;
          Transition.this.setNeedsSyncBack();
        }
      }
    };
    return glTransition;
  }

  private GLTransition glTransition() {
    return (GLTransition) glAnimation();
  }

  public Transition(LeonardoContext context) {
    super(context);
  }
}
