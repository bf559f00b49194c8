package com.google.tv.libraries.leonardo;

/**
 * BooleanProperty stores a boolean value on a LeonardoObject. Reads and
 * writes are checked against the object's thread, and every write marks the
 * object as needing a sync so the value reaches its GL counterpart.
 *
 * Subclasses provide the storage through {@link #loadValue} and
 * {@link #saveValue}.
 */
public abstract class BooleanProperty<T extends LeonardoObject> {
  // Client-side methods:

  public final void setValue(T object, boolean value) {
    // Every write marks the object for sync, even when the value is unchanged.
    object.checkThread();
    saveValue(object, value);
    object.setNeedsSync();
  }

  public final boolean value(T object) {
    object.checkThread();
    return loadValue(object);
  }

  protected abstract boolean loadValue(T object);
  protected abstract void saveValue(T object, boolean newValue);
}
