package com.google.tv.libraries.leonardo;

/**
 * Typed accessor for a value stored on a {@link LeonardoObject}. Setting a
 * value checks the thread and marks the object as needing a sync. Concrete
 * subclasses only need to implement {@link #saveValue} and {@link #loadValue}.
 */
public abstract class Property<O extends LeonardoObject, V> {
  /**
   * Saves {@code value} in {@code object}.
   */
  protected abstract void saveValue(O object, V value);

  /**
   * Returns the value stored in {@code object}.
   */
  protected abstract V loadValue(O object);

  /**
   * A generic way to set typed values on Leonardo objects.
   */
  public final void setValue(O object, V value) {
    // Every write checks the thread first, so a value is never stored from the wrong thread.
    object.checkThread();
    saveValue(object, value);
    // Marks the object after the value is saved, so the next sync copies the new value.
    object.setNeedsSync();
  }

  /**
   * A generic way to read typed values on Leonardo objects.
   */
  public final V value(O object) {
    // Reads are thread checked as well as writes.
    object.checkThread();
    return loadValue(object);
  }
}
