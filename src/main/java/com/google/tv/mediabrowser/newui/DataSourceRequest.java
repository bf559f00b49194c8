package com.google.tv.mediabrowser.newui;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;

import com.google.tv.mediabrowser.RequestTrace;
import com.google.tv.mediabrowser.data.BasicCallback;
import com.google.tv.mediabrowser.data.CacheStrategy;
import com.google.tv.mediabrowser.data.Callback;
import com.google.tv.mediabrowser.data.DataSource;
import com.google.tv.mediabrowser.data.ErrorCode;
import com.google.tv.mediabrowser.data.MediaFolder;
import com.google.tv.mediabrowser.data.Request;
import com.google.tv.mediabrowser.data.SortOrder;

import java.util.Set;

/**
 * A request to a {@link DataSource}. This class allows deferred
 * execution and automatic delivery to the UI thread.
 */
public abstract class DataSourceRequest<T> implements Request {

    Request mUnderlyingRequest;
    private boolean mIsRunning = true;

    /**
     * Creates a new request.
     * @param context the {@link Context} to use to get the main
     *   UI thread.
     * @param callback the {@link Callback} to use to deliver the
     *   result or the error. The callback is delivered on the UI
     *   thread.
     * @param delayMillis a delay before dispatching the request
     *   in milliseconds. If this value is zero, the request is
     *   not delayed.
     */
    public DataSourceRequest(Context context, final Callback<T> callback, long delayMillis) {
        // These callbacks are not thread safe but they should always
        // be called on the UI thread.
        final Handler handler = new Handler(context.getMainLooper());
        final Callback<T> dataSourceCallback = new BasicCallback<T>() {

            @Override
            public void onSuccess(final T data) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // The first delivery or a cancel clears the flag, so later results are
                        // dropped. A dropped Bitmap is recycled because no one else will get it.
                        if (mIsRunning) {
                            mIsRunning = false;
                            callback.onSuccess(data);
                        } else {
                            // This can only happen if the request is canceled
                            // after being delivered to the UI thread and before
                            // this runnable runs.
                            if (data instanceof Bitmap) {
                                // Bitmaps are recycled so we must recycle this
                                // one.
                                ((Bitmap)data).recycle();
                            }
                        }
                    }
                });
            }

            @Override
            public void onError(final ErrorCode errorCode) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Errors after a cancel or after a first delivery are dropped silently.
                        if (mIsRunning) {
                            mIsRunning = false;
                            callback.onError(errorCode);
                        }
                    }
                });
            }
        };

        // With zero delay the call is made right away, on the constructor's thread. With a delay,
        // execute is skipped if the request is canceled before the delay ends.
        if (delayMillis == 0) {
            mUnderlyingRequest = execute(dataSourceCallback);
        } else {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (mIsRunning) {
                        mUnderlyingRequest = execute(dataSourceCallback);
                    }
                }
            }, delayMillis);
        }

    }

    /** {@inheritDoc} */
    @Override
    public final void cancel() {
        RequestTrace.canceled(this);
        if (mIsRunning) {
            mIsRunning = false;
            if (mUnderlyingRequest != null) {
                mUnderlyingRequest.cancel();
            }
        }
    }

    /**
     * Executes a real request. This method is called after the delay
     * has expired.
     * @param callback the callback to use.
     * @return the request to return as result for
     *   {@link #cancel()} to be effective.
     */
    protected abstract Request execute(Callback<T> callback);

    /**
     * Creates a new request.
     * @param context the {@link Context} to use to get the main
     *   UI thread.
     * @param callback the {@link Callback} to use to deliver the
     *   result or the error. The callback is delivered on the UI
     *   thread.
     */
    public DataSourceRequest(Context context, final Callback<T> callback) {
        this(context, callback, 0L);
    }

    public static DataSourceRequest<MediaFolder> reqestDataItems(Context context,
            final DataSource dataSource, final Uri uri,
            final Set<String> allowedServices, final SortOrder sortOrder,
            final CacheStrategy cacheStrategy, final Callback<MediaFolder> callback) {
        // Uses the no-delay constructor, so the data source is called during construction.
        return new DataSourceRequest<MediaFolder>(context, callback) {
            @Override
            protected Request execute(Callback<MediaFolder> callback) {
                return dataSource.requestDataItems(uri, allowedServices, sortOrder,
                        cacheStrategy, callback);
            }
        };
    }
}
