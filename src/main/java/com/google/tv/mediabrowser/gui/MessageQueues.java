/*
 * Builds a MessageQueue on a View's post methods, and wraps plain Runnables as Actions. Each
 * posted action is recorded in a shared pending set. Its runnable executes the action only if it
 * can still remove it from that set, so cancelAll stops queued actions by emptying the set.
 */
package com.google.tv.mediabrowser.gui;

import android.view.View;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.tv.mediabrowser.gui.MessageQueue.Action;

import java.util.List;
import java.util.Set;

/**
 * A helper class for creating {@link MessageQueue}s from views.
 */
public class MessageQueues {

  /**
   * Returns a new message queue that posts messages to the view.
   */
  public static MessageQueue createQueueForView(final View view) {
    return new MessageQueue() {

      // Actions posted but neither executed nor canceled, locked on itself wherever it is read or
      // changed.
      private final Set<Action> pendingActions = Sets.newHashSet();

      @Override public void post(Action action) {
        Runnable runnableToPost = newRunnableToPost(action);
        view.post(runnableToPost);
      }

      @Override public synchronized void postDelayed(Action action, long delayInMillis) {
        Runnable runnableToPost = newRunnableToPost(action);
        view.postDelayed(runnableToPost, delayInMillis);
      }

      @Override public synchronized void cancelAll() {
        List<Action> pendingActionsToCancel;
        synchronized (pendingActions) {
          // The set is copied and cleared under the lock, and onCancel runs outside it, so a
          // callback that posts again does not run while the lock is held.
          pendingActionsToCancel = Lists.newArrayList(pendingActions);
          pendingActions.clear();
        }
        for (Action pendingActionToCancel : pendingActionsToCancel) {
          pendingActionToCancel.onCancel();
        }
      }

      private Runnable newRunnableToPost(final Action action) {
        synchronized (pendingActions) {
          // Because this is a set, posting one action twice keeps one entry: the first runnable to
          // run executes it and the second finds it gone.
          pendingActions.add(action);
        }
        return new Runnable() {
          @Override public void run() {
            boolean wasPending;
            synchronized (pendingActions) {
              wasPending = pendingActions.remove(action);
            }
            // A false result means cancelAll already removed the action, so it is skipped.
            if (wasPending) {
              action.execute();
            }
          }
        };
      }
    };
  }

  /**
   * Creates an action for a runnable. The returned action's callback method
   * {@link Action#onCancel()} will be a no-op.
   */
  public static Action createActionForRunnable(final Runnable runnable) {
    return new Action() {
      @Override public void execute() {
        runnable.run();
      }

      @Override public void onCancel() {
      }
    };
  }
}
