/*
 * Keeps the per-context bookkeeping of Leonardo objects: three intrusive queues of objects waiting
 * for sync, post-sync and sync-back, plus a doubly linked list of deferred updaters. Each request
 * method adds an item only if it is not already queued, then calls an abstract hook so the
 * subclass can schedule a pass. sync() drains the sync-back queue before the sync queue,
 * postSync() drains the post-sync queue, and userSync() runs the pending updaters. Object names,
 * custom contexts and image memory counters with their peaks are also kept here.
 */
package com.google.tv.libraries.leonardo;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import com.google.common.collect.Maps;
import com.google.tv.libraries.leonardo.impl.gl.GLLeonardoContext;
import com.google.tv.libraries.leonardo.impl.util.LeonardoMaps;
import com.google.tv.libraries.leonardo.impl.util.OwningDoublyLinkedListUtil;
import com.google.tv.libraries.leonardo.impl.util.OwningSinglyLinkedQueueUtil;
import com.google.tv.libraries.leonardo.impl.util.TaskQueue;

import java.util.Map;

/**
 * Shared state of the Leonardo objects created in one context: the queues of objects waiting for
 * sync, post-sync and sync-back, the deferred updaters waiting for an update, object names and
 * image memory statistics.
 *
 * <p>Subclasses provide the GL context and decide how sync requests are scheduled.
 */
public abstract class LeonardoContext {

  /**
   * new Handler() binds to the Looper of the thread that constructs the context, and both task
   * queues post through this one handler.
   */
  final Handler handler = new Handler();
  final TaskQueue taskQueue = new TaskQueue(handler);
  final TaskQueue internalTaskQueue = new TaskQueue(handler);

  GLLeonardoContext glContext;

  @Deprecated
  public final Context context() {
    // Returns the same field as androidContext().
    return androidContext;
  }

  /**
   * Returns the {@link Context} of this object.
   */
  public final Context androidContext() {
    return androidContext;
  }

  @Deprecated
  public final int loadedImagesByteCount() {
    // Running total kept by didLoadImage and willUnloadImage; bitmap bytes are counted separately
    // and are not included.
    return loadedImagesByteCount;
  }

  @Deprecated
  public final int loadedImagesCount() {
    return loadedImageCount;
  }

  /**
   * Called only when an item newly joins the sync or post-sync queue or the updater list, so
   * repeated requests for a queued item do not call it again.
   */
  abstract void setNeedsSync();

  /**
   * Called only when an object newly joins the sync-back queue.
   */
  abstract void setNeedsSyncBack();

  /**
   * contains() reads the object's needsSync flag through loadOwner, so a second request while
   * queued is ignored and the object is synced once per pass.
   */
  final void setNeedsSync(LeonardoObject object) {
    if (!objectsNeedingSync.contains(this, object)) {
      objectsNeedingSync.enqueue(this, object);
      setNeedsSync();
    }
  }

  /**
   * A post-sync request schedules an ordinary sync through setNeedsSync(); there is no separate
   * post-sync hook.
   */
  final void setNeedsPostSync(LeonardoObject object) {
    if (!objectsNeedingPostSync.contains(this, object)) {
      objectsNeedingPostSync.enqueue(this, object);
      setNeedsSync();
    }
  }

  final void setNeedsSyncBack(LeonardoObject object) {
    if (!objectsNeedingSyncBack.contains(this, object)) {
      objectsNeedingSyncBack.enqueue(this, object);
      setNeedsSyncBack();
    }
  }

  /**
   * Updaters are appended at the end, so userSync runs them in the order they were first
   * requested.
   */
  final void setNeedsUpdate(DeferredUpdater updater) {
    if (!updatersNeedingUpdate.contains(this, updater)) {
      updatersNeedingUpdate.insertLast(this, updater);
      setNeedsSync();
    }
  }

  final boolean needsUpdate(DeferredUpdater updater) {
    return updatersNeedingUpdate.contains(this, updater);
  }

  /**
   * The updater is unlinked before update() runs, so update() can call setNeedsUpdate on itself
   * and be queued again; otherwise contains() would still be true and that request would be
   * ignored.
   */
  final void updateIfNeeded(DeferredUpdater updater) {
    if (updatersNeedingUpdate.contains(this, updater)) {
      updatersNeedingUpdate.remove(this, updater);
      updater.update();
    }
  }

  /**
   * This method does not check if LeonardoContext.sync is already running. The caller must make
   * sure that this method is called at most once at a time.
   */
  final void sync() {
    // The result is discarded; the call is made before any object's syncBack or sync runs.
    glContext();
    // isEmpty is checked again on every turn, so objects that request sync-back while another
    // object syncs back are handled in the same pass.
    while (!objectsNeedingSyncBack.isEmpty(this)) {
      LeonardoObject object = objectsNeedingSyncBack.dequeue(this);
      object.syncBack();
    }
    // Sync runs after all sync-back work. Objects queued during another object's sync are also
    // drained here. isDirty is only set, never cleared, in this method.
    while (!objectsNeedingSync.isEmpty(this)) {
      LeonardoObject object = objectsNeedingSync.dequeue(this);
      object.sync();
      isDirty = true;
    }
  }

  /**
   * This method does not check if LeonardoContext.postSync is already running. The caller must make
   * sure that this method is called at most once at a time.
   */
  final void postSync() {
    // Uses the same drain-until-empty loop, so objects queued during another object's postSync run
    // in this call.
    while (!objectsNeedingPostSync.isEmpty(this)) {
      LeonardoObject object = objectsNeedingPostSync.dequeue(this);
      object.postSync();
    }
  }

  /**
   * Reads the first updater again on each turn instead of following next links, because update()
   * may queue or remove updaters. For example, an updater queued from inside update() is appended
   * and still runs before this loop ends.
   */
  final void userSync() {
    for (; ; ) {
      DeferredUpdater updater = updatersNeedingUpdate.first(this);
      if (updater == null) {
        break;
      }
      updatersNeedingUpdate.remove(this, updater);
      updater.update();
    }
  }

  abstract GLLeonardoContext glContext();

  /** Throws if called from a thread other than the one this context belongs to. */
  public abstract void checkThread();

  /**
   * Links live in the objects' own fields. Membership is the needsSync flag: loadOwner returns the
   * object's context only while the flag is set, and storeOwner sets or clears it. Each object can
   * therefore be in this queue at most once.
   */
  private static final OwningSinglyLinkedQueueUtil<LeonardoContext, LeonardoObject> objectsNeedingSync =
  new OwningSinglyLinkedQueueUtil<LeonardoContext, LeonardoObject>() {
    @Override protected LeonardoObject loadFirst(LeonardoContext owner) {
      return owner.firstObjectNeedingSync;
    }
    @Override protected LeonardoObject loadLast(LeonardoContext owner) {
      return owner.lastObjectNeedingSync;
    }
    @Override protected LeonardoObject loadNext(LeonardoContext owner, LeonardoObject item) {
      return item.nextObjectNeedingSync;
    }
    @Override protected void storeFirst(LeonardoContext owner, LeonardoObject item) {
      owner.firstObjectNeedingSync = item;
    }
    @Override protected void storeLast(LeonardoContext owner, LeonardoObject item) {
      owner.lastObjectNeedingSync = item;
    }
    @Override protected void storeNext(LeonardoContext owner, LeonardoObject item, LeonardoObject next) {
      item.nextObjectNeedingSync = next;
    }

    @Override protected LeonardoContext loadOwner(LeonardoObject item) {
      return item.needsSync ? item.context: null;
    }
    @Override protected void storeOwner(LeonardoObject item, LeonardoContext owner) {
      item.needsSync = owner != null;
    }
  };

  LeonardoObject firstObjectNeedingSync;
  LeonardoObject lastObjectNeedingSync;

  /**
   * Same pattern as the sync queue, using the needsPostSync flag and the post-sync link fields.
   */
  private static final OwningSinglyLinkedQueueUtil<LeonardoContext, LeonardoObject> objectsNeedingPostSync =
  new OwningSinglyLinkedQueueUtil<LeonardoContext, LeonardoObject>() {
    @Override protected LeonardoObject loadFirst(LeonardoContext owner) {
      return owner.firstObjectNeedingPostSync;
    }
    @Override protected LeonardoObject loadLast(LeonardoContext owner) {
      return owner.lastObjectNeedingPostSync;
    }
    @Override protected LeonardoObject loadNext(LeonardoContext owner, LeonardoObject item) {
      return item.nextObjectNeedingPostSync;
    }
    @Override protected void storeFirst(LeonardoContext owner, LeonardoObject item) {
      owner.firstObjectNeedingPostSync = item;
    }
    @Override protected void storeLast(LeonardoContext owner, LeonardoObject item) {
      owner.lastObjectNeedingPostSync = item;
    }
    @Override protected void storeNext(LeonardoContext owner, LeonardoObject item, LeonardoObject next) {
      item.nextObjectNeedingPostSync = next;
    }

    @Override protected LeonardoContext loadOwner(LeonardoObject item) {
      return item.needsPostSync ? item.context: null;
    }
    @Override protected void storeOwner(LeonardoObject item, LeonardoContext owner) {
      item.needsPostSync = owner != null;
    }
  };

  LeonardoObject firstObjectNeedingPostSync;
  LeonardoObject lastObjectNeedingPostSync;

  /**
   * Same pattern, using the needsSyncBack flag and the sync-back link fields.
   */
  private static final OwningSinglyLinkedQueueUtil<LeonardoContext, LeonardoObject> objectsNeedingSyncBack =
  new OwningSinglyLinkedQueueUtil<LeonardoContext, LeonardoObject>() {
    @Override protected LeonardoObject loadFirst(LeonardoContext owner) {
      return owner.firstObjectNeedingSyncBack;
    }
    @Override protected LeonardoObject loadLast(LeonardoContext owner) {
      return owner.lastObjectNeedingSyncBack;
    }
    @Override protected LeonardoObject loadNext(LeonardoContext owner, LeonardoObject item) {
      return item.nextObjectNeedingSyncBack;
    }
    @Override protected void storeFirst(LeonardoContext owner, LeonardoObject item) {
      owner.firstObjectNeedingSyncBack = item;
    }
    @Override protected void storeLast(LeonardoContext owner, LeonardoObject item) {
      owner.lastObjectNeedingSyncBack = item;
    }
    @Override protected void storeNext(LeonardoContext owner, LeonardoObject item, LeonardoObject next) {
      item.nextObjectNeedingSyncBack = next;
    }

    @Override protected LeonardoContext loadOwner(LeonardoObject item) {
      return item.needsSyncBack ? item.context: null;
    }
    @Override protected void storeOwner(LeonardoObject item, LeonardoContext owner) {
      item.needsSyncBack = owner != null;
    }
  };

  LeonardoObject firstObjectNeedingSyncBack;
  LeonardoObject lastObjectNeedingSyncBack;

  /** Deferred updaters are managed by the context (not by user objects). */
  private static final OwningDoublyLinkedListUtil<LeonardoContext, DeferredUpdater> updatersNeedingUpdate =
  new OwningDoublyLinkedListUtil<LeonardoContext, DeferredUpdater>() {
    @Override protected DeferredUpdater loadFirst(LeonardoContext owner) {
      return owner.firstUpdaterNeedingUpdate;
    }
    @Override protected DeferredUpdater loadLast(LeonardoContext owner) {
      return owner.lastUpdaterNeedingUpdate;
    }
    @Override protected DeferredUpdater loadNext(LeonardoContext owner, DeferredUpdater item) {
      return item.nextUpdaterNeedingUpdate;
    }
    // Updaters need previous links because updateIfNeeded removes them by identity from any
    // position, not only from the front.
    @Override protected DeferredUpdater loadPrevious(LeonardoContext owner, DeferredUpdater item) {
      return item.previousUpdaterNeedingUpdate;
    }
    @Override protected void storeFirst(LeonardoContext owner, DeferredUpdater item) {
      owner.firstUpdaterNeedingUpdate = item;
    }
    @Override protected void storeLast(LeonardoContext owner, DeferredUpdater item) {
      owner.lastUpdaterNeedingUpdate = item;
    }
    @Override protected void storeNext(LeonardoContext owner, DeferredUpdater item, DeferredUpdater next) {
      item.nextUpdaterNeedingUpdate = next;
    }
    @Override protected void storePrevious(LeonardoContext owner, DeferredUpdater item, DeferredUpdater previous) {
      item.previousUpdaterNeedingUpdate = previous;
    }

    // Membership is the updater's needsUpdate flag, set and cleared through storeOwner.
    @Override protected LeonardoContext loadOwner(DeferredUpdater item) {
      return item.needsUpdate ? item.context: null;
    }
    @Override protected void storeOwner(DeferredUpdater item, LeonardoContext owner) {
      item.needsUpdate = owner != null;
    }
  };

  DeferredUpdater firstUpdaterNeedingUpdate;
  DeferredUpdater lastUpdaterNeedingUpdate;

  final Context androidContext;

  // U N M A N A G E D     R E S O U R C E S
  // ========================================

  final Map<LeonardoObject, String> objectNames;

  /**
   * Keyed by factory, so each factory maps to one CustomContext in this context.
   */
  final Map<CustomContext.Factory<?>, CustomContext> customContexts;

  LeonardoContext(Context androidContext) {
    this.androidContext = androidContext;
    objectNames = LeonardoMaps.newWeakHashMap();
    customContexts = Maps.newHashMap();
  }

  /** Set when a sync pass has synced at least one object. */
  boolean isDirty;

  // M E M O R Y     P R O F I L I N G
  // ===================================

  int loadedImagesByteCount;

  /**
   * Each peak field is only raised, in the matching didLoad method, and is never lowered when
   * images unload.
   */
  int peakLoadedImagesByteCount;

  int loadedImageCount;

  int peakLoadedImageCount;

  int loadedImageBitmapsByteCount;

  int peakLoadedImageBitmapsByteCount;

  int loadedImageBitmapCount;

  int peakLoadedImageBitmapCount;

  /**
   * Example: loading images of 100 and 300 bytes gives a count of 2, 400 bytes and a peak of 400.
   * Unloading the 300-byte image leaves 100 bytes, while the peak stays 400.
   */
  final void didLoadImage(Image image) {
    loadedImageCount++;
    loadedImagesByteCount += image.byteCount();
    peakLoadedImageCount = Math.max(peakLoadedImageCount, loadedImageCount);
    peakLoadedImagesByteCount =
        Math.max(peakLoadedImagesByteCount, loadedImagesByteCount);
  }

  /**
   * Must be given an image whose byteCount matches its value when loaded, or the totals drift.
   * Nothing stops the counters from going negative.
   */
  final void willUnloadImage(Image image) {
    loadedImageCount--;
    loadedImagesByteCount -= image.byteCount();
  }

  /**
   * Bitmaps are counted apart from images, using Bitmap.getByteCount, and keep their own peaks.
   */
  final void didLoadImageBitmap(Bitmap imageBitmap) {
    loadedImageBitmapCount++;
    loadedImageBitmapsByteCount += imageBitmap.getByteCount();
    peakLoadedImageBitmapCount =
        Math.max(peakLoadedImageBitmapCount, loadedImageBitmapCount);
    peakLoadedImageBitmapsByteCount =
        Math.max(peakLoadedImageBitmapsByteCount, loadedImageBitmapsByteCount);
  }

  /**
   * Must pair with an earlier didLoadImageBitmap for the same bitmap, because the byte total is
   * reduced by its current getByteCount.
   */
  final void willUnloadImageBitmap(Bitmap imageBitmap) {
    loadedImageBitmapCount--;
    loadedImageBitmapsByteCount -= imageBitmap.getByteCount();
  }
}
