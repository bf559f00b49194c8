/*
 * Holds one object reference for an owner and keeps that object retained only while the owner is
 * referenced: retained when referencing starts, released before it stops, and swapped over on each
 * set.
 */
package com.google.tv.libraries.leonardo;

public class LeonardoVariable<O extends LeonardoObject> extends LeonardoPrimitive {
  private O value;

  LeonardoVariable(LeonardoObject owner) {
    super(owner);
  }

  LeonardoVariable(LeonardoObject owner, O initialValue) {
    this(owner);
    set(initialValue);
  }

  /**
   * Setting the same object does nothing; otherwise the old value is released before the field
   * changes, so the release never lands on the new value.
   */
  public final void set(O value) {
    if (value != this.value) {
      boolean isReferenced = isReferenced();
      if (isReferenced) {
        releaseValueIfNotNull();
      }
      this.value = value;
      if (isReferenced) {
        retainValueIfNotNull();
      }
    }
  }

  @Override
  final void didStartBeingReferenced() {
    retainValueIfNotNull();
  }

  @Override
  final void willStopBeingReferenced() {
    releaseValueIfNotNull();
  }

  private void retainValueIfNotNull() {
    if (value != null) {
      value.retain();
    }
  }

  private void releaseValueIfNotNull() {
    if (value != null) {
      value.release();
    }
  }
}
