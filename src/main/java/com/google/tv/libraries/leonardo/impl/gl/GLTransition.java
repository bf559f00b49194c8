package com.google.tv.libraries.leonardo.impl.gl;

/**
 * An animation that moves from its current value to each new value over {@link #duration}
 * seconds along the {@link #timing} curve. The context advances it frame by frame; each step
 * calls {@link #onAnimatedValueChange()} and the last one {@link #onFinish()}.
 */
public abstract class GLTransition extends GLAnimation {

  /**
   * Timing curves: each maps the elapsed fraction of the duration, 0 to 1, to the fraction of the
   * way from the start value to the end value.
   */
  public enum Timing {
    LINEAR('i', 1),
    EASE_IN_OUT('b', 0),
    EASE_IN('i', 0),
    EASE_OUT('o', 0),
    QUADRATIC_EASE_IN_OUT('b', 2),
    QUADRATIC_EASE_IN('i', 2),
    QUADRATIC_EASE_OUT('o', 2),
    CUBIC_EASE_IN_OUT('b', 3),
    CUBIC_EASE_IN('i', 3),
    CUBIC_EASE_OUT('o', 3),
    QUARTIC_EASE_IN_OUT('b', 4),
    QUARTIC_EASE_IN('i', 4),
    QUARTIC_EASE_OUT('o', 4),
    QUINTIC_EASE_IN_OUT('b', 5),
    QUINTIC_EASE_IN('i', 5),
    QUINTIC_EASE_OUT('o', 5),
    SINUSOIDAL_EASE_IN_OUT('b', -1),
    SINUSOIDAL_EASE_IN('i', -1),
    SINUSOIDAL_EASE_OUT('o', -1);

    /** 'i' eases in, 'o' eases out, 'b' eases both in and out. */
    private final char ends;

    /** The power of t for the polynomial curves, 0 for smoothstep, -1 for a quarter sine. */
    private final int power;

    private Timing(char ends, int power) {
      this.ends = ends;
      this.power = power;
    }

    final float apply(float t) {
      switch (ends) {
        case 'i':
          return easeIn(t);
        case 'o':
          return 1 - easeIn(1 - t);
        default:
          return t < 0.5f ? easeIn(2 * t) / 2 : 1 - easeIn(2 - 2 * t) / 2;
      }
    }

    private float easeIn(float t) {
      if (power > 0) {
        return (float) Math.pow(t, power);
      } else if (power == 0) {
        // The first half of smoothstep (3x^2 - 2x^3), stretched to the whole range.
        float x = t / 2;
        return 2 * x * x * (3 - 2 * x);
      } else {
        return 1 - (float) Math.cos(t * Math.PI / 2);
      }
    }
  }

  /** The duration of the next run, in seconds. */
  public float duration;

  /** The timing curve of the next run. */
  public Timing timing = Timing.LINEAR;

  private float value;
  private float startValue;
  private float endValue;
  private float elapsedTime;
  private boolean isRunning;

  /**
   * Set when a run starts; its first frame shows the start value, since the time that frame
   * reports went by before the run began.
   */
  private boolean isStarting;

  public GLTransition(GLLeonardoContext context) {
    super(context);
  }

  /** Called on each step of a run, after the value has changed. */
  protected abstract void onAnimatedValueChange();

  /** Called once at the end of a run that was not stopped. */
  protected abstract void onFinish();

  /**
   * Takes {@code value} as the current value; a run in progress is stopped without finishing.
   */
  public final void didAttach(float value) {
    stop();
    this.value = value;
  }

  /**
   * Starts a run from the current value to {@code value}.
   */
  public final void didUpdate(float value) {
    startValue = this.value;
    endValue = value;
    elapsedTime = 0;
    isStarting = true;
    if (!isRunning) {
      isRunning = true;
      context.startTransition(this);
    }
  }

  /**
   * Stops a run in progress without finishing it.
   */
  public final void willDetach() {
    stop();
  }

  @Override
  final float value() {
    return value;
  }

  /**
   * Advances the run by {@code timeDelta} seconds.
   *
   * @return whether the run goes on after this step
   */
  final boolean step(float timeDelta) {
    if (isStarting) {
      isStarting = false;
    } else {
      elapsedTime += timeDelta;
    }
    float t = elapsedTime < duration ? elapsedTime / duration : 1;
    value = startValue + (endValue - startValue) * timing.apply(t);
    onAnimatedValueChange();
    if (t == 1) {
      isRunning = false;
      onFinish();
    }
    return isRunning;
  }

  private void stop() {
    if (isRunning) {
      isRunning = false;
      context.stopTransition(this);
    }
  }
}
