/*
 * Wraps a header Image in an AsyncImage, so the Leonardo element shows the image, or a placeholder
 * until it has loaded. The element has a fixed height chosen by its creator.
 */
package com.google.tv.mediabrowser.leonardo;

import com.google.tv.libraries.leonardo.CustomElement;
import com.google.tv.libraries.leonardo.Element;
import com.google.tv.libraries.leonardo.Image;

/**
 * CustomElement for drawing a device header within a FolderShelf.
 */
public final class FolderShelfHeaderElement extends CustomElement {
  private final Image mImage;
  private final AsyncImage mAsyncImage;
  private final int mHeight;

  FolderShelfHeaderElement(Image image, int height) {
    super(image.context());
    mImage = image;
    mHeight = height;

    mAsyncImage = new AsyncImage(context());
    mAsyncImage.setImage(image);
    setContentElement(mAsyncImage);
  }

  public final void setActive(boolean enable) {
    mImage.setActive(enable);
  }

  /**
   * Reports the wrapped image's active flag, the same flag that setActive changes.
   */
  public final boolean isEnabled() {
    return mImage.isActive();
  }

  public final int height() {
    return mHeight;
  }

  public final void setPlaceholder(Element element) {
    mAsyncImage.setPlaceholder(element);
  }
}
