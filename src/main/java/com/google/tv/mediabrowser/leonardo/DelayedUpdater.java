/*
 * Debounces update requests: every request cancels the pending DelayedTask and schedules a fresh
 * one, so a burst of requests produces a single call to update once 0.6 seconds pass with no new
 * request. For example, requests at 0, 0.3 and 0.5 seconds give one update at about 1.1 seconds.
 * The only shared state is updateDelayedTask, which is non-null exactly while a task is waiting
 * and is cleared both on cancel and just before update runs.
 */
package com.google.tv.mediabrowser.leonardo;

import com.google.common.base.Preconditions;
import com.google.tv.libraries.leonardo.DelayedTask;
import com.google.tv.libraries.leonardo.LeonardoContext;

/**
 * Helper for executing updates with a delay. All the UI thread needs to do
 * is call {@code requestDelayedUpdate}, and {@code update} will be called
 * later after a delay.
 * <p>
 * The update can be cancelled by calling {@code cancelDelayedUpdate}.
 * Additionally, it may be discovered by calling
 * {@code isDelayedUpdateScheduled}
 */
public abstract class DelayedUpdater {
    /**
     * The amount of time to spend waiting for the update, in seconds.
     */
    private static final float DELAY_SECONDS = 0.6f;

    /**
     * The Leonardo context in use.
     */
    private final LeonardoContext leonardoContext;

    /**
     * Task that provides the delay.
     */
    private DelayedTask updateDelayedTask;

    /**
     * Builds a new {@code DelayedUpdater} with the desired properties.
     *
     * @param context The Leonardo context.
     */
    public DelayedUpdater(LeonardoContext context) {
        this.leonardoContext = context;
    }

    /**
     * Requests a delayed update. A previously requested update that is still
     * waiting for the delay gets cancelled, and the update will be called
     * after a new delay.
     */
    public final void requestDelayedUpdate() {
        // Cancelling first is what keeps the precondition in scheduleDelayedUpdate true; without
        // it a second request while one is pending would throw IllegalStateException.
        cancelDelayedUpdate();
        scheduleDelayedUpdate();
    }

    /**
     * Cancels any updates that are waiting for the delay.
     * Regardless of the result, after calling this, no updates will be
     * in progress.
     */
    public final void cancelDelayedUpdate() {
        // The scheduled check makes cancelling with nothing pending a no-op instead of tripping
        // the precondition in cancelScheduledDelayedUpdate.
        if(isDelayedUpdateScheduled()) {
            cancelScheduledDelayedUpdate();
        }
    }

    /**
     * Determines if a delayed update is in progress.
     *
     * @return {@code true} if so; {@code false} otherwise
     */
    public boolean isDelayedUpdateScheduled() {
        return updateDelayedTask != null;
    }

    /**
     * Handles the actual update.
     */
    protected abstract void update();

    /**
     * Schedules a delayed update. There must be no
     * {@code isDelayedUpdateScheduled} ongoing.
     */
    private void scheduleDelayedUpdate() {
        Preconditions.checkState(updateDelayedTask == null);

        updateDelayedTask = new DelayedTask(leonardoContext, DELAY_SECONDS) {
            @Override protected void execute() {
                // Setting the property to null first would allow execute methods to request
                // another (albeit immediate) update.
                updateDelayedTask = null;
                DelayedUpdater.this.update();
            }
        };
    }

    /**
     * Cancels a scheduled delayed update. The Delayed Task must not be null.
     */
    private void cancelScheduledDelayedUpdate() {
        Preconditions.checkState(updateDelayedTask != null);

        updateDelayedTask.cancel();
        // Clearing the reference is what makes isDelayedUpdateScheduled report false and lets the
        // next request schedule again.
        updateDelayedTask = null;
    }
}
