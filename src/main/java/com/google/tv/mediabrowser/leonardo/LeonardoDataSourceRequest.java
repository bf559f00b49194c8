/*
 * Runs a data source request and delivers its result on the Leonardo context. The reply callback
 * wraps both success and error in a Task on that context. Each Task checks the cancel flag when it
 * runs, so cancel suppresses any result not yet handled.
 */
package com.google.tv.mediabrowser.leonardo;

import android.graphics.Bitmap;

import com.google.tv.libraries.leonardo.LeonardoContext;
import com.google.tv.libraries.leonardo.Task;
import com.google.tv.mediabrowser.data.BasicCallback;
import com.google.tv.mediabrowser.data.Callback;
import com.google.tv.mediabrowser.data.ErrorCode;
import com.google.tv.mediabrowser.data.Request;
import com.google.tv.mediabrowser.newui.DataSourceRequest;

/**
 * A base class for requests to the DataSource that work with leonardo.
 */
public abstract class LeonardoDataSourceRequest<T> {

  private final LeonardoContext context;
  private final DataSourceRequest<T> underlyingRequest;
  private boolean isCanceled;

  public LeonardoDataSourceRequest(final LeonardoContext context) {
    this.context = context;

    final Callback<T> enqueingCallback = new BasicCallback<T>() {
      @Override
      public void onSuccess(final T value) {
        new Task(context) {
          @Override
          protected void execute() {
            // Checked when the Task executes, not when the reply arrives, so a cancel in between
            // still wins. A Bitmap result that nobody will receive is recycled to free its pixels.
            if (!isCanceled) {
              LeonardoDataSourceRequest.this.onSuccess(value);
            } else if (value instanceof Bitmap) {
              ((Bitmap) value).recycle();
            }
          }
        };
      }

      @Override
      public void onError(final ErrorCode errorCode) {
        new Task(context) {
          @Override
          protected void execute() {
            if (!isCanceled) {
              LeonardoDataSourceRequest.this.onError(errorCode);
            }
          }
        };
      }
    };

    underlyingRequest = new DataSourceRequest<T>(context.context(), enqueingCallback) {
      @Override
      protected Request execute(Callback<T> callback) {
        return executeOnDataSource(enqueingCallback);
      }
    };
  }

  protected abstract Request executeOnDataSource(Callback<T> callback);

  public final void cancel() {
    // Must run on the context's thread, the same thread that reads isCanceled in the queued Tasks.
    // Repeated calls cancel the underlying request only once.
    context.checkThread();
    if (!isCanceled) {
      isCanceled = true;
      underlyingRequest.cancel();
    }
  }

  protected abstract void onSuccess(T object);

  protected abstract void onError(ErrorCode errorCode);
}
