package com.google.tv.libraries.leonardo;

/**
 * Schedules a deferred call to {@link #update()} through the owning
 * LeonardoContext.
 *
 * A DeferredUpdater is either waiting for an update or not. A call to
 * setNeedsUpdate() puts it in the waiting state. A call to updateIfNeeded()
 * runs the pending update immediately.
 */
public abstract class DeferredUpdater {
  /**
   * The context that tracks this updater's pending state.
   */
  final LeonardoContext context;
  public DeferredUpdater(LeonardoContext context) {
    this.context = context;
  }

  /**
   * Schedules this updater to call {@link #update} the next time updates are executed.
   */
  public final void setNeedsUpdate() {
    // The pending state lives in the context, not in this object.
    context.setNeedsUpdate(this);
  }

  /**
   * Returns whether this updater has been scheduled to call {@link #update}.
   */
  public final boolean needsUpdate() {
    return context.needsUpdate(this);
  }

  /**
   * An update is immediately run if this object {@link #needsUpdate()}.
   */
  public final void updateIfNeeded() {
    // Runs update synchronously, and only when one is pending.
    context.updateIfNeeded(this);
  }

  /**
   * Applies the pending changes.
   */
  protected abstract void update();

  // Collection pointers
  DeferredUpdater previousUpdaterNeedingUpdate;
  /**
   * Links used by the context's list of updaters waiting for an update.
   */
  DeferredUpdater nextUpdaterNeedingUpdate;
  boolean needsUpdate;
}
