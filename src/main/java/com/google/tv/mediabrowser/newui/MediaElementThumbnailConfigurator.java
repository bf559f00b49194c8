package com.google.tv.mediabrowser.newui;

import android.view.View;
import android.widget.ImageView;

import com.google.tv.mediabrowser.data.ErrorCode;
import com.google.tv.mediabrowser.data.MediaElement;
import com.google.tv.mediabrowser.oldui.FakeCoverArt;

/**
 * Lets each media type style the thumbnail views at the start of a load and on a failed load.
 * fakeCoverArt may be null.
 */
public interface MediaElementThumbnailConfigurator {
  /**
   * Called when media elements are about to be displayed. Allows the caller to
   * configure some of the displayed UI, including the background and the
   * overlay icons.
   */
  void configureOnStart(MediaElement mediaElement, View folderBackground, ImageView elemenType,
      ShelfThumbnailView image, FakeCoverArt fakeCoverArt);

  /**
   * Called when an error occured while loading the thumbnail image
   * corresponding to the given media element.
   */
  void configureOnError(MediaElement mediaElement, View folderBackground, ImageView elemenType,
      ShelfThumbnailView image, FakeCoverArt fakeCoverArt, ErrorCode errorCode);
}
