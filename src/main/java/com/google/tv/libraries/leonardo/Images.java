package com.google.tv.libraries.leonardo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.view.View;

import com.google.common.base.Preconditions;

/**
 * Factory classes that turn Android bitmap resources or views into Image instances; each subclass
 * supplies the start, cancel and unload hooks Image calls.
 */
public final class Images {

  /**
   * Load an Android bitmap resource into an {@link Image} for display in an
   * {@link com.google.tv.libraries.leonardo.Element}.
   */
  public static class FromBitmapResource extends Image {

    private final int bitmapResourceId;
    private final BitmapFactory.Options options;

    public FromBitmapResource(LeonardoContext context, int bitmapResourceId) {
      this(context, bitmapResourceId, null);
    }

    public FromBitmapResource(LeonardoContext context, int bitmapResourceId,
        BitmapFactory.Options options) {
      super(context);
      this.bitmapResourceId = bitmapResourceId;
      this.options = options;
      // getResourceName throws if the id does not exist, so an invalid id fails here at
      // construction rather than later during loading.
      setName(context.androidContext().getResources().getResourceName(bitmapResourceId));
    }

    @Override
    protected final void startLoadingBitmap() {
      // Decoding is synchronous, so loading finishes before this method returns and there is never
      // anything to cancel; a null options uses the decoder defaults.
      Bitmap bitmap = BitmapFactory.decodeResource(context.androidContext().getResources(),
          bitmapResourceId, options);
      if (bitmap != null) {
        bitmapLoaded(bitmap);
      } else {
        bitmapLoadError();
      }
    }

    @Override
    protected final void cancelLoadingBitmap() {
      // Nothing
    }

    @Override
    protected final void unloadBitmap(Bitmap bitmap) {
      // The bitmap was decoded for this image alone, so it is recycled immediately instead of
      // waiting for garbage collection.
      bitmap.recycle();
    }
  }

  /**
   * Display an Android {@link View} in an {@link Element}.
   */
  public static class FromView extends Image {

    protected final View view;

    /**
     * Create an Image that loads its bitmap by rendering an Android View, using the passed
     * LeonardoContext.
     *
     * @param context LeonardoContext that provides access to Android Context
     * @param view the rendered View
     */
    public FromView(LeonardoContext context, View view) {
      super(context);
      Preconditions.checkNotNull(view);
      this.view = view;
    }

    /**
     * Alternative constructor that creates an Image with no View, as View loading is deferred
     * until {@link #startLoadingBitmap} is called.
     *
     * @param context LeonardoContext that provides access to Android Context
     */
    public FromView(LeonardoContext context) {
      super(context);
      view = null;
    }

    /**
     * Hook called before drawing the view that was passed in the constructor. Not called when the
     * view is obtained from {@link #loadView}.
     */
    protected void prepareView() {
      // Empty is OK
    }

    /**
     * Create/fetch the view. If using the constructor that defers the load, override this method
     * and return the loaded View.
     */
    protected View loadView() {
      // Reached only when the view-less constructor is used and this method was not overridden.
      throw new RuntimeException("Override this method and return loaded view, or "
          + "create this Image passing the view in the constructor.");
    }

    @Override
    protected final void startLoadingBitmap() {
      View realView;
      if (view != null) {
        prepareView();
        realView = view;
      } else {
        realView = loadView();
      }

      // A view that has not been laid out yet reports zero width or height and cannot be drawn
      // into a bitmap, so that case is reported as a load error.
      int w = realView.getWidth();
      int h = realView.getHeight();
      if (w == 0 || h == 0) {
        bitmapLoadError();
        return;
      }

      Bitmap bitmap = getBitmap(w, h);
      Canvas canvas = new Canvas(bitmap);
      // An opaque view covers every pixel itself; otherwise the bitmap is explicitly cleared to
      // fully transparent so that a reused bitmap from getBitmap does not show stale pixels.
      if (realView.isOpaque()) {
        setOpaque(true);
      } else {
        canvas.drawColor(0x00000000, PorterDuff.Mode.SRC);
      }
      realView.draw(canvas);
      bitmapLoaded(bitmap);
    }

    /**
     * Subclasses may override this together with releaseBitmap to pool bitmaps; the pair must
     * agree on ownership.
     */
    protected Bitmap getBitmap(int w, int h) {
      return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    }

    protected void releaseBitmap(Bitmap bitmap) {
      bitmap.recycle();
    }

    @Override
    protected final void cancelLoadingBitmap() {
      // Nothing
    }

    @Override
    protected final void unloadBitmap(Bitmap bitmap) {
      releaseBitmap(bitmap);
    }
  }
}
