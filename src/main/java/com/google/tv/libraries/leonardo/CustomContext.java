package com.google.tv.libraries.leonardo;

/**
 * State kept for one {@link LeonardoContext} by code outside the library. A context holds at most
 * one custom context for each {@link Factory}.
 */
public abstract class CustomContext {

  /**
   * Makes the custom contexts of one kind; used as the key under which a context keeps its own.
   */
  public interface Factory<C extends CustomContext> {
  }
}
