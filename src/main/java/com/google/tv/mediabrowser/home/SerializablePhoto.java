/*
 * Keeps a bitmap's raw pixel bytes, config and size next to a photo and its folder so all of it
 * can go through Java serialization. The Bitmap itself is not serialized; toBitmap rebuilds it
 * from the stored bytes the first time it is asked for.
 */
package com.google.tv.mediabrowser.home;

import android.graphics.Bitmap;

import com.google.tv.mediabrowser.service.DataItem;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * A small wrapper to allow a DataItem photo and its bitmap to be serialized.
 */
class SerializablePhoto implements Serializable {

  /**
   * Transient, so it is null after deserialization until toBitmap or generateBitmap rebuilds it.
   */
  private transient Bitmap mBitmap;
  private byte[] mPhotoData;
  private DataItem mPhoto;
  private DataItem mParentFolder;
  private Bitmap.Config mConfig;
  private int width;
  private int height;

  public SerializablePhoto(DataItem photo, DataItem folder, Bitmap bmp) {
    mPhoto = photo;
    mParentFolder = folder;
    mPhotoData = new byte[bmp.getByteCount()];
    bmp.copyPixelsToBuffer(ByteBuffer.wrap(mPhotoData));
    mConfig = bmp.getConfig();
    width = bmp.getWidth();
    height = bmp.getHeight();
  }

  public Bitmap toBitmap() {
    if (mBitmap == null) {
      generateBitmap();
    }

    return mBitmap;
  }

  public DataItem getPhoto() {
    return mPhoto;
  }

  public DataItem getParentFolder() {
    return mParentFolder;
  }

  /**
   * Allocates a new bitmap on every call and replaces any cached one, so repeated calls cost a
   * full pixel copy each time.
   */
  public void generateBitmap() {
    mBitmap = Bitmap.createBitmap(width, height, mConfig);
    mBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(mPhotoData));
  }
}
