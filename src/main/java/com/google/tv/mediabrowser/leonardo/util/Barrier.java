package com.google.tv.mediabrowser.leonardo.util;

/**
 * Wraps runnables and calls runOnLast() once after every wrapped runnable
 * has run, unless cancelled.
 */
public abstract class Barrier {
  private int mCount = 0;
  private boolean mDidRunOnLast = false;

  public Runnable wrap(final Runnable run) {
    ++mCount;
    return new Runnable() {
      @Override public void run() {
        --mCount;
        if (run != null) {
          run.run();
        }
        // Checking mDidRunOnLast makes runOnLast run at most once, and never after cancel.
        // Runnables wrapped after the count has reached zero do not trigger it again.
        if (mCount <= 0 && ! mDidRunOnLast) {
          runOnLast();
          mDidRunOnLast = true;
        }
      }
    };
  }

  public void cancel() {
    mDidRunOnLast = true;
  }

  public Runnable wrap() {
    return wrap(null);
  }

  public abstract void runOnLast();
}
