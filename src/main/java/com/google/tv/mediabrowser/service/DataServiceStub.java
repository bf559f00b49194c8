/*
 * Wraps an IDataService and exposes it through the IDataService.Stub base, forwarding every call
 * unchanged to the wrapped instance. Results and RemoteExceptions come straight from the wrapped
 * service, and the stub keeps no state beyond that one reference.
 */
package com.google.tv.mediabrowser.service;

import android.os.RemoteException;

import java.util.Map;

/**
 * Stub which delegates all calls to a data service.
 */
public class DataServiceStub extends IDataService.Stub {
  private final IDataService service;

  /**
   * service is not checked for null; with a null reference every forwarded call fails with
   * NullPointerException.
   */
  public DataServiceStub(IDataService service) {
    this.service = service;
  }

  @Override
  public boolean cancelRequest(int id) throws RemoteException {
    return service.cancelRequest(id);
  }

  @Override
  public String getName() throws RemoteException {
    return service.getName();
  }

  @Override
  public void requestItems(DataItemRequest request,
      IResultCallback callback) throws RemoteException {
    service.requestItems(request, callback);
  }

  @Override
  public void requestPhoto(DataItem item, int width, int height, int id,
      IResultCallback callback) throws RemoteException {
    service.requestPhoto(item, width, height, id, callback);
  }

  @Override
  public void requestThumbnail(DataItem item, int width, int height, int id,
      IResultCallback callback) throws RemoteException {
    service.requestThumbnail(item, width, height, id, callback);
  }

  @Override
  public void updateDataItem(DataItem item, Map newData, int id,
      IResultCallback callback) throws RemoteException {
    service.updateDataItem(item, newData, id, callback);
  }

}
