package com.google.tv.libraries.leonardo;

import com.google.tv.libraries.leonardo.impl.util.TaskQueue;

import java.util.Objects;

/**
 * A cancellable callback that is queued on the context's task queue, which
 * invokes {@link #execute()} when the task is run.
 */
public abstract class Task {

  private final LeonardoContext context;

  private final TaskQueue.Task underlyingTask;

  public Task(LeonardoContext context) {
    this.context = context;
    // Fails fast with a NullPointerException if the context has no task queue.
    this.underlyingTask =
        Objects.requireNonNull(this.context.taskQueue).new Task() {
          @Override
          protected void execute() {
            // Forwards to the outer task so subclasses only implement execute().
            Task.this.execute();
          }
        };
  }

  /**
   * Cancellation is delegated to the queued task.
   */
  public final void cancel() {
    underlyingTask.cancel();
  }

  public final boolean isCancelled() {
    return underlyingTask.isCancelled();
  }

  protected abstract void execute();
}
