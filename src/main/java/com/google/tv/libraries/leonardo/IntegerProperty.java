package com.google.tv.libraries.leonardo;

/**
 * Representation of an integer property contained in some type of {@link LeonardoObject}.
 */
public abstract class IntegerProperty<O extends LeonardoObject> {

  /**
   * Writes happen only on the owning thread, and the object is then flagged so the new value
   * reaches its GL counterpart on the next sync.
   */
  public final void setValue(O object, int intValue) {
    object.checkThread();
    saveValue(object, intValue);
    object.setNeedsSync();
  }

  /**
   * Template method to save the object.
   */
  protected abstract void saveValue(O object, int intValue);
}
