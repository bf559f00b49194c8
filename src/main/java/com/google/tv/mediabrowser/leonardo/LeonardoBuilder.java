package com.google.tv.mediabrowser.leonardo;

import com.google.tv.libraries.leonardo.LeonardoContext;

/**
 * Interface for building Leonardo elements.
 */
public interface LeonardoBuilder<T> {
  /**
   * Build the type of Leonardo element represented by this object.
   *
   * @param leonardoContext the LeonardoContext which the returned element will belong to
   * @return the built element
   */
  T build(LeonardoContext leonardoContext);
}
