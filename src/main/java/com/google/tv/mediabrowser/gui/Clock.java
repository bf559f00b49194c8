package com.google.tv.mediabrowser.gui;

/**
 * An interface for objects that return the current time.
 */
public interface Clock {

  /**
   * Default clock backed by System.currentTimeMillis(); other implementations can supply a fixed
   * time where needed.
   */
  public static final Clock SYSTEM_CLOCK = new Clock() {
    @Override public long currentTimeInMillis() {
      return System.currentTimeMillis();
    }
  };

  /**
   * Returns the current time in milliseconds since January 1, 1970.
   */
  public long currentTimeInMillis();

}
