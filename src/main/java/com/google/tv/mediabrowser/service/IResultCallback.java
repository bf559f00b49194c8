/*
 * Binder interface through which a data service delivers asynchronous results back to a client,
 * each call tagged with the request id it answers. The sending side wraps an IBinder in Proxy,
 * which marshals arguments into a Parcel and sends a one-way transaction. The receiving side
 * extends Stub, whose onTransact unmarshals the same layout and calls the matching method. Both
 * sides must agree on DESCRIPTOR, the transaction codes and the argument order.
 */
package com.google.tv.mediabrowser.service;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.tv.mediabrowser.data.ErrorCode;

/**
 * AIDL interface with callback methods. A return type of an asynchronous call
 * passed by an object which implements this interface.
 */
public interface IResultCallback extends IInterface {
  public static abstract class Stub extends Binder implements IResultCallback {
    /**
     * Written as the interface token by every Proxy call and checked by enforceInterface in
     * onTransact, so both processes must use the same string.
     */
    private static final String DESCRIPTOR =
        "com.google.tv.mediabrowser.service.IResultCallback";
    /**
     * Each code is an offset from FIRST_CALL_TRANSACTION and identifies the method on the wire;
     * codes must match between sender and receiver and stay unique among themselves.
     */
    static final int TRANSACTION_receivedAuthenticationToken = IBinder.FIRST_CALL_TRANSACTION + 3;
    static final int TRANSACTION_receivedBitmap = IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int TRANSACTION_receivedBoolean = IBinder.FIRST_CALL_TRANSACTION + 4;
    static final int TRANSACTION_receivedByteArray = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_receivedDataItem = IBinder.FIRST_CALL_TRANSACTION;
    static final int TRANSACTION_errorOccured = IBinder.FIRST_CALL_TRANSACTION + 5;

    /**
     * attachInterface registers this object under DESCRIPTOR, so queryLocalInterface in
     * asInterface can find it within the same process.
     */
    public Stub() {
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Returns null for a null binder. When the binder lives in this process it returns the object
     * itself, so calls skip marshalling; otherwise it returns a Proxy that sends transactions.
     */
    public static IResultCallback asInterface(IBinder obj) {
      if ((obj == null)) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin != null) && (iin instanceof IResultCallback))) {
        return ((IResultCallback) iin);
      }
      return new Proxy(obj);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    /**
     * Each case first checks the interface token, then reads the request id and the argument in
     * the order Proxy wrote them. No reply is written, because callers send one-way with a null
     * reply parcel. Unknown codes fall through to Binder's own handling.
     */
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
      switch (code) {
        case INTERFACE_TRANSACTION: {
          reply.writeString(DESCRIPTOR);
          return true;
        }
        case TRANSACTION_receivedDataItem: {
          data.enforceInterface(DESCRIPTOR);
          int _arg0;
          _arg0 = data.readInt();
          DataItem _arg1;
          // A leading int marks whether a parcelable follows: 0 means null was sent, any other
          // value means the object's fields come next.
          if ((0 != data.readInt())) {
            _arg1 = DataItem.CREATOR.createFromParcel(data);
          } else {
            _arg1 = null;
          }
          this.receivedDataItem(_arg0, _arg1);
          return true;
        }
        case TRANSACTION_receivedByteArray: {
          data.enforceInterface(DESCRIPTOR);
          int _arg0;
          _arg0 = data.readInt();
          byte[] _arg1;
          _arg1 = data.createByteArray();
          this.receivedByteArray(_arg0, _arg1);
          return true;
        }
        case TRANSACTION_receivedBitmap: {
          data.enforceInterface(DESCRIPTOR);
          int _arg0;
          _arg0 = data.readInt();
          Bitmap _arg1;
          if ((0 != data.readInt())) {
            _arg1 = Bitmap.CREATOR.createFromParcel(data);
          } else {
            _arg1 = null;
          }
          this.receivedBitmap(_arg0, _arg1);
          return true;
        }
        case TRANSACTION_receivedAuthenticationToken: {
          data.enforceInterface(DESCRIPTOR);
          int _arg0;
          _arg0 = data.readInt();
          AuthenticationToken _arg1;
          if ((0 != data.readInt())) {
            _arg1 = AuthenticationToken.CREATOR.createFromParcel(data);
          } else {
            _arg1 = null;
          }
          this.receivedAuthenticationToken(_arg0, _arg1);
          return true;
        }
        case TRANSACTION_receivedBoolean: {
          data.enforceInterface(DESCRIPTOR);
          int _arg0;
          _arg0 = data.readInt();
          boolean _arg1;
          // Booleans travel as ints, 1 for true and 0 for false; any non-zero value reads as true.
          _arg1 = (0 != data.readInt());
          this.receivedBoolean(_arg0, _arg1);
          return true;
        }
        case TRANSACTION_errorOccured: {
          data.enforceInterface(DESCRIPTOR);
          int _arg0;
          _arg0 = data.readInt();
          ErrorCode _arg1;
          if ((0 != data.readInt())) {
            _arg1 = ErrorCode.CREATOR.createFromParcel(data);
          } else {
            _arg1 = null;
          }
          this.errorOccured(_arg0, _arg1);
          return true;
        }
      }
      return super.onTransact(code, data, reply, flags);
    }

    /**
     * Client-side implementation that turns each method call into a transaction on mRemote; it
     * never sees the receiver's return or exceptions.
     */
    private static class Proxy implements IResultCallback {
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

      /**
       * Returns requested data item.
       */
      @Override
      public void receivedDataItem(int id, DataItem data)
          throws RemoteException {
        // The parcel comes from the shared pool and is recycled in finally, so it goes back even
        // when transact throws.
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(id);
          if ((data != null)) {
            _data.writeInt(1);
            data.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          // FLAG_ONEWAY makes transact return without waiting for the receiver, which is why no
          // reply parcel is passed.
          mRemote.transact(Stub.TRANSACTION_receivedDataItem, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      /**
       * Returns requested byte array.
       */
      @Override
      public void receivedByteArray(int id, byte[] data)
          throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(id);
          // writeByteArray encodes null itself, so unlike the parcelable arguments no presence
          // marker is written here.
          _data.writeByteArray(data);
          mRemote.transact(Stub.TRANSACTION_receivedByteArray, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      /**
       * Returns requested image.
       */
      @Override
      public void receivedBitmap(int id, Bitmap data) throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(id);
          if ((data != null)) {
            _data.writeInt(1);
            data.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_receivedBitmap, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      /**
       * Returns authentication token.
       */
      @Override
      public void receivedAuthenticationToken(int id, AuthenticationToken data)
          throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(id);
          if ((data != null)) {
            _data.writeInt(1);
            data.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_receivedAuthenticationToken,
              _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      /**
       * Passes the result of a asynchronous method.
       */
      @Override
      public void receivedBoolean(int id, boolean result)
          throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(id);
          _data.writeInt(((result) ? 1 : 0));
          mRemote.transact(Stub.TRANSACTION_receivedBoolean, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      /**
       * Reports an error which occurred while processing a request.
       */
      @Override
      public void errorOccured(int requestID, ErrorCode error)
          throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(requestID);
          if ((error != null)) {
            _data.writeInt(1);
            error.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_errorOccured, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }
    }
  }

  /**
   * Returns requested data item.
   */
  public void receivedDataItem(int id, DataItem data)
      throws RemoteException;

  /**
   * Returns requested byte array.
   */
  public void receivedByteArray(int id, byte[] data)
      throws RemoteException;

  /**
   * Returns requested image.
   */
  public void receivedBitmap(int id, Bitmap data)
      throws RemoteException;

  /**
   * Returns authentication token.
   */
  public void receivedAuthenticationToken(int id,
      AuthenticationToken data) throws RemoteException;

  /**
   * Passes the result of a asynchronous method.
   */
  public void receivedBoolean(int id, boolean result)
      throws RemoteException;

  /**
   * Reports an error which occurred while processing a request.
   */
  public void errorOccured(int requestID, ErrorCode error)
      throws RemoteException;
}
