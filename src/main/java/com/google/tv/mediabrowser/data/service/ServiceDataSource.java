/*
 * Turns data source calls into requests on a bound IDataService and converts its callbacks into
 * typed results. Each call builds a DataSourceRequest whose constructor assigns a request id and
 * issues the service call at once. It then routes whatever the service sends back to the caller's
 * Callback, decoding data items through mDecoder. Image results pass through
 * BitmapProvidingCallback, which turns raw bytes into a Bitmap under a lock shared by the whole
 * source. Cancelling passes the request id to the service.
 */
package com.google.tv.mediabrowser.data.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.RemoteException;

import com.google.common.base.Function;
import com.google.tv.mediabrowser.MyLog;
import com.google.tv.mediabrowser.RequestTrace;
import com.google.tv.mediabrowser.data.CacheStrategy;
import com.google.tv.mediabrowser.data.Callback;
import com.google.tv.mediabrowser.data.DataSource;
import com.google.tv.mediabrowser.data.ErrorCode;
import com.google.tv.mediabrowser.data.MediaElement;
import com.google.tv.mediabrowser.data.MediaFolder;
import com.google.tv.mediabrowser.data.Photo;
import com.google.tv.mediabrowser.data.Request;
import com.google.tv.mediabrowser.data.SortOrder;
import com.google.tv.mediabrowser.photos.DataItemMappingFunction;
import com.google.tv.mediabrowser.service.AuthenticationToken;
import com.google.tv.mediabrowser.service.DataItem;
import com.google.tv.mediabrowser.service.DataItemRequest;
import com.google.tv.mediabrowser.service.IDataService;
import com.google.tv.mediabrowser.service.IResultCallback;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ServiceDataSource implements DataSource {
  // Only one image decode at a time.
  protected final Lock singleDecode = new ReentrantLock();

  protected final IDataService mDataService;
  /**
   * Either this object or the source that owns it. getName and the decoder both use it, so
   * elements built from service results point at the owner.
   */
  protected final DataSource mTargetDataSource;

  /**
   * Counter for request ids, read and incremented in each DataSourceRequest constructor; ids start
   * at 0.
   */
  protected volatile int mNextDataServiceRequestId;
  /**
   * Maps each DataItem the service returns to a ServiceElement built against the target source.
   */
  protected Function<DataItem,ServiceElement> mDecoder;

  public ServiceDataSource(IDataService dataService) {
    this.mDataService = dataService;
    mTargetDataSource = this;
    mDecoder = new DataItemMappingFunction(mTargetDataSource);
  }

  public ServiceDataSource(IDataService dataService, DataSource targetDataSource) {
    mDataService = dataService;
    mTargetDataSource = targetDataSource;
    mDecoder = new DataItemMappingFunction(mTargetDataSource);
  }

  @Override
  public String getName() {
    return mTargetDataSource.getName();
  }

  @Override
  public Request requestThumbnail(MediaElement mediaElement, Callback<Bitmap> callback) {
    // Only a ServiceElement carries a DataItem; any other MediaElement fails the cast with
    // ClassCastException.
    return loadThumbnailTo(((ServiceElement) mediaElement).dataItem, callback);
  }

  @Override
  public Request requestPhoto(Photo photo, Callback<Bitmap> callback) {
    return loadPhotoTo(((ServicePhoto) photo).dataItem, callback);
  }

  @Override
  public Request requestDataItems(final Uri uri, final Set<String> allowedServices,
      final SortOrder sortOrder, final CacheStrategy cacheStrategy,
      final Callback<MediaFolder> callback) {
    // The service answers with a data item, which the result callback decodes through mDecoder
    // before handing it on.
    return new DataSourceRequest<MediaFolder>(callback) {

      @Override
      protected void execute(
          IDataService connectedDataService, int requestId, IResultCallback callback)
          throws RemoteException {
        DataItemRequest dataItemRequest = new DataItemRequest();
        dataItemRequest.id = requestId;
        dataItemRequest.uri = uri;
        dataItemRequest.allowedServices = allowedServices;
        dataItemRequest.sortOrder = sortOrder;
        dataItemRequest.cacheStrategy = cacheStrategy;
        connectedDataService.requestItems(dataItemRequest, callback);
      }
    };
  }

  public Request loadThumbnailTo(final DataItem dataItem, Callback<Bitmap> callback) {
    // Wrapping the caller's callback lets the service reply with either encoded bytes or a ready
    // Bitmap.
    BitmapProvidingCallback bitmapCallback = new BitmapProvidingCallback(callback);
    return new DataSourceRequest<Object>(bitmapCallback) {
      @Override
      protected void execute(
          IDataService connectedDataService, int requestId, IResultCallback callback)
          throws RemoteException {
        connectedDataService.requestThumbnail(dataItem, 250, 200, requestId, callback);
      }
    };
  }

  public Request loadPhotoTo(final DataItem dataItem, Callback<Bitmap> callback) {
    BitmapProvidingCallback bitmapCallback = new BitmapProvidingCallback(callback);
    return new DataSourceRequest<Object>(bitmapCallback) {
      @Override
      protected void execute(
          IDataService connectedDataService, int requestId, IResultCallback callback)
          throws RemoteException {
        connectedDataService.requestPhoto(dataItem, 1900, 1000, requestId, callback);
      }
    };
  }

  @Override
  public Request updateDataItem(
      final MediaElement mediaElement, final Map<String, String> data,
      final Callback<MediaElement> callback) {
    return new DataSourceRequest<MediaElement>(callback) {
      @Override
      protected void execute(
          IDataService connectedDataService, int requestId, IResultCallback callback)
          throws RemoteException {
        // The cast runs inside execute, which the DataSourceRequest constructor calls. A
        // non-service element therefore fails while the request is still being created.
        DataItem dataItem = ((ServiceElement)mediaElement).dataItem ;
        connectedDataService.updateDataItem(dataItem, data, requestId, callback);
      }
    };
  }

  /**
   * Issues its service call from the constructor, so the service already has the call by the time
   * the Request is returned.
   */
  abstract class DataSourceRequest<T> implements Request {
    final int mRequestId;

    @SuppressWarnings("unchecked")
    public DataSourceRequest(final Callback<T> callback) {
      // This is the only place ids are assigned: three requests in a row get 0, 1 and 2.
      mRequestId = mNextDataServiceRequestId++;
      // Each result method ignores the id it is given, because this stub belongs to one request.
      // Each casts its result to T unchecked, so a type mismatch shows up as ClassCastException
      // where the callback uses the value.
      IResultCallback resultCallback = new IResultCallback.Stub() {

        public void errorOccured(int requestId, ErrorCode errorCode) {
          callback.onError(errorCode);
        }

        public void receivedBitmap(int requestId, Bitmap result) {
          callback.onSuccess((T) result);
        }

        public void receivedByteArray(int requestId, byte[] result) {
          callback.onSuccess((T) result);
        }

        public void receivedDataItem(int requestId, DataItem result) {
          callback.onSuccess((T) mDecoder.apply(result));
        }

        public void receivedAuthenticationToken(int requestId, AuthenticationToken token) {
          callback.onSuccess((T) token);
        }

        public void receivedBoolean(int requestId, boolean result) {
          callback.onSuccess((T) Boolean.valueOf(result));
        }
      };
      try {
        execute(mDataService, mRequestId, resultCallback);
      } catch (RemoteException e) {
        // A failed remote call is reported through the same callback as a service-side error, with
        // an INTERNAL error code.
        callback.onError(new ErrorCode(ErrorCode.ErrorType.INTERNAL, "Internal error"));
      }
    }

    @Override
    public final void cancel() {
      RequestTrace.canceled(this);
      try {
        // Forwards this request's id to the service; a RemoteException here is logged and not
        // rethrown.
        mDataService.cancelRequest(mRequestId);
      } catch (RemoteException e) {
        MyLog.e(this, "cancel()", e);
      }
    }

    protected abstract void execute(IDataService connectedDataService, int requestId,
        IResultCallback callback) throws RemoteException;

  }

  /**
   * Adapter for thumbnails and photos. It receives the raw service result as Object and hands the
   * caller a Bitmap, or null when decoding fails.
   */
  private class BitmapProvidingCallback implements Callback<Object> {

    private final Callback<Bitmap> callback;

    public BitmapProvidingCallback(Callback<Bitmap> callback) {
      this.callback = callback;
    }

    @Override
    public void onSuccess(Object value) {
      Bitmap bmp;
      if (value instanceof byte[]) {
        try {
          // Holding the lock across both decode passes makes all thumbnail and photo decodes of
          // this source run one at a time.
          singleDecode.lock();
          byte[] array = (byte[]) value;
          // First decode with inJustDecodeBounds=true to check dimensions
          final BitmapFactory.Options options = new BitmapFactory.Options();
          options.inJustDecodeBounds = true;
          // With inJustDecodeBounds set, this pass only fills outWidth and outHeight and builds no
          // bitmap.
          BitmapFactory.decodeByteArray(array, 0, array.length, options);

          BitmapFactory.Options options2;
          // The larger side decides the config. A 300x200 image (max 300) keeps the default
          // config, while a 300x500 image (max 500) is decoded as ARGB_8888. Dithering is off in
          // both cases.
          if (Math.max(options.outWidth, options.outHeight) < 400) {
            options2 = new BitmapFactory.Options();
            options2.inDither = false;
          } else {
            options2 = new BitmapFactory.Options();
            options2.inDither = false;
            options2.inPreferredConfig = Bitmap.Config.ARGB_8888;
          }
          bmp = BitmapFactory.decodeByteArray(array, 0, array.length, options2);
        } finally {
          singleDecode.unlock();
        }
      } else {
        // Any non-byte result, including null, is taken to be a Bitmap already.
        bmp = (Bitmap) value;
      }
      callback.onSuccess(bmp);
    }

    @Override
    public void onError(ErrorCode errorCode) {
      callback.onError(errorCode);
    }
  }
}
