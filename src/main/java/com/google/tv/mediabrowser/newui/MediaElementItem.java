/*
 * Binds one media element to an item view whose caption, icon and label children are looked up
 * once in the constructor. The controller is stored as the view's tag under R.id.controller, so
 * fromView can recover it from the view later. Thumbnail loading goes to an inner
 * MediaElementThumbnail, which forwards selection to onSelect and fetching to the abstract
 * requestThumbnail. setMediaElement starts a thumbnail load, while setMediaElementSimple only sets
 * the thumbnail background; both fill the icon and label, or blank them in placeholder mode.
 */
package com.google.tv.mediabrowser.newui;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.tv.mediabrowser.R;
import com.google.tv.mediabrowser.data.Callback;
import com.google.tv.mediabrowser.data.MediaElement;
import com.google.tv.mediabrowser.data.Request;
import com.google.tv.mediabrowser.photos.PhotosThumbnailConfigurator;

/**
 * Handles UI for a common item representing a {@link MediaElement}.
 */
public abstract class MediaElementItem {

    private final View mItemView;
    private final View mCaptionView;
    private final TextView mLabelView;
    private final ImageView mIconView;
    private final MediaElementThumbnail mThumbnail;

    private MediaElement mMediaElement;
    private boolean mPlaceholderOnly;

    /**
     * Returns null for a view never handed to the constructor, since its tag under R.id.controller
     * is then unset.
     */
    public static MediaElementItem fromView(View itemView) {
        return (MediaElementItem) itemView.getTag(R.id.controller);
    }

    public MediaElementItem(View itemView) {
        itemView.getContext();
        mItemView = itemView;
        mCaptionView = itemView.findViewById(R.id.caption);
        mIconView = (ImageView)itemView.findViewById(R.id.icon);
        mLabelView = (TextView)itemView.findViewById(R.id.label);
        // This tag is what fromView reads back to find the controller for a view.
        itemView.setTag(R.id.controller, this);
        // The thumbnail container is found inside the item, and MediaElementThumbnail then looks
        // up its own image and type views inside that container.
        View thumbnail = itemView.findViewById(R.id.thumbnail);
        mThumbnail = new MediaElementThumbnail(thumbnail,
                new PhotosThumbnailConfigurator()) {
            @Override protected void onSelect() {
                // Selecting the thumbnail counts as a plain select, never as play.
                MediaElementItem.this.onSelect(false);
            }

            @Override protected Request requestThumbnail(Callback<Bitmap> callback) {
                return MediaElementItem.this.requestThumbnail(callback);
            }
        };
    }

    /**
     * This is read only while an element is bound, so it must be set before setMediaElement or
     * setMediaElementSimple to take effect.
     */
    public final void setPlaceholderOnly(boolean placeholderOnly) {
        mPlaceholderOnly = placeholderOnly;
    }

    public final void setMediaElement(MediaElement mediaElement) {
        mMediaElement = mediaElement;
        mThumbnail.setMediaElement(mediaElement);
        // A null element blanks the icon and label but leaves the caption visibility as the
        // previous element set it.
        if (mediaElement == null) {
            mIconView.setImageBitmap(null);
            mLabelView.setText("");
        } else {
            boolean showCaptions = MediaElementUtils.showElementCaptions(mediaElement);
            mCaptionView.setVisibility(showCaptions ? View.VISIBLE : View.GONE);
            // Placeholder mode keeps the caption row but shows no icon and sets the label to a
            // single space rather than the empty text used for null.
            if (mPlaceholderOnly) {
                mIconView.setImageBitmap(null);
                mLabelView.setText(" ");
            } else {
                int iconResourceId = MediaElementUtils.getIconResourceId(mediaElement);
                // A value of -1 from getIconResourceId means no icon, so the image is cleared
                // instead of loaded from resources.
                if (iconResourceId == -1) {
                    mIconView.setImageBitmap(null);
                } else {
                    mIconView.setImageResource(iconResourceId);
                }
                mLabelView.setText(mediaElement.getName());
            }
        }
    }

    /**
     * Binds like setMediaElement except that the thumbnail only updates its background, so no
     * thumbnail request is made and none pending is canceled.
     */
    public final void setMediaElementSimple(MediaElement mediaElement) {
        mMediaElement = mediaElement;
        mThumbnail.setBackground(mediaElement);
        if (mediaElement == null) {
            mIconView.setImageBitmap(null);
            mLabelView.setText("");
        } else {
            boolean showCaptions = MediaElementUtils.showElementCaptions(mediaElement);
            mCaptionView.setVisibility(showCaptions ? View.VISIBLE : View.GONE);
            if (mPlaceholderOnly) {
                mIconView.setImageBitmap(null);
                mLabelView.setText(" ");
            } else {
                int iconResourceId = MediaElementUtils.getIconResourceId(mediaElement);
                if (iconResourceId == -1) {
                    mIconView.setImageBitmap(null);
                } else {
                    mIconView.setImageResource(iconResourceId);
                }
                mLabelView.setText(mediaElement.getName());
            }
        }
    }

    public final MediaElement getMediaElement() {
        return mMediaElement;
    }

    /**
     * Sets whether the service icon must be visible.
     */
    public final void setServiceIconVisible(boolean iconVisible) {
        // GONE rather than INVISIBLE, so the hidden icon gives up its layout space.
        mIconView.setVisibility(iconVisible ? View.VISIBLE : View.GONE);
    }

    public final void setSelectable(boolean selectable) {
        // Selectable items take focus in both key and touch mode; a click goes to onSelect(false)
        // and the play key to onSelect(true).
        if (selectable) {
            mItemView.setFocusable(true);
            mItemView.setFocusableInTouchMode(true);
            mItemView.setClickable(true);
            mItemView.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   onSelect(false);
               }
            });
            mItemView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only a key-down of MEDIA_PLAY is consumed; every other key returns false, so
                    // normal focus navigation and click handling still run.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_MEDIA_PLAY:
                                onSelect(true);
                                return true;
                        }
                    }
                    return false;
                }
            });
        } else {
            mItemView.setFocusable(false);
            mItemView.setFocusableInTouchMode(false);
            mItemView.setClickable(false);
        }
    }

    /**
     * Callback fired when an element is selected.
     * @param play true if the selection was performed using
     *   the play key.
     */
    protected void onSelect(boolean play) {
        // default implementation does nothing.
    }

    /**
     * Supplies the thumbnail bitmap for the current element; the returned Request lets
     * MediaElementThumbnail cancel it when the element changes.
     */
    protected abstract Request requestThumbnail(Callback<Bitmap> callback);

}
