package com.google.tv.mediabrowser.leonardo;

import android.net.Uri;

import com.google.tv.mediabrowser.data.MediaElement;

/**
 * This prototyper describes the interface for mapping Uris to MediaElement
 * types.
 *
 */
public interface UriPrototyper {

  /**
   * Returns a MediaElement superclass that corresponds to the Uri.
   */
  public abstract Class<? extends MediaElement> getPrototype(Uri uri);
}
