/*
 * Renders a caption for a home-screen photo by inflating a layout, filling its label, sublabel and
 * icon from the photo, and drawing the laid-out view into a transparent bitmap wrapped as a
 * Leonardo Image. configureView serves two callers. getHeight calls it without a photo to measure
 * a fully populated caption at a given width, and createCaption uses that height as the bitmap
 * size when rendering the real photo.
 */
package com.google.tv.mediabrowser.home;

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
import com.google.tv.mediabrowser.data.MediaFolder;
import com.google.tv.mediabrowser.data.Photo;
import com.google.tv.mediabrowser.newui.MediaElementUtils;

/**
 * Generates captions for home screen photos
 */
public class HomePhotoCaptionFactory {

    private LeonardoContext mContext;

  public HomePhotoCaptionFactory(LeonardoContext context) {
    mContext = context;
  }

  /**
   * Configures the view for photo drawing
   *
   * @param dim dimensions of the view
   * @param photo Photo being drawn
   */
  protected View configureView(int[] dim, Photo photo) {
    // Inflated without a parent on every call, so each caption gets a fresh, detached view.
    View v = LayoutInflater.from(mContext.androidContext()).inflate(
        R.layout.home_element_caption, null);
    TextView label = (TextView) v.findViewById(R.id.label);
    TextView sublabel = (TextView) v.findViewById(R.id.sublabel);
    ImageView icon = (ImageView) v.findViewById(R.id.icon);
    label.setVisibility(View.VISIBLE);
    if (photo != null) {
      int iconResourceId = MediaElementUtils.getIconResourceId(photo);
      // -1 means the photo has no icon, and the icon's visibility is then left as the layout
      // declares it.
      if (iconResourceId != -1) {
        icon.setImageResource(iconResourceId);
        icon.setVisibility(View.VISIBLE);
      }
      MediaFolder parent = photo.getParentFolder();
      if (parent != null) {
        // The label prefers the parent folder's name and falls back to the photo's own name.
        label.setText(parent.getName());
      } else {
        label.setText(photo.getName());
      }
      if (photo.getSourceName() != null) {
        sublabel.setText(mContext.androidContext().getResources()
            .getString(R.string.home_screen_photo_sublabel, photo.getSourceName()));
      } else {
        // Without a source name the sublabel is GONE, so it takes no space in the layout.
        sublabel.setVisibility(View.GONE);
      }
      // Width is exact and height at most dim[1]; dim is left unchanged in this branch.
      v.measure(View.MeasureSpec.makeMeasureSpec(dim[0], View.MeasureSpec.EXACTLY), View.MeasureSpec
          .makeMeasureSpec(dim[1], View.MeasureSpec.AT_MOST));
      v.layout(0, 0, dim[0], dim[1]);

    } else {
      // Without a photo, the icon and both labels are filled and height is unbounded, so the
      // measured size is that of a full caption; it is written back into dim, which acts as an
      // out-parameter.
      icon.setVisibility(View.VISIBLE);
      label.setText("FooBar");
      sublabel.setText("FooBar");
      v.measure(View.MeasureSpec.makeMeasureSpec(dim[0], View.MeasureSpec.EXACTLY), View.MeasureSpec
          .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
      dim[0] = v.getMeasuredWidth();
      dim[1] = v.getMeasuredHeight();
    }
    return v;
  }

  /**
   * Gets the height of the caption that will be displayed for provided width.
   *
   * @param width parameter for calculating caption heights
   * @return an int that represents caption height
   */
  public int getHeight(int width) {
    // The 0 in dim[1] is ignored because the no-photo branch measures with an unspecified height.
    int[] dim = new int[] { width, 0 };
    configureView(dim, null);
    return dim[1];
  }

  /**
   * Creates a leonardo image that will display the caption for the provided photo. Image size will
   * be width and height will depend on amount of data provided in the photo.
   *
   * @param width horizontal size of the image
   * @param photo Photo from which to create caption
   * @return a caption image that will hold the caplion
   */
  public Image createCaption(final int width, final Photo photo) {

    Image img = new Image(mContext) {
      @Override
      protected void startLoadingBitmap() {
        // Height is measured afresh on every load, so the bitmap always has the height of a full
        // caption, even when the sublabel is gone.
        int[] dim = {width, HomePhotoCaptionFactory.this.getHeight(width)};
        View view = HomePhotoCaptionFactory.this.configureView(dim, photo);
        Bitmap bitmap = Bitmap.createBitmap(dim[0], dim[1], Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // SRC mode writes colour 0 without blending, leaving every pixel fully transparent before
        // the view draws.
        canvas.drawColor(0, PorterDuff.Mode.SRC);
        view.draw(canvas);
        // Rendering finishes synchronously inside startLoadingBitmap, which is why
        // cancelLoadingBitmap has nothing to stop.
        bitmapLoaded(bitmap);
      }

      @Override
      protected void cancelLoadingBitmap() {
        // not needed
      }

      @Override
      protected void unloadBitmap(Bitmap loadedBitmap) {
        // Recycling frees the bitmap's pixel memory once Leonardo unloads the caption.
        loadedBitmap.recycle();
      }
    };
    return img;
  }
}
