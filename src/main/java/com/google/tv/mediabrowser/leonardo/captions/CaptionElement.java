/*
 * Shows a media element's caption, its name and an optional icon, by drawing an inflated view into
 * a bitmap held by an ImageElement inside a frame. measure sizes the view once, from a sample
 * label at the layout's item width; render then makes a new Image whose load binds the element and
 * draws at that fixed size. clone copies the measured size and layout, so copies skip measuring.
 * setLayout and measure, or cloning a measured element, must come before render, and setActive,
 * isActive and isReady need render first because mTitleImage is null until then.
 */
package com.google.tv.mediabrowser.leonardo.captions;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.tv.libraries.leonardo.CustomElement;
import com.google.tv.libraries.leonardo.FrameElement;
import com.google.tv.libraries.leonardo.Image;
import com.google.tv.libraries.leonardo.ImageElement;
import com.google.tv.libraries.leonardo.LeonardoContext;
import com.google.tv.libraries.leonardo.StackElement;
import com.google.tv.mediabrowser.R;
import com.google.tv.mediabrowser.data.MediaElement;
import com.google.tv.mediabrowser.leonardo.Configuration;
import com.google.tv.mediabrowser.leonardo.FolderLayout;
import com.google.tv.mediabrowser.leonardo.WidthHelper;
import com.google.tv.mediabrowser.newui.MediaElementUtils;

public class CaptionElement extends CustomElement {

  /**
   * Content stack of this element; the title frame is added to its end.
   */
  protected StackElement mPanel;

  protected View mCaptionView;
  protected TextView mLabelTextView;
  protected ImageView mIconImageView;
  protected ImageElement mTitleElement;
  protected FrameElement mTitleFrame;
  protected Image mTitleImage;
  protected int mWidth;
  protected int mHeight;
  private FolderLayout mLayout;
  private boolean mShowIcon;
  protected final Configuration mConfiguration;

  public CaptionElement(LeonardoContext context, Configuration configuration) {
    super(context);
    mPanel = new StackElement(context());
    // Because setupLayout is called from this constructor, a subclass override runs before that
    // subclass's own field initializers and constructor body.
    setupLayout();
    mTitleElement = new ImageElement(context());
    mTitleFrame = new FrameElement(mTitleElement);

    mPanel.addLast(mTitleFrame);
    mConfiguration = configuration;

    setContentElement(mPanel);
  }

  protected void setupLayout() {
    mCaptionView = LayoutInflater.from(context().context()).inflate(
        R.layout.element_caption, null);
    mLabelTextView = (TextView) mCaptionView.findViewById(R.id.label);
    mIconImageView = (ImageView) mCaptionView.findViewById(R.id.icon);

    mLabelTextView.setVisibility(View.VISIBLE);
  }

  public final int width() {
    return mWidth;
  }

  public final int height() {
    return mHeight;
  }

  public void setActive(boolean wantsCallbacks) {
    // Forwards to the current title image, so render must have run.
    mTitleImage.setActive(wantsCallbacks);
  }

  public boolean isActive() {
    return mTitleImage.isActive();
  }

  /**
   * Measures the caption view at the item width of the current layout, using a
   * sample label, and sizes the title frame to match.
   */
  public void measure() {
    // Update padding
    Resources resources = this.context().context().getResources();
    int padding = resources.getDimensionPixelOffset(R.dimen.element_caption_padding);
    mCaptionView.setPadding(padding, 0, padding, padding);
    // A sample one-line label fixes the height, so every caption later drawn at this size has the
    // same height whatever its name.
    mLabelTextView.setText("FooBar");

    // Measure Caption
    mWidth = WidthHelper.getItemWidth(this.context().context(), mLayout, mConfiguration
        .getColumnCount());
    mCaptionView.measure(View.MeasureSpec.makeMeasureSpec(mWidth, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    mHeight = mCaptionView.getMeasuredHeight();

    // The frame is sized to match the bitmaps render will draw.
    mTitleFrame.setFrameRight(mWidth);
    mTitleFrame.setFrameBottom(mHeight);
  }

  protected void updateElement(MediaElement element) {
    mLabelTextView.setText(element.getName());
    if (mShowIcon) {
      mIconImageView.setVisibility(View.VISIBLE);
      int resourceId = MediaElementUtils.getIconResourceId(element);
      mIconImageView.setImageResource(resourceId);
    } else {
      // GONE, not hidden, so the icon takes no space in the caption.
      mIconImageView.setVisibility(View.GONE);
    }
  }

  public void render(final MediaElement element) {
    this.mTitleImage = new Image(context()) {
      @Override
      protected void startLoadingBitmap() {
        // The element is bound only when the image loads, and padding is set again so the layout
        // matches what measure used.
        updateElement(element);
        Resources resources = this.context().context().getResources();
        int padding = resources.getDimensionPixelOffset(R.dimen.element_caption_padding);
        mCaptionView.setPadding(padding, 0, padding, padding);

        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(mWidth, View.MeasureSpec.EXACTLY);
        // Both sides are exact here, so the drawing fills exactly the mWidth by mHeight bitmap.
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(mHeight, View.MeasureSpec.EXACTLY);
        mCaptionView.measure(widthMeasureSpec, heightMeasureSpec);
        mCaptionView.layout(0, 0, mWidth, mHeight);
        Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        // Clear canvas to transparent
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);

        // Draw view
        mCaptionView.draw(canvas);

        bitmapLoaded(bitmap);
      }

      // Drawing is synchronous inside startLoadingBitmap, so there is never a load in progress to
      // cancel.
      @Override
      protected void cancelLoadingBitmap() {
      }

      @Override
      protected void unloadBitmap(Bitmap loadedBitmap) {
        loadedBitmap.recycle();
      }

      @Override
      protected void onLoad() {
        // Passes load completion to the onTitleLoad hook that subclasses can override.
        onTitleLoad();
      }
    };

    mTitleElement.setImage(mTitleImage);
  }

  public final boolean isReady() {
    // True only once the current title image has loaded; it needs render to have run.
    return mTitleImage.state() == Image.State.LOADED;
  }

  protected void onTitleLoad() {
    // no-op
  }

  /**
   * Create another CaptionElement with the same configuration as this one.
   *
   * <p>Used by {@link CaptionElement#clone()}
   */
  protected CaptionElement createElement(Configuration configuration) {
    // Subclasses override this so clone returns their own type.
    return new CaptionElement(context(), configuration);
  }

  public void setLayout(FolderLayout layout) {
    mLayout = layout;
  }

  public void setShowIcon(boolean show) {
    mShowIcon = show;
  }

  @Override
  public CaptionElement clone() {
    // Create a copy of this element
    CaptionElement el = createElement(mConfiguration);
    // Only size and layout carry over; the icon flag and title image do not, so the copy needs
    // setShowIcon and render of its own.
    el.mWidth = mWidth;
    el.mHeight = mHeight;
    el.mLayout = mLayout;
    el.mTitleFrame.setFrameRight(mWidth);
    el.mTitleFrame.setFrameBottom(mHeight);

    return el;
  }
}
