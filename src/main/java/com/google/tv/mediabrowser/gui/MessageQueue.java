package com.google.tv.mediabrowser.gui;

/**
 * An implementation of a message queue that allows a queue to be
 * cleared.
 */
public interface MessageQueue {

  /**
   * An interface for an action to be performed in the queue.
   */
  public interface Action {

    /**
     * @see View#post(Runnable)
     */
    void execute();

    /**
     * Notifies the action that it was canceled.
     */
    void onCancel();
  }

  /**
   * @see View#post(Runnable)
   */
  void post(Action action);

  /**
   * @see View#postDelayed(Runnable, long)
   */
  void postDelayed(Action action, long delayInMillis);

  /**
   * Cancels all messages that have not executed or started to execute
   * yet.
   */
  void cancelAll();

}
