package com.google.tv.mediabrowser.newui;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.google.tv.mediabrowser.MyLog;
import com.google.tv.mediabrowser.R;
import com.google.tv.mediabrowser.RequestTrace;
import com.google.tv.mediabrowser.data.BasicCallback;
import com.google.tv.mediabrowser.data.Callback;
import com.google.tv.mediabrowser.data.ErrorCode;
import com.google.tv.mediabrowser.data.MediaElement;
import com.google.tv.mediabrowser.data.Request;
import com.google.tv.mediabrowser.oldui.FakeCoverArt;

/**
 * Displays thumbnail for a media element.
 */
public abstract class MediaElementThumbnail {

    private static final String LOG_TAG = MediaElementThumbnail.class.getSimpleName();

    private final ImageView mElemenType;
    /** A full screen background which is optionally updated for Picassa photos **/
    private final View mFolderBackground;
    /** A fake cover art to add a border around an icon 9-patch image **/
    private final FakeCoverArt mFakeCoverArt;
    private final ShelfThumbnailView mImageView;
    private final MediaElementThumbnailConfigurator mConfigurator;

    private Request mPendingThumbnailRequest;
    private volatile Bitmap mBitmap;

    public MediaElementThumbnail(View background, MediaElementThumbnailConfigurator configurator) {
        mFolderBackground = background.findViewById(R.id.thumbnail);
        mImageView = (ShelfThumbnailView) background.findViewById(R.id.image);
        mElemenType = (ImageView) background.findViewById(R.id.type);
        mFakeCoverArt = null;
        mConfigurator = configurator;
    }

    /**
     * The old request is canceled first, so a late result for an earlier element cannot be shown
     * here.
     */
    public final void setMediaElement(final MediaElement mediaElement) {
        if (mPendingThumbnailRequest != null) {
            mPendingThumbnailRequest.cancel();
            mPendingThumbnailRequest = null;
        }

        if (mediaElement == null) {
            mImageView.setImageBitmap(null);
            mElemenType.setImageBitmap(null);
            mElemenType.setVisibility(View.GONE);
            if (mFakeCoverArt != null) {
                mFakeCoverArt.setVisibility(View.GONE);
            }
            recycleBitmap();
        } else {
            // Notify concrete class we are starting a photo download for the
            // given element
            mConfigurator.configureOnStart(mediaElement, mFolderBackground, mElemenType,
                    mImageView, mFakeCoverArt);
            recycleBitmap();
            Callback<Bitmap> thumbnailCallback = new BasicCallback<Bitmap>() {
                @Override
                public void onSuccess(Bitmap result) {
                    // The new bitmap goes into the view before the old one is recycled, so the
                    // view never draws a recycled bitmap; the new one is then kept for the next
                    // recycle.
                    mImageView.setImageBitmap(result);
                    RequestTrace.success(mPendingThumbnailRequest);
                    mElemenType.setImageBitmap(null);
                    mElemenType.setVisibility(View.GONE);
                    recycleBitmap();
                    mBitmap = result;
                }

                @Override
                public void onError(ErrorCode error) {
                    RequestTrace.error(mPendingThumbnailRequest);
                    MyLog.d(LOG_TAG, "Error loading thumbnail for: " + mediaElement);
                    // Notify the fact that the thumbnail is not available
                    mConfigurator.configureOnError(mediaElement, mFolderBackground,
                            mElemenType, mImageView, mFakeCoverArt, error);
                }
            };
            mPendingThumbnailRequest = requestThumbnail(thumbnailCallback);
        }
    }

    /**
     * Updates the background only without trying to load the element's
     * thumbnail.
     */
    public void setBackground(MediaElement mediaElement) {
        if (mediaElement == null) {
            mImageView.setImageBitmap(null);
            mElemenType.setImageBitmap(null);
            mElemenType.setVisibility(View.GONE);
            if (mFakeCoverArt != null) {
                mFakeCoverArt.setVisibility(View.GONE);
            }
        } else {
            // Notify concrete class we are starting a photo download for the
            // given element.
            mConfigurator.configureOnStart(mediaElement, mFolderBackground, mElemenType,
                        mImageView, mFakeCoverArt);
        }
        // Recycled in both branches, since the shown bitmap no longer matches the element.
        recycleBitmap();
    }


    private void recycleBitmap() {
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    /**
     * Fired when the user selects and thumbnail in single select mode.
     */
    protected void onSelect() {
        // default does nothing
    }

    /**
     * Releases the bitmap if the owner is collected without clearing the element first.
     */
    @Override
    protected void finalize() throws Throwable {
        mElemenType.setImageBitmap(null);
        recycleBitmap();
        super.finalize();
    }

    protected abstract Request requestThumbnail(Callback<Bitmap> callback);

}
