/*
 * Builds shelf header elements by drawing one shared inflated header view into bitmaps, instead of
 * creating a view for each element. The constructor inflates and pads the view and measures its
 * natural height once, and every element made by newFor uses that height. When an element's Image
 * is asked to load, it fills the shared icon, title and subtitle through the configurator. It then
 * lays the view out, draws it into a new bitmap and hands that bitmap back at once.
 */
package com.google.tv.mediabrowser.leonardo;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.tv.libraries.leonardo.Image;
import com.google.tv.libraries.leonardo.LeonardoContext;
import com.google.tv.mediabrowser.R;
import com.google.tv.mediabrowser.UriHelper;
import com.google.tv.mediabrowser.data.MediaFolder;

/**
 * Factory class for creating FolderShelfHeaderElement Leonardo elements.
 */
public class FolderShelfHeaderElementFactory {

  private final FolderShelfHeaderConfigurator mConfigurator;
  private final View mHeaderView;
  private final ImageView mHeaderIcon;
  private final TextView mHeaderTitle;
  private final TextView mHeaderSubTitle;
  private final LeonardoContext mLeonardoContext;
  private final int mHeight;

  public FolderShelfHeaderElementFactory(LeonardoContext leonardoContext,
      FolderShelfHeaderConfigurator configurator) {
    mLeonardoContext = leonardoContext;
    mConfigurator = configurator;
    Context context = mLeonardoContext.context();
    LayoutInflater inflater = LayoutInflater.from(context);
    Resources res = context.getResources();

    mHeaderView = inflater.inflate(R.layout.shelf_header, null);
    mHeaderView.setPadding(res.getDimensionPixelSize(R.dimen.shelf_header_padding_left),
        res.getDimensionPixelSize(R.dimen.shelf_header_padding_top),
        res.getDimensionPixelSize(R.dimen.shelf_header_padding_right),
        res.getDimensionPixelSize(R.dimen.shelf_header_padding_bottom));
    mHeaderIcon = (ImageView) mHeaderView.findViewById(R.id.shelf_icon);
    mHeaderTitle = (TextView) mHeaderView.findViewById(R.id.shelf_title);
    mHeaderSubTitle = (TextView) mHeaderView.findViewById(R.id.shelf_subtitle);
    // Gives the title some text before measuring, so the stored height includes a line of title
    // text.
    mHeaderTitle.setText("foogoo");
    mHeaderView.measure(
        View.MeasureSpec.makeMeasureSpec(0 /* any */, View.MeasureSpec.UNSPECIFIED),
        View.MeasureSpec.makeMeasureSpec(0 /* any */, View.MeasureSpec.UNSPECIFIED));
    // Fixed from here on. All headers share this height whatever text the configurator later
    // writes, because the EXACTLY measure below forces the view to it.
    mHeight = mHeaderView.getMeasuredHeight();
  }

  /**
   * Get the height for these FolderShelfHeaderElements.
   * @return the height in pixels of elements to be returned by {@link #newFor}.
   */
  public final int height() {
    return mHeight;
  }

  /**
   * Create and return a new FolderShelfHeaderElement for drawing previews of the given MediaFolder.
   */
  public final FolderShelfHeaderElement newFor(MediaFolder folder, String label, int elementCount) {
    Image image = newImage(folder, label, elementCount);
    return new FolderShelfHeaderElement(image, mHeight);
  }

  private final Image newImage(
      final MediaFolder mediaFolder, final String label, final int elementCount) {
    // The shared header views are overwritten on every load. Each load therefore configures, lays
    // out and draws within one call before another element can reuse them.
    Image image = new Image(mLeonardoContext) {
      @Override
      protected void startLoadingBitmap() {
        UriHelper.getServiceName(mediaFolder.getUri());

        mConfigurator.configure(mediaFolder, label, elementCount,
            mHeaderIcon, mHeaderTitle, mHeaderSubTitle);

        // To avoid having to create a view for each of these custom elements, layout the header
        // view and draw it into a Bitmap. then pass that bitmap in as the bitmap for this image.
        mHeaderView.measure(
            View.MeasureSpec.makeMeasureSpec(0 /* any */, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(mHeight, View.MeasureSpec.EXACTLY));
        mHeaderView.layout(0, 0, mHeaderView.getMeasuredWidth(), mHeaderView.getMeasuredHeight());
        // Width comes from the content. A header measuring 200 by 48 pixels gives a 200 by 48
        // bitmap at 4 bytes a pixel, 38400 bytes.
        Bitmap bmp = Bitmap.createBitmap(
            mHeaderView.getMeasuredWidth(), mHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // SRC mode writes transparent pixels outright, so any area the view does not paint stays
        // transparent.
        canvas.drawColor(0x00000000, PorterDuff.Mode.SRC);
        mHeaderView.draw(canvas);
        // The bitmap is delivered within this call, which is why cancelLoadingBitmap has nothing
        // to stop.
        bitmapLoaded(bmp);
      }

      @Override
      protected void cancelLoadingBitmap() {
        // Nothing to cancel.
      }

      @Override
      protected void unloadBitmap(Bitmap bitmap) {
        // Each bitmap is created for one load and given to one image, so recycling it here frees
        // its pixel memory when that image unloads.
        bitmap.recycle();
      }
    };
    image.setName("Header: " + mediaFolder.getName());
    return image;
  }
}
