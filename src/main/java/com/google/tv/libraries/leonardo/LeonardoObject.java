package com.google.tv.libraries.leonardo;

import com.google.common.base.Preconditions;
import com.google.tv.libraries.leonardo.impl.gl.GLObject;
import com.google.tv.libraries.leonardo.impl.util.DoublyLinkedListUtil;

/**
 * Root of all leonardo objects. Leonardo objects are reference counted; while an object is
 * referenced, its primitives and the children it retains are referenced too. Each object is
 * synchronized with its context during sync passes and is backed by a lazily created GL object.
 */
public abstract class LeonardoObject {

  /**
   * Holding a finalizable object only from the object lets it run when the object becomes
   * unreachable; release is then posted to the context thread, since finalizers run on another
   * thread.
   */
  final static class WeakFinalizer {
    final LeonardoObject object;

    WeakFinalizer(LeonardoObject object) {
      this.object = object;
    }

    @Override protected void finalize() throws Throwable {
      object.context.internalTaskQueue.new Task() {
        @Override protected void execute() {
          // Skips the release if the reference type changed after this finalizer was created,
          // since that change already released the weak retain.
          if (object.weakFinalizer == WeakFinalizer.this) {
            object.release();
          }
        }
      };
      super.finalize();
    }
  }

  public enum ReferenceType {
    LEONARDO,
    WEAK,
  }

  final LeonardoContext context;

  ReferenceType referenceType = ReferenceType.LEONARDO;
  WeakFinalizer weakFinalizer;
  GLObject glObject;
  public final LeonardoContext context() {
    return context;
  }

  /**
   * Sets the name of the object for debugging.
   */
  public final void setName(String name) {
    if (name == null) {
      context.objectNames.remove(this);
    } else {
      context.objectNames.put(this, name);
    }
  }

  /**
   * Returns the name of the object.
   */
  public final String name() {
    return context.objectNames.get(this);
  }

  public final boolean isReferenced() {
    return retainCount != 0;
  }

  /**
   * Sets whether or not the reference to this leonardo object should be
   * weak.
   */
  public final void setReferenceType(ReferenceType referenceType) {
    // Leaving WEAK drops the retain it held; entering WEAK adds one, so each weak object holds
    // exactly one extra reference.
    Preconditions.checkNotNull(referenceType);
    if (referenceType != this.referenceType) {
      switch (this.referenceType) {
        case WEAK:
          weakFinalizer = null;
          release();
          break;
      }
      this.referenceType = referenceType;
      switch (this.referenceType) {
        case WEAK:
          retain();
          weakFinalizer = new WeakFinalizer(this);
          break;
      }
    }
  }

  /**
   * Returns whether the reference to this leonardo object is weak or not.
   */
  public final ReferenceType referenceType() {
    return referenceType;
  }

  /**
   * Constructor for subclasses.
   */
  LeonardoObject(LeonardoContext context) {
    context.checkThread();

    this.context = context;

    // Every new object takes part in the next sync pass.
    setNeedsSync();
  }

  /**
   * Creates a variable with the same context as this object and with a null value.
   *
   * @return the new variable.
   */
  public final <O extends LeonardoObject> LeonardoVariable<O> newVariable() {
    return new LeonardoVariable<O>(this);
  }

  /**
   * Creates a variable with the same context as this object and with the
   * specified initial value.
   *
   * @param initialValue the value of the new variable.
   * @return the new variable.
   */
  public final <O extends LeonardoObject> LeonardoVariable<O> newVariable(O initialValue) {
    return new LeonardoVariable<O>(this, initialValue);
  }

  /**
   * Creates a constant with the same context as this object.
   *
   * @param value the value of the constant.
   * @return the new constant.
   */
  public final <O extends LeonardoObject> LeonardoConstant<O> newConstant(O value) {
    return new LeonardoConstant<O>(this, value);
  }

  /**
   * Increments number of references of this object. The first reference
   * makes the object reference its primitives and retain its children.
   */
  final void retain() {
    retainCount++;
    if (retainCount == 1) {
      didStartBeingReferenced();
    }
  }

  /**
   * Decrements number of references of this object.  It will be invoked when
   * it is explicitly or implicitly de-referenced by other object.
   */
  final void release() {
    // Releasing an unreferenced object is rejected rather than letting the count go negative.
    Preconditions.checkState(retainCount != 0);
    // Teardown runs while the count is still 1, so children and primitives see this object as
    // referenced during release.
    if (retainCount == 1) {
      willStopBeingReferenced();
    }
    retainCount--;
  }

  final int retainCount() {
    return retainCount;
  }

  private void didStartBeingReferenced() {
    objectDidStartBeingReferenced();
    primitivesDidStartBeingReferenced();
    retainChildren();
  }

  /**
   * Steps run in the reverse order of didStartBeingReferenced.
   */
  private void willStopBeingReferenced() {
    releaseChildren();
    primitivesWillStopBeingReferenced();
    objectWillStopBeingReferenced();
  }

  // If this object implicitly references other objects, it must override
  // this function to retain them.
  void retainChildren() {
  }

  void releaseChildren() {
  }

  void objectDidStartBeingReferenced() {
  }

  void objectWillStopBeingReferenced() {
  }

  final void didCreatePrimitive(LeonardoPrimitive primitive) {
    primitives.insertLast(this, primitive);
  }

  private void primitivesDidStartBeingReferenced() {
    for (LeonardoPrimitive primitive = primitives.first(this);
        primitive != null;
        primitive = primitives.next(this, primitive)) {
      primitive.didStartBeingReferenced();
    }
  }

  private void primitivesWillStopBeingReferenced() {
    for (LeonardoPrimitive primitive = primitives.first(this);
        primitive != null;
        primitive = primitives.next(this, primitive)) {
      primitive.willStopBeingReferenced();
    }
  }

  /**
   * Attached children are retained only while this object is referenced; otherwise retainChildren
   * picks them up on the first retain.
   */
  final void didAttachObject(LeonardoObject object) {
    if (isReferenced()) {
      object.retain();
    }
  }

  final void willDetachObject(LeonardoObject object) {
    if (isReferenced()) {
      object.release();
    }
  }

  final void setNeedsSync() {
    context.setNeedsSync(this);
  }

  final void setNeedsSyncBack() {
    context.setNeedsSyncBack(this);
  }

  final void setNeedsPostSync() {
    context.setNeedsPostSync(this);
  }

  final void syncBack() {
    objectSyncBack();
  }

  final void sync() {
    objectSync();
  }

  final void postSync() {
    objectPostSync();
  }

  void objectSync() {}
  void objectSyncBack() {}
  void objectPostSync() {}

  abstract GLObject createGLObject();

  final GLObject glObject() {
    ensureGLObjectCreated();
    return glObject;
  }

  /**
   * The GL object is created on first use and kept; a null result is an error rather than
   * something retried later.
   */
  final void ensureGLObjectCreated() {
    if (glObject == null) {
      glObject = createGLObject();
      if (glObject == null) {
        throw new RuntimeException("createGLObject() returned null");
      }
    }
  }

  /** Throws if called from a thread other than the one of this object's context. */
  public final void checkThread() {
    context.checkThread();
  }

  final void checkSameContext(LeonardoObject object) {
    if (object.context != context) {
      throw new IllegalStateException("Illegal context.");
    }
  }

  final void checkSameContextIfNotNull(LeonardoObject object) {
    if (object != null) {
      checkSameContext(object);
    }
  }

  private int retainCount;

  boolean needsSync;
  LeonardoObject nextObjectNeedingSync;

  boolean needsPostSync;
  LeonardoObject nextObjectNeedingPostSync;

  boolean needsSyncBack;
  LeonardoObject nextObjectNeedingSyncBack;

  private static final DoublyLinkedListUtil<LeonardoObject, LeonardoPrimitive> primitives =
  new DoublyLinkedListUtil<LeonardoObject, LeonardoPrimitive>() {
    @Override protected LeonardoPrimitive loadFirst(LeonardoObject owner) {
      return owner.firstPrimitive;
    }
    @Override protected LeonardoPrimitive loadLast(LeonardoObject owner) {
      return owner.lastPrimitive;
    }
    @Override protected LeonardoPrimitive loadNext(LeonardoObject owner, LeonardoPrimitive item) {
      return item.nextPrimitive;
    }
    @Override protected LeonardoPrimitive loadPrevious(LeonardoObject owner, LeonardoPrimitive item) {
      return item.previousPrimitive;
    }
    @Override protected void storeFirst(LeonardoObject owner, LeonardoPrimitive item) {
      owner.firstPrimitive = item;
    }
    @Override protected void storeLast(LeonardoObject owner, LeonardoPrimitive item) {
      owner.lastPrimitive = item;
    }
    @Override protected void storeNext(LeonardoObject owner,
        LeonardoPrimitive item, LeonardoPrimitive next) {
      item.nextPrimitive = next;
    }
    @Override protected void storePrevious(LeonardoObject owner,
        LeonardoPrimitive item, LeonardoPrimitive previous) {
      item.previousPrimitive = previous;
    }
  };

  // primitives whose state is managed by this object
  LeonardoPrimitive firstPrimitive;
  LeonardoPrimitive lastPrimitive;
}
