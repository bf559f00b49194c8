/*
 * Chooses which CaptionElement serves as the prototype for a folder uri; CaptionElementFactory
 * then measures and clones the returned element.
 */
package com.google.tv.mediabrowser.leonardo.captions;

import android.net.Uri;

import com.google.tv.libraries.leonardo.LeonardoContext;
import com.google.tv.mediabrowser.leonardo.Configuration;

public interface CaptionElementPrototyper {

  /**
   * This function returns a prototype object that corresponds to the
   * uriPrototype.
   */
  public abstract CaptionElement buildPrototype(Uri uriPrototype, LeonardoContext leonardoContext,
      Configuration configuration);
}
