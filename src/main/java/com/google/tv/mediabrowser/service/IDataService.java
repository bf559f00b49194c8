/*
 * Binder interface of a data service: a client asks for items, photos and thumbnails, updates an
 * item's data and cancels a request, each asynchronous call answered later through the
 * IResultCallback it passes, tagged with its request id. The client wraps the service's IBinder in
 * Proxy, which marshals the arguments into a Parcel and waits for the reply; the service extends
 * Stub, whose onTransact unmarshals the same layout, calls the matching method and writes the
 * reply. Both sides must agree on DESCRIPTOR, the transaction codes and the argument order.
 */
package com.google.tv.mediabrowser.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

/**
 * AIDL interface of a data service.
 */
public interface IDataService extends IInterface {
  public static abstract class Stub extends Binder implements IDataService {
    private static final String DESCRIPTOR = "com.google.tv.mediabrowser.service.IDataService";
    static final int TRANSACTION_cancelRequest = IBinder.FIRST_CALL_TRANSACTION;
    static final int TRANSACTION_getName = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_requestItems = IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int TRANSACTION_requestPhoto = IBinder.FIRST_CALL_TRANSACTION + 3;
    static final int TRANSACTION_requestThumbnail = IBinder.FIRST_CALL_TRANSACTION + 4;
    static final int TRANSACTION_updateDataItem = IBinder.FIRST_CALL_TRANSACTION + 5;

    public Stub() {
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Returns null for a null binder, the object itself when it lives in this process, else a
     * Proxy that sends transactions.
     */
    public static IDataService asInterface(IBinder obj) {
      if ((obj == null)) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin != null) && (iin instanceof IDataService))) {
        return ((IDataService) iin);
      }
      return new Proxy(obj);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
      switch (code) {
        case INTERFACE_TRANSACTION: {
          reply.writeString(DESCRIPTOR);
          return true;
        }
        case TRANSACTION_cancelRequest: {
          data.enforceInterface(DESCRIPTOR);
          boolean _result = this.cancelRequest(data.readInt());
          reply.writeNoException();
          reply.writeInt(((_result) ? 1 : 0));
          return true;
        }
        case TRANSACTION_getName: {
          data.enforceInterface(DESCRIPTOR);
          String _result = this.getName();
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_requestItems: {
          data.enforceInterface(DESCRIPTOR);
          DataItemRequest _arg0 = null;
          if ((0 != data.readInt())) {
            _arg0 = DataItemRequest.CREATOR.createFromParcel(data);
          }
          IResultCallback _arg1 = IResultCallback.Stub.asInterface(data.readStrongBinder());
          this.requestItems(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_requestPhoto:
        case TRANSACTION_requestThumbnail: {
          data.enforceInterface(DESCRIPTOR);
          DataItem _arg0 = readDataItem(data);
          int _arg1 = data.readInt();
          int _arg2 = data.readInt();
          int _arg3 = data.readInt();
          IResultCallback _arg4 = IResultCallback.Stub.asInterface(data.readStrongBinder());
          if (code == TRANSACTION_requestPhoto) {
            this.requestPhoto(_arg0, _arg1, _arg2, _arg3, _arg4);
          } else {
            this.requestThumbnail(_arg0, _arg1, _arg2, _arg3, _arg4);
          }
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_updateDataItem: {
          data.enforceInterface(DESCRIPTOR);
          DataItem _arg0 = readDataItem(data);
          Map _arg1 = data.readHashMap(getClass().getClassLoader());
          int _arg2 = data.readInt();
          IResultCallback _arg3 = IResultCallback.Stub.asInterface(data.readStrongBinder());
          this.updateDataItem(_arg0, _arg1, _arg2, _arg3);
          reply.writeNoException();
          return true;
        }
      }
      return super.onTransact(code, data, reply, flags);
    }

    /**
     * A leading int marks whether a parcelable follows: 0 means null was sent.
     */
    private static DataItem readDataItem(Parcel data) {
      return (0 != data.readInt()) ? DataItem.CREATOR.createFromParcel(data) : null;
    }

    /**
     * Client-side implementation that turns each method call into a transaction on mRemote and
     * waits for its reply, rethrowing an exception the service wrote there.
     */
    private static class Proxy implements IDataService {
      private IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        return mRemote;
      }

      public String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }

      @Override
      public boolean cancelRequest(int id) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(id);
          mRemote.transact(Stub.TRANSACTION_cancelRequest, _data, _reply, 0);
          _reply.readException();
          return (0 != _reply.readInt());
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public String getName() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getName, _data, _reply, 0);
          _reply.readException();
          return _reply.readString();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void requestItems(DataItemRequest request, IResultCallback callback)
          throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if ((request != null)) {
            _data.writeInt(1);
            request.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
          mRemote.transact(Stub.TRANSACTION_requestItems, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void requestPhoto(DataItem item, int width, int height, int id,
          IResultCallback callback) throws RemoteException {
        requestImage(Stub.TRANSACTION_requestPhoto, item, width, height, id, callback);
      }

      @Override
      public void requestThumbnail(DataItem item, int width, int height, int id,
          IResultCallback callback) throws RemoteException {
        requestImage(Stub.TRANSACTION_requestThumbnail, item, width, height, id, callback);
      }

      private void requestImage(int code, DataItem item, int width, int height, int id,
          IResultCallback callback) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          writeDataItem(_data, item);
          _data.writeInt(width);
          _data.writeInt(height);
          _data.writeInt(id);
          _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
          mRemote.transact(code, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void updateDataItem(DataItem item, Map newData, int id, IResultCallback callback)
          throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          writeDataItem(_data, item);
          _data.writeMap(newData);
          _data.writeInt(id);
          _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
          mRemote.transact(Stub.TRANSACTION_updateDataItem, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      private static void writeDataItem(Parcel data, DataItem item) {
        if ((item != null)) {
          data.writeInt(1);
          item.writeToParcel(data, 0);
        } else {
          data.writeInt(0);
        }
      }
    }
  }

  /**
   * Cancels the request with the given id; true when it was still pending.
   */
  public boolean cancelRequest(int id) throws RemoteException;

  /**
   * Returns the service's name, the authority of the URIs it answers.
   */
  public String getName() throws RemoteException;

  /**
   * Requests the item the request names; the answer goes to the callback.
   */
  public void requestItems(DataItemRequest request, IResultCallback callback)
      throws RemoteException;

  /**
   * Requests an item's photo at about the given size; the answer goes to the callback.
   */
  public void requestPhoto(DataItem item, int width, int height, int id,
      IResultCallback callback) throws RemoteException;

  /**
   * Requests an item's thumbnail at about the given size; the answer goes to the callback.
   */
  public void requestThumbnail(DataItem item, int width, int height, int id,
      IResultCallback callback) throws RemoteException;

  /**
   * Updates an item with the given data; the answer goes to the callback.
   */
  public void updateDataItem(DataItem item, Map newData, int id, IResultCallback callback)
      throws RemoteException;
}
