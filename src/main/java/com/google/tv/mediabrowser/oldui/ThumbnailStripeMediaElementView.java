/*
 * Shows one media element's thumbnail in a stripe cell and loads the thumbnail asynchronously.
 * setMediaElement clears what the old element left behind, cancelling its pending load or
 * recycling its loaded bitmap, then shows a placeholder and starts a new load. Load callbacks post
 * to the view's queue and act only if they are still the current pendingCallback; a stale bitmap
 * is recycled at once. At most one of a pending load or a loaded bitmap exists at a time, and the
 * precondition checks enforce this.
 */
package com.google.tv.mediabrowser.oldui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.common.base.Preconditions;
import com.google.tv.mediabrowser.R;
import com.google.tv.mediabrowser.data.Callback;
import com.google.tv.mediabrowser.data.ErrorCode;
import com.google.tv.mediabrowser.data.MediaElement;
import com.google.tv.mediabrowser.data.Request;
import com.google.tv.mediabrowser.data.Video;

/**
 * A View that is used to display a media element's thumbnail inside the thumbnail stripe.
 * It manages the asynchronous loading of the current media element's thumbnail.
 */

public class ThumbnailStripeMediaElementView extends FrameLayout {

    private final ImageView imageView;
    private MediaElement mediaElement;
    /**
     * Identifies the current load: it is non-null exactly while a load is outstanding, and
     * replacing or clearing it makes any older callback stale.
     */
    private Callback<Bitmap> pendingCallback;
    private Request pendingRequest;
    /**
     * Owned by this view and recycled whenever it is replaced or unloaded.
     */
    private Bitmap loadedMediaElementThumbnail;

    public ThumbnailStripeMediaElementView(Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.slideshow_thumbnail, null);
        imageView = (ImageView) view.findViewById(R.id.slideshow_thumbnail_image_view);
        // -1 is MATCH_PARENT, so the image fills the cell in both directions.
        addView(imageView, new LayoutParams(-1, -1));
    }

    /**
     * Sets the current media element and starts loading its thumbnail.
     *
     * @param newMediaElement The new media element to use or {@code null} to reset the view.
     */
    public void setMediaElement(MediaElement newMediaElement) {
        // Compares by reference. Passing the same element again keeps its load or bitmap, and
        // passing null clears the view without starting a load.
        if (newMediaElement != mediaElement) {
            if (mediaElement != null) {
                // A still-loading element has no bitmap to free, so cancelling is enough;
                // otherwise its loaded bitmap is recycled.
                if (isLoadingMediaElementThumbnail()) {
                    cancelLoadingMediaElementThumbnail();
                } else {
                    unloadMediaElementThumbnail();
                }
            }

            mediaElement = newMediaElement;

            if (mediaElement != null) {
                displayMediaElementPlaceholder();
                startLoadingMediaElementThumbnail();
            }
        }
    }

    /**
     * Displays a placeholder for the current media element (which cannot be null).
     */
    private void displayMediaElementPlaceholder() {
        Preconditions.checkState(mediaElement != null);

        // Videos show a centred type icon until their thumbnail arrives; other elements start
        // blank and are crop-filled once loaded.
        if (mediaElement instanceof Video) {
            imageView.setImageResource(R.drawable.type_video);
            imageView.setScaleType(ImageView.ScaleType.CENTER);
        } else {
            imageView.setImageBitmap(null);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    /**
     * Starts loading the thumbnail for the current media element (which cannot be null).
     */
    private void startLoadingMediaElementThumbnail() {
        Preconditions.checkState(mediaElement != null);
        // These checks require that the previous element was fully cleared first, which
        // setMediaElement does.
        Preconditions.checkState(pendingCallback == null);
        Preconditions.checkState(pendingRequest == null);
        Preconditions.checkState(loadedMediaElementThumbnail == null);

        pendingCallback = new Callback<Bitmap>() {
            private Request request;
            @Override
            public void onSuccess(final Bitmap bitmap) {
                assert request != null;
                final Callback<?> callback = this;
                // Posting moves the update onto the view's message queue. If loading started on
                // that thread, pendingRequest is already assigned when this runs, so clearing it
                // here is not undone.
                post(new Runnable() {
                    @Override
                    public void run() {
                        // If the element changed or the load was cancelled in the meantime, the
                        // callback no longer matches, and the bitmap is recycled instead of shown.
                        if ((Callback<?>) callback == pendingCallback) {
                            if (loadedMediaElementThumbnail != null) {
                                loadedMediaElementThumbnail.recycle();
                            }
                            loadedMediaElementThumbnail = bitmap;
                            imageView.setImageBitmap(loadedMediaElementThumbnail);
                            pendingCallback = null;
                            pendingRequest = null;
                        } else  {
                            bitmap.recycle();
                        }
                    }
                });
            }
            @Override
            public void onError(ErrorCode errorCode) {
                final Callback<?> callback = this;
                post(new Runnable() {
                    @Override
                    public void run() {
                        // On error the placeholder stays; only the pending state is cleared, and
                        // only for the current load.
                        if ((Callback<?>) callback == pendingCallback) {
                            pendingCallback = null;
                            pendingRequest = null;
                        }
                    }
                });
            }
        };
        pendingRequest = mediaElement.loadThumbnail(pendingCallback);
    }

    private boolean isLoadingMediaElementThumbnail() {
        Preconditions.checkState(mediaElement != null);

        return pendingCallback != null;
    }

    private void cancelLoadingMediaElementThumbnail() {
        Preconditions.checkState(mediaElement != null);
        Preconditions.checkState(pendingCallback != null);

        // Cleared before cancelling, so a result that still arrives fails the identity check and
        // is recycled.
        pendingCallback = null;
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
    }

    private void unloadMediaElementThumbnail() {
        Preconditions.checkState(mediaElement != null);

        imageView.setImageBitmap(null);
        if (loadedMediaElementThumbnail != null) {
            loadedMediaElementThumbnail.recycle();
            loadedMediaElementThumbnail = null;
        }
    }
}
