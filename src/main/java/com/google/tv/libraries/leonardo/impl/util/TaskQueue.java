package com.google.tv.libraries.leonardo.impl.util;

import android.os.Handler;
import android.os.SystemClock;

import com.google.common.collect.Lists;

import java.util.Queue;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A FIFO queue of tasks that are executed in batches at regular intervals.
 */
public class TaskQueue {
  private final Handler mHandler;

  // The amount of time we believe can be spent executing tasks in a single execution cycle.
  // Task execution will begin at the beginning of an execution cycle and will stop either when all
  // enqueued tasks have been executed, or if the execution cycle has exceeded our threshold for
  // spending time in a single cycle (i.e. if the number of milliseconds
  // between the beginning of the execution cycle and the current time exceeds mMillisPerCycle.)
  private final long mMillisPerCycle;

  /**
   * Shared between the posting thread and the handler thread, so every access is inside
   * synchronized(mEnqueuedTasks).
   */
  private final Queue<Task> mEnqueuedTasks = Lists.newLinkedList();

  private final Runnable mExecuteCycleRunnable;

  /**
   * Constructs a new {@link TaskQueue} that allows 10 milliseconds be spent in a
   * single execution cycle.
   *
   * @param handler A {@link Handler} to be used for posting runnables.
   */
  public TaskQueue(Handler handler) {
    this(handler, 10 /* millisPerCycle */);
  }

  public TaskQueue(Handler handler, long millisPerCycle) {
    mHandler = handler;
    mMillisPerCycle = millisPerCycle;
    mExecuteCycleRunnable = new Runnable() {
      @Override
      public void run() {
        executeCycle();
      }
    };
  }

  private void executeCycle() {
    // Execute one cycle
    final long startTimeMillis = SystemClock.uptimeMillis();
    boolean postRunnable;
    long elapsedMillis;
    // Runs tasks one at a time until the queue empties or the cycle budget is spent. A negative
    // elapsed time also ends the cycle.
    do {
      Task taskToExecute = null;
      postRunnable = false;
      synchronized (mEnqueuedTasks) {
        while (!mEnqueuedTasks.isEmpty()) {
          // Cancelled tasks are dropped here without running, and polling continues.
          Task nextTask = mEnqueuedTasks.poll();
          if (!nextTask.isCancelled()) {
            taskToExecute = nextTask;
            // Decided under the lock. A task added after this point sees a non-empty queue and
            // does not post a cycle, so this flag is what resumes the queue.
            postRunnable = !mEnqueuedTasks.isEmpty();
            break;
          }
        }
      }
      if (taskToExecute == null) {
        // There are no more non-cancelled tasks.
        return;
      }
      // Runs outside the lock so that tasks can construct new Tasks, since enqueueing takes the
      // same lock.
      taskToExecute.execute();
      elapsedMillis = SystemClock.uptimeMillis() - startTimeMillis;
    } while (elapsedMillis <= mMillisPerCycle && elapsedMillis >= 0);

    // If the budget ran out with tasks still queued, the next cycle is posted. Otherwise the last
    // batch was empty and a new Task will post the next one.
    if (postRunnable) {
      // Resume execution on the next cycle
      mHandler.post(mExecuteCycleRunnable);
    }
  }

  /**
   * Abstract class for a task that can be enqueued and executed on a {@link TaskQueue}.
   */
  public abstract class Task {
    private final AtomicReference<Boolean> isCancelledAtomicReference =
        new AtomicReference<Boolean>(false);

    /**
     * Constructing a Task enqueues it; there is no separate enqueue call.
     */
    public Task() {
      final boolean postRunnable;
      synchronized (mEnqueuedTasks) {
        // Only the transition from empty posts a cycle. A non-empty queue already has a cycle
        // pending or running.
        postRunnable = mEnqueuedTasks.isEmpty();
        mEnqueuedTasks.offer(this);
      }
      if (postRunnable) {
        // Start a new execution cycle
        mHandler.post(mExecuteCycleRunnable);
      }
    }

    /**
     * Cancels this task. A cancelled task won't be executed.
     */
    public final void cancel() {
      // This only flags the task. A task that is already executing is not interrupted.
      isCancelledAtomicReference.set(true);
    }

    /**
     * Executes the work represented by this task.
     */
    protected abstract void execute();

    public final boolean isCancelled() {
      return isCancelledAtomicReference.get();
    }
  }
}
