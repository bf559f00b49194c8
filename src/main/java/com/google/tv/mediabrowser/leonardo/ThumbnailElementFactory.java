/*
 * Builds the images shown for media elements, both placeholders and real thumbnails, by drawing
 * one shared inflated thumbnail view into new bitmaps. Every render goes through updateView, which
 * binds an element to the view, measures it at the fixed item width with unbounded height and lays
 * it out. Heights and placeholder images are cached per interface class, as given by the mock
 * factory, so all elements of one class share one height and one placeholder. The anonymous
 * MediaElementThumbnail reads itemThumbnail and errorCode instead of loading anything, so those
 * fields must be set before each updateView. The view and fields are shared, so renders must not
 * overlap.
 */
package com.google.tv.mediabrowser.leonardo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.tv.libraries.leonardo.Image;
import com.google.tv.libraries.leonardo.LeonardoContext;
import com.google.tv.mediabrowser.R;
import com.google.tv.mediabrowser.data.Callback;
import com.google.tv.mediabrowser.data.ErrorCode;
import com.google.tv.mediabrowser.data.MediaElement;
import com.google.tv.mediabrowser.data.MediaElementMockFactory;
import com.google.tv.mediabrowser.data.MediaFolder;
import com.google.tv.mediabrowser.data.PhotoFolder;
import com.google.tv.mediabrowser.data.Request;
import com.google.tv.mediabrowser.newui.MediaElementThumbnail;

import java.util.HashMap;

/**
 * Factory for making {@link ThumbnailElement} placeholders for use
 * while the real thumbnail is loading.
 *
 * <p>
 * This factory is not thread-safe.
 *
 */
public class ThumbnailElementFactory {
  protected final LeonardoContext leonardoContext;
  protected final int width;

  /**
   * Measured view height per element interface class, filled by heightOf and placeholderImage.
   */
  private final HashMap<Class<? extends MediaElement>, Integer> elementHeights;
  /**
   * Shared placeholder image per interface class; a null image is never stored.
   */
  private final HashMap<Class<? extends MediaElement>, Image> elementImages;
  private final View thumbnailView;
  private final MediaElementThumbnail thumbnail;
  /**
   * Bitmap and error the view's thumbnail request reports; a null errorCode means success with
   * itemThumbnail.
   */
  private Bitmap itemThumbnail;
  private ErrorCode errorCode;

  private final Configuration mConfiguration;

  private final MediaElementMockFactory mMockFactory;

  public ThumbnailElementFactory(LeonardoContext leonardoContext, FolderLayout layout,
                                 Configuration configuration, int columnCount) {
    this.leonardoContext = leonardoContext;
    this.mConfiguration = configuration;
    this.elementHeights = Maps.newHashMap();
    this.elementImages = Maps.newHashMap();
    this.mMockFactory = new MediaElementMockFactory();
    thumbnailView = LayoutInflater.from(leonardoContext.context()).inflate(
        R.layout.media_element_thumbnail, null);
    // Whenever the view asks for a thumbnail, the answer comes at once from itemThumbnail and
    // errorCode with no Request, so the view shows whatever createBitmap stored last.
    thumbnail = new MediaElementThumbnail(thumbnailView, configuration.getThumbnailConfigurator()) {
      @Override
      protected Request requestThumbnail(Callback<Bitmap> callback) {
        if (errorCode == null) {
          callback.onSuccess(itemThumbnail);
        } else {
          callback.onError(errorCode);
        }
        return null;
      }
    };
    // Computed once; every measure in updateView uses this exact width.
    width = WidthHelper.getItemWidth(leonardoContext.context(), layout, columnCount);
  }

  /**
   * If true, the placeholder for this element should be a thumbnail drawable.
   */
  boolean placeholderIsThumbnail(MediaElement m) {
    // For example a plain MediaFolder gives true, while a PhotoFolder or any non-folder element
    // gives false.
    return m instanceof MediaFolder && !(m instanceof PhotoFolder);
  }

  /**
   * This is a convenience method for creating a {@link ThumbnailElement} for
   * placeholder use (any {@link MediaElement} for that matter).
   *
   * Use this method to specifically create the placeholder representing a
   * {@link MediaFolder}.
   */
  public final ThumbnailElement placeholderFor(MediaFolder folder) {
    Uri uri = folder.getUri();

    // Get a fake version of this uri.
    MediaElement element = mMockFactory.build(mConfiguration.getUriPrototyper().getPrototype(uri));
    return new ThumbnailElement(leonardoContext, null, placeholderImage(element), width,
        heightOf(element), false);
  }

  /**
   * Returns the width being used by images.
   */
  public final int itemWidth() {
    return width;
  }

  /**
   * Get the height of the paricular MediaElement type.
   *
   * @param element
   *          the element to get the type of and to get a {@link View} to
   *          measure with.
   */
  public final int heightOf(MediaElement element) {
    Preconditions.checkNotNull(element, "MediaElement cannot be null.");

    Class<? extends MediaElement> interfaceClass = mMockFactory.getInterface(element);

    // On a miss the view is measured with this element and the result is stored for its whole
    // class, so later elements of that class reuse it even if their content would measure
    // differently.
    Integer height = elementHeights.get(interfaceClass);
    if (height == null) {
      updateView(element);
      height = thumbnailView.getHeight();
      elementHeights.put(interfaceClass, thumbnailView.getHeight());
    }
    return height;
  }

  /**
   * Get a image to use as a placeholder for the particular MediaElement type.
   *
   * <p>
   * The image returned is a shared image for that MediaElement type.
   *
   * @param element
   *          the element to get the type of and to get a {@link View} to
   *          measure with.
   */
  final Image placeholderImage(MediaElement element) {
    Preconditions.checkNotNull(element, "MediaElement cannot be null.");

    Class<? extends MediaElement> interfaceClass = mMockFactory.getInterface(element);

    Image image = elementImages.get(interfaceClass);
    if (image == null) {
      updateView(element);
      // Save the height of this elementType
      elementHeights.put(interfaceClass, thumbnailView.getHeight());
      // With placeholder set to true, newImage always takes the branch that builds an Image.
      image = newImage(element, true, null);
      if (image != null) {
        elementImages.put(interfaceClass, image);
      }
    }
    return image;
  }

  /**
   * Get a newly created image to use as a placeholder or as a thumbnail for the
   * particular MediaElement.
   *
   * @param element
   *          the element to get a {@link View} to measure with and to get the
   *          specific thumbnail from.
   * @param placeholder
   *          whether or not the image is placeholder or a thumbnail
   */
  final Image newImage(final MediaElement element, final boolean placeholder, final Runnable onLoad) {
    Image image;
    // A real thumbnail for a non-photo folder is never loaded: no image is made, and onLoad runs
    // right away so the caller still gets its signal.
    if (placeholder || !placeholderIsThumbnail(element)) {
      image = new Image(leonardoContext) {
        private LeonardoDataSourceRequest<Bitmap> dataSourceRequest;

        @Override
        protected void startLoadingBitmap() {
          // If this is a placeholder, then we generate a placeholder image
          // right away
          if (placeholder) {
            // Placeholders render synchronously with no thumbnail and no error.
            Bitmap bitmap = createBitmap(null, null, true);
            bitmapLoaded(bitmap);
          } else {
            // Non-placeholders load through the data source; executeOnDataSource starts the
            // element's own thumbnail load, and success or error each end in one drawn bitmap.
            dataSourceRequest = new LeonardoDataSourceRequest<Bitmap>(context()) {

              @Override
              protected void onSuccess(Bitmap thumbnail) {
                // The finished request is dropped before drawing.
                dataSourceRequest = null;
                Bitmap bitmap = createBitmap(thumbnail, null, false);
                bitmapLoaded(bitmap);
              }

              @Override
              protected void onError(ErrorCode errorCode) {
                dataSourceRequest = null;
                Bitmap bitmap = createBitmap(null, errorCode, false);
                bitmapLoaded(bitmap);
              }

              @Override
              protected Request executeOnDataSource(Callback<Bitmap> callback) {
                return element.loadThumbnail(callback);
              }
            };
          }
        }

        private Bitmap createBitmap(Bitmap thumbnail, ErrorCode error, boolean placeholder) {
          // These must be set before updateView, because binding the element makes the view read
          // them.
          itemThumbnail = thumbnail;
          errorCode = error;
          updateView(element);

          // After updateView the view's size equals its measured size, so the bitmap width always
          // equals the factory width.
          int viewWidth = thumbnailView.getWidth();
          int viewHeight = thumbnailView.getHeight();
          Bitmap bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);

          Canvas canvas = new Canvas(bitmap);

          // Clear canvas to transparent
          canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);

          // Draw view
          thumbnailView.draw(canvas);
          // The source thumbnail is recycled once drawn, since its pixels now live in the new
          // bitmap; it must not be used after this.
          if (thumbnail != null) {
            thumbnail.recycle();
          }
          return bitmap;
        }

        @Override
        protected void cancelLoadingBitmap() {
          // Placeholders never create a data source request, so there is nothing to cancel for
          // them.
          if (!placeholder) {
            dataSourceRequest.cancel();
            dataSourceRequest = null;
          }
        }

        @Override
        public void onLoad() {
          if (onLoad != null) {
            onLoad.run();
          }
        }

        @Override
        protected void unloadBitmap(Bitmap loadedBitmap) {
          // Frees the bitmap made by createBitmap when the image unloads.
          loadedBitmap.recycle();
        }
      };
    } else {
      if (onLoad != null) {
        onLoad.run();
      }
      image = null;
    }
    return image;
  }

  /**
   * Binds the element, measures at exactly width and at any height, then lays out at the origin so
   * getWidth and getHeight equal the measured size; with width 320 the view is 320 wide and as
   * tall as its content.
   */
  private void updateView(MediaElement element) {
    thumbnail.setMediaElement(element);
    int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
    int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    thumbnailView.measure(widthMeasureSpec, heightMeasureSpec);

    int viewWidth = thumbnailView.getMeasuredWidth();
    int viewHeight = thumbnailView.getMeasuredHeight();
    thumbnailView.layout(0, 0, viewWidth, viewHeight);
  }
}
