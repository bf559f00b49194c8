package com.google.tv.libraries.leonardo;

/**
 * A value owned by a {@link LeonardoObject}, linked into the owner's list of
 * primitives and notified as the owner's reference state changes.
 */
public class LeonardoPrimitive {
  private final LeonardoObject owner;
  LeonardoPrimitive previousPrimitive;
  LeonardoPrimitive nextPrimitive;

  /**
   * Checks the thread before anything else, so a primitive is never linked into an owner from the
   * wrong thread.
   */
  LeonardoPrimitive(LeonardoObject owner) {
    owner.checkThread();
    this.owner = owner;
    // Registers with the owner only after the owner field is set, because isReferenced reads it.
    owner.didCreatePrimitive(this);
  }

  final boolean isReferenced() {
    return owner.isReferenced();
  }

  /**
   * Called when the owner starts being referenced.
   */
  void didStartBeingReferenced() {}

  /**
   * Called when the owner is about to stop being referenced.
   */
  void willStopBeingReferenced() {}
}
