package com.google.tv.libraries.leonardo;

import android.os.Handler;

/**
 * A task that runs on the context's handler after a specified delay.
 */
public abstract class DelayedTask {

  private final Handler handler;
  private final Runnable handlerRunnable;
  private boolean isCancelled;

  public DelayedTask(LeonardoContext leonardoContext, float delaySeconds) {
    // Uses the context's handler, so execute runs on that handler's thread.
    this.handler = leonardoContext.handler;
    this.handlerRunnable = new Runnable() {
      @Override public void run() {
        DelayedTask.this.execute();
      }
    };
    // The delay in seconds is turned into milliseconds and truncated: 0.0015 s becomes 1 ms. The
    // task is posted at construction time.
    this.handler.postDelayed(handlerRunnable, (long) (delaySeconds * 1000.0));
  }

  /**
   * Cancels this task. {@link #execute()} will not run and {@link #isCancelled()}
   * will return {@code true}.
   */
  public final void cancel() {
    // Cancelling twice does nothing. Once execute has already started, cancelling cannot stop it.
    if (!isCancelled) {
      handler.removeCallbacks(handlerRunnable);
      isCancelled = true;
    }
  }

  /**
   * Returns whether this task was cancelled.
   */
  public final boolean isCancelled() {
    return isCancelled;
  }

  /**
   * Executes the task.
   */
  protected abstract void execute();
}
