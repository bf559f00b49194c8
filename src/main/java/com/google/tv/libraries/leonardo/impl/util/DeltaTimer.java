package com.google.tv.libraries.leonardo.impl.util;

import android.os.SystemClock;

import com.google.common.base.Preconditions;

/**
 * A simple timer class used to measure the elapsed time between time references.
 */
public class DeltaTimer {
  /**
   * Starts at zero, so the first timeDelta() before any start() measures from the clock's zero
   * point, that is, from boot.
   */
  private long referenceTimeMillis;

  // Used to set the reference time between calls to start() and stop().
  private long startStopTimeMillis;

  private boolean isRunning;

  /**
   * Starts the timer. The time elapsed since the previous call to {@link #stop}, if any, will not
   * be counted. Must be used in a paired fashion with {@link #stop}.
   */
  public final void start() {
    Preconditions.checkState(!isRunning);
    isRunning = true;
    long timeMillis = SystemClock.elapsedRealtime();
    // Shifts the reference forward by the stopped interval, so paused time is excluded. Example:
    // reference 1000, stopped at 1500, restarted at 2100 gives a reference of 1600.
    referenceTimeMillis += timeMillis - startStopTimeMillis;
    startStopTimeMillis = timeMillis;
  }

  /**
   * Stops the timer. The current time will be used as reference for the next call to
   * {@link #start}. Must be used in a paired fashion with {@link #start}.
   */
  public final void stop() {
    Preconditions.checkState(isRunning);
    isRunning = false;
    startStopTimeMillis = SystemClock.elapsedRealtime();
  }

  /**
   * Returns the time elapsed between the time of this call and the time of the previous call.
   *
   * @return the time elapsed, in seconds.
   */
  public final float timeDelta() {
    long timeMillis = SystemClock.elapsedRealtime();
    float timeDelta = (timeMillis - referenceTimeMillis) / 1000f;
    // Fails if the reference is ahead of now, for example when called while stopped after a shift.
    Preconditions.checkState(timeDelta >= 0);
    referenceTimeMillis = timeMillis;
    return timeDelta;
  }
}
