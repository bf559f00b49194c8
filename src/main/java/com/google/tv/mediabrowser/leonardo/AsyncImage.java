/*
 * Draws an image that loads asynchronously, showing a placeholder element until the image reaches
 * the LOADED state. Setters and the image's state listener only mark the element dirty. update()
 * then applies the image, the placeholder and both visibility wrappers together, and recomputes a
 * ready flag whose changes reach onReadyChange.
 */
package com.google.tv.mediabrowser.leonardo;

import com.google.tv.libraries.leonardo.CustomElement;
import com.google.tv.libraries.leonardo.Element;
import com.google.tv.libraries.leonardo.Image;
import com.google.tv.libraries.leonardo.LeonardoContext;
import com.google.tv.libraries.leonardo.RawImageElement;
import com.google.tv.libraries.leonardo.VisibilityElement;

public class AsyncImage extends CustomElement {

  private final RawImageElement mImageElement;
  private final VisibilityElement mPlaceholderVisibilityElement;
  private final VisibilityElement mImageVisibilityElement;

  private Image mImage;
  private Image.Listener mImageListener;
  private Element mPlaceholder;

  private boolean mIsReady;

  public AsyncImage(LeonardoContext context) {
    super(context);

    mImageElement = new RawImageElement(context);
    mPlaceholderVisibilityElement = new VisibilityElement(context);
    mImageVisibilityElement = new VisibilityElement(mImageElement);
    addCustomChildLast(mPlaceholderVisibilityElement);
    addCustomChildLast(mImageVisibilityElement);
    // Forces a first update so the placeholder is shown before any image is set.
    setNeedsUpdate();
  }

  /**
   * Sets the image To be displayed. null to display placeholder only.
   */
  public final void setImage(Image newImage) {
    // Setting the same image again would otherwise cancel and recreate a listener for no change.
    if (newImage == mImage) {
      return;
    }
    if (mImageListener != null) {
      // Cancelling the old listener stops the replaced image's state changes from marking this
      // element dirty.
      mImageListener.cancel();
      mImageListener = null;
    }
    mImage = newImage;
    if (mImage != null) {
      mImageListener = new Image.Listener(mImage) {
        @Override
        protected void onStateChange() {
          setNeedsUpdate();
        }
      };
    }
    setNeedsUpdate();
  }

  /**
   * Sets the placeholder to be shown when the image is not available.
   */
  public final void setPlaceholder(Element newPlaceholder) {
    mPlaceholder = newPlaceholder;
    setNeedsUpdate();
  }

  /**
   * @return whether an image is set and is no longer in the not-loaded state.
   */
  public final boolean isReady() {
    // Applies any pending update first, so the flag reflects the latest image and state.
    updateIfNeeded();
    return mIsReady;
  }

  public final void onImageStateChange() {
    setNeedsUpdate();
  }

  private void setReady(boolean isReady) {
    if (mIsReady != isReady) {
      mIsReady = isReady;
      onReadyChange();
    }
  }

  /**
   * Override to track when an element becomes ready or not ready.
   */
  protected void onReadyChange() {
  }

  @Override
  protected final void update() {
    // Update the image... Note: this only changes the image element.
    mImageElement.setImage(mImage);

    // Update the placeholder.
    mPlaceholderVisibilityElement.setChild(mPlaceholder);

    if ((mImage != null) && (mImage.state() == Image.State.LOADED)) {
      mImageVisibilityElement.setVisibility(VisibilityElement.Visibility.VISIBLE);
      mPlaceholderVisibilityElement.setVisibility(VisibilityElement.Visibility.HIDDEN);
    } else {
      mImageVisibilityElement.setVisibility(VisibilityElement.Visibility.HIDDEN);
      mPlaceholderVisibilityElement.setVisibility(VisibilityElement.Visibility.VISIBLE);
    }

    // Set whether the element is ready or not.
    setReady((mImage != null) && (mImage.state() != Image.State.NOT_LOADED));
  }
}
