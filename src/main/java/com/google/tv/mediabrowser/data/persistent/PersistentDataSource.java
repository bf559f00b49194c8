/*
 * Presents a data source that binds to a service in this app's own package and forwards each
 * request to a ServiceDataSource once the binding is up. Requests made while no connection exists
 * are queued in a shared set and run as a batch when onServiceConnected fires. Requests made while
 * connected run at once. Each returned Request can be cancelled either while queued, which drops
 * it from the set, or after it has run, which cancels the underlying request. destroy ends the
 * binding.
 */
package com.google.tv.mediabrowser.data.persistent;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.tv.mediabrowser.MyLog;
import com.google.tv.mediabrowser.RequestTrace;
import com.google.tv.mediabrowser.data.CacheStrategy;
import com.google.tv.mediabrowser.data.Callback;
import com.google.tv.mediabrowser.data.DataSource;
import com.google.tv.mediabrowser.data.MediaElement;
import com.google.tv.mediabrowser.data.MediaFolder;
import com.google.tv.mediabrowser.data.Photo;
import com.google.tv.mediabrowser.data.Request;
import com.google.tv.mediabrowser.data.SortOrder;
import com.google.tv.mediabrowser.data.service.ServiceDataSource;
import com.google.tv.mediabrowser.service.IDataService;

import java.util.Map;
import java.util.Set;

public class PersistentDataSource implements DataSource {

  final Context mContext;
  final String mDataSourceName;
  /**
   * Holds requests created before a connection exists. flushWaitingRequests empties it and cancel
   * removes from it. It is a plain HashSet, so queued requests run in no fixed order.
   */
  final Set<ConnectedDataSourceRequest> mWaitingRequests;
  final ServiceConnection mBoundServiceConnection;

  /**
   * Null until onServiceConnected and again after onServiceDisconnected. Whether it is null
   * decides whether a new request runs or queues.
   */
  ServiceDataSource mConnectedDataSource;

  public PersistentDataSource(Context context, String dataSourceName) {
    mContext = context;
    mDataSourceName = dataSourceName;
    mWaitingRequests = Sets.newHashSet();

    // The action is the fixed prefix plus the data source name. setPackage limits resolution to
    // this app's own package.
    Intent dataServiceIntent =
        new Intent("com.google.tv.mediabrowser.service." + dataSourceName);
    dataServiceIntent.setPackage(context.getPackageName());

    mBoundServiceConnection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
        IDataService connectedDataService = IDataService.Stub.asInterface(service);
        // Passing this object as the target makes getName and every decoded element refer back to
        // this PersistentDataSource. Later thumbnail or photo loads from those elements therefore
        // also go through the queueing logic.
        mConnectedDataSource = new ServiceDataSource(connectedDataService, PersistentDataSource.this);

        flushWaitingRequests();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
        mConnectedDataSource = null;
      }
    };

    try {
      context.bindService(dataServiceIntent, mBoundServiceConnection, Context.BIND_AUTO_CREATE);
    } catch (SecurityException e) {
      // If binding is refused, the error is only logged. No connection callback follows, so new
      // requests keep queuing.
      MyLog.e(this, "bindService(" + dataServiceIntent + ")", e);
    }
  }

  @Override
  public String getName() {
    return mDataSourceName;
  }

  @Override
  public Request requestDataItems(final Uri uri, final Set<String> allowedServices,
      final SortOrder sortOrder, final CacheStrategy cacheStrategy,
      final Callback<MediaFolder> callback) {
    return new ConnectedDataSourceRequest() {
      @Override
      protected Request execute(ServiceDataSource connectedDataSource) {
        return connectedDataSource.requestDataItems(
            uri, allowedServices, sortOrder, cacheStrategy, callback);
      }
    };
  }

  @Override
  public Request requestThumbnail(final MediaElement mediaElement,
      final Callback<Bitmap> callback) {
    return new ConnectedDataSourceRequest() {
      @Override
      protected Request execute(ServiceDataSource connectedDataSource) {
        return connectedDataSource.requestThumbnail(mediaElement, callback);
      }
    };
  }

  @Override
  public Request requestPhoto(final Photo photo, final Callback<Bitmap> callback) {
    return new ConnectedDataSourceRequest() {
      @Override
      protected Request execute(ServiceDataSource connectedDataSource) {
        return connectedDataSource.requestPhoto(photo, callback);
      }
    };
  }

  public void destroy() {
    mContext.unbindService(mBoundServiceConnection);
  }

  final void flushWaitingRequests() {
    // Copying and then clearing empties the set before any request runs, so the loop walks a
    // snapshot that later changes to the set cannot affect.
    Set<ConnectedDataSourceRequest> requestsToExecute = ImmutableSet.copyOf(mWaitingRequests);
    mWaitingRequests.clear();

    for (ConnectedDataSourceRequest requestToExecute : requestsToExecute) {
      requestToExecute.execute();
    }
  }

  @Override
  public Request updateDataItem(
      final MediaElement mediaElement, final Map<String, String> data,
      final Callback<MediaElement> callback) {
    return new ConnectedDataSourceRequest() {
      @Override
      protected Request execute(ServiceDataSource connectedDataSource) {
        return connectedDataSource.updateDataItem(mediaElement, data, callback);
      }
    };
  }

  /**
   * Base for deferred requests. A subclass only supplies how to issue the call on a connected
   * ServiceDataSource, and construction itself either issues the call or queues it.
   */
  public abstract class ConnectedDataSourceRequest implements Request {

    /**
     * Null while the request is queued and set once it runs; cancel checks this field to choose
     * its path.
     */
    Request mUnderlyingRequest;

    public ConnectedDataSourceRequest() {
      if (mConnectedDataSource != null) {
        execute();
      } else {
        mWaitingRequests.add(this);
      }
    }

    @Override
    public final void cancel() {
      RequestTrace.canceled(this);
      if (mUnderlyingRequest != null) {
        mUnderlyingRequest.cancel();
      } else {
        mWaitingRequests.remove(this);
      }
    }

    private void execute() {
      // Reads the current connection. When called from flushWaitingRequests, this is the one just
      // created in onServiceConnected.
      mUnderlyingRequest = execute(mConnectedDataSource);
    }

    protected abstract Request execute(ServiceDataSource connectedDataSource);

  }
}
