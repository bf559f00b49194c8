/*
 * Drives an IDataService synchronously for tests. Each request goes out with this object as its
 * callback, and every callback method drops its payload into one shared queue that take() then
 * waits on. Answers are matched to requests by arrival order, not by id, so callers wait for each
 * answer before sending the next request. An ErrorCode answer becomes an AssertionError.
 */
package com.google.tv.mediabrowser.service;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;

import com.google.tv.mediabrowser.data.ErrorCode;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;

/**
 * A client of one data service, bound as PersistentDataSource binds, that waits for each answer;
 * an error fails the test.
 */
public class ServiceClient extends IResultCallback.Stub {
  private final BlockingQueue<Object> mResults = new LinkedBlockingQueue<>();
  private final IDataService mService;
  private int mNextId;

  public ServiceClient(Class<? extends AbstractDataService> serviceClass) {
    // The service is created through Robolectric and bound directly by onBind, with an intent
    // whose action ends in the service's own name.
    AbstractDataService service = Robolectric.buildService(serviceClass).create().get();
    mService = IDataService.Stub.asInterface(service.onBind(
        new Intent("com.google.tv.mediabrowser.service." + service.getName())));
  }

  /** A client of a service the test bound itself. */
  public ServiceClient(IBinder binder) {
    mService = IDataService.Stub.asInterface(binder);
  }

  public DataItem requestItems(Uri uri) throws Exception {
    DataItemRequest request = new DataItemRequest();
    // Ids only increase per client; the callbacks here ignore them.
    request.id = mNextId++;
    request.uri = uri;
    mService.requestItems(request, this);
    return take();
  }

  /** The thumbnail as the service answers it: a Bitmap, or the bytes of one it had cached. */
  public Object requestThumbnail(DataItem item, int width, int height) throws Exception {
    mService.requestThumbnail(item, width, height, mNextId++, this);
    return take();
  }

  @SuppressWarnings("unchecked")
  private <T> T take() throws InterruptedException {
    // Waits up to twenty seconds; a null after that means the service never called back.
    Object result = mResults.poll(20, TimeUnit.SECONDS);
    assertNotNull("no answer", result);
    if (result instanceof ErrorCode) {
      throw new AssertionError(((ErrorCode) result).getType() + ": "
          + ((ErrorCode) result).getMessage());
    }
    // The cast is unchecked: if the service answered with another type than the caller expects, a
    // ClassCastException surfaces at the caller.
    return (T) result;
  }

  @Override
  public void receivedDataItem(int id, DataItem data) {
    mResults.add(data);
  }

  @Override
  public void receivedByteArray(int id, byte[] data) {
    mResults.add(data);
  }

  @Override
  public void receivedBitmap(int id, Bitmap data) {
    mResults.add(data);
  }

  @Override
  public void receivedAuthenticationToken(int id, AuthenticationToken data) {
    mResults.add(data);
  }

  @Override
  public void receivedBoolean(int id, boolean result) {
    // The boolean is boxed so that it fits the shared queue with the other answers.
    mResults.add(result);
  }

  @Override
  public void errorOccured(int requestID, ErrorCode error) {
    mResults.add(error);
  }
}
