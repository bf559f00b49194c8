/*
 * Holds a fixed object and keeps one retain on it while this constant is itself referenced,
 * releasing it when references stop; a null value is never retained or released.
 */
package com.google.tv.libraries.leonardo;

public class LeonardoConstant<O extends LeonardoObject> extends LeonardoPrimitive {

  private final O value;

  LeonardoConstant(LeonardoObject context, O value) {
    super(context);
    this.value = value;
    if (isReferenced()) {
      retainValueIfNotNull();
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
