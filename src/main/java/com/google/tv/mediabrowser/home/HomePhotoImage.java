/*
 * Supplies a photo's bitmap, either from a bitmap passed in or loaded asynchronously through the
 * photo provider. Each load notes a request counter, and every result is handled on a Task that
 * first checks the counter still matches; cancelLoadingBitmap raises the counter, so results from
 * a cancelled load are dropped. A usable bitmap goes through HomeBitmaps.prepare, then to
 * bitmapLoaded, then to the photoBitmapLoaded hook. Too-small or config-less bitmaps are recycled
 * and reported as load errors.
 */
package com.google.tv.mediabrowser.home;

import android.graphics.Bitmap;

import com.google.tv.libraries.leonardo.Image;
import com.google.tv.libraries.leonardo.LeonardoContext;
import com.google.tv.libraries.leonardo.Task;
import com.google.tv.mediabrowser.MyLog;
import com.google.tv.mediabrowser.data.BasicCallback;
import com.google.tv.mediabrowser.data.Callback;
import com.google.tv.mediabrowser.data.ErrorCode;
import com.google.tv.mediabrowser.data.Photo;
import com.google.tv.mediabrowser.data.Request;

class HomePhotoImage extends Image {
    /**
     * Squared to give a minimum pixel area rather than a per-side minimum: 1000x250 (250000)
     * passes, 600x400 (240000) fails.
     */
    private static final int IMAGE_MIN_DIM = 500;
    private final Photo mPhoto;
    private Request mCurrentRequest;
    /**
     * Incremented on every cancel; callbacks compare it against the value noted when their load
     * started.
     */
    private int mRequestCounter;
    private HomePhotoProvider mPhotoProvider;
    private final Bitmap mBitmap;
    private LeonardoContext mContext;

    HomePhotoImage(HomePhotoProvider photoProvider, LeonardoContext context, Photo photo) {
        super(context);
        mContext = context;
        mPhoto = photo;
        mBitmap = null;
        mPhotoProvider = photoProvider;
        setName(photo.getPath());
    }

    /**
     * Unlike the other constructor, this one sets no name, and loading skips the provider
     * entirely.
     */
    HomePhotoImage(HomePhotoProvider photoProvider, LeonardoContext context, Photo photo,
                   Bitmap bitmap) {
        super(context);
        mContext = context;
        mPhoto = photo;
        mPhotoProvider = photoProvider;
        mBitmap = bitmap;
    }

    @Override
    protected void unloadBitmap(Bitmap loadedBitmap) {
        // nothing to do here
    }

    /**
     * Loads the photo through the photo provider, or uses the given bitmap if there is one
     */
    @Override
    protected void startLoadingBitmap() {
        if (mBitmap != null) {
            bitmapLoaded(mBitmap);
        } else {
            // Noted now so callbacks arriving after a cancel can tell that they are stale.
            final int currentRequestCounter = mRequestCounter;

            Callback<Bitmap> loadPhotoCallback = new BasicCallback<Bitmap>() {
                @Override
                public void onSuccess(final Bitmap bitmap) {
                    // Also rejects bitmaps whose config is null before any preparation.
                    if (bitmap.getWidth() * bitmap.getHeight() >=
                            IMAGE_MIN_DIM * IMAGE_MIN_DIM &&
                            bitmap.getConfig() != null) {
                        // check if its a valid bitmap
                        new Task(mContext) {
                            @Override
                            protected void execute() {
                                // Checked inside the Task rather than in the callback, so a cancel
                                // between the callback and the task run still discards the result.
                                if (currentRequestCounter == mRequestCounter) {
                                    final Bitmap preparedBitmap = HomeBitmaps.prepare(bitmap);
                                    bitmapLoaded(preparedBitmap);
                                    photoBitmapLoaded(preparedBitmap);
                                } else {
                                    bitmap.recycle();
                                }
                            }
                        };
                    } else {
                        // so... this is not a valid bitmap. we need to call bitmapLoadError()
                        // recycle the bitmap
                        bitmap.recycle();
                        new Task(mContext) {
                            @Override
                            protected void execute() {
                                if (currentRequestCounter == mRequestCounter) {
                                    bitmapLoadError();
                                }
                            }
                        };
                    }
                }

                @Override
                public void onError(ErrorCode code) {
                    MyLog.e(HomeFragment.class, "Error when loading photo: " + code.getMessage());
                    new Task(mContext) {
                        @Override
                        protected void execute() {
                            if (currentRequestCounter == mRequestCounter) {
                                bitmapLoadError();
                            }
                        }
                    };
                }
            };

            // Kept so that cancelLoadingBitmap can cancel the provider request.
            mCurrentRequest = mPhotoProvider.loadPhotoImage(mPhoto, loadPhotoCallback);
        }
    }

    /**
     * Cancels existing request
     */
    @Override
    protected void cancelLoadingBitmap() {
        // The counter is raised before cancelling, so a result already on its way is ignored even
        // if cancel cannot stop it.
        mRequestCounter++;
        if (mCurrentRequest != null) {
            mCurrentRequest.cancel();
            mCurrentRequest = null;
        }
    }

    /**
     * Empty hook for subclasses; it runs right after bitmapLoaded with the same prepared bitmap.
     */
    protected void photoBitmapLoaded(Bitmap bitmap) {
    }
}
