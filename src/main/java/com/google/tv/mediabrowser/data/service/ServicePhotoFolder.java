/*
 * Photo folder whose thumbnail is requested through its data source and whose photo-stream flag
 * comes from metadata.
 */
package com.google.tv.mediabrowser.data.service;

import android.graphics.Bitmap;

import com.google.tv.mediabrowser.data.Callback;
import com.google.tv.mediabrowser.data.DataSource;
import com.google.tv.mediabrowser.data.PhotoFolder;
import com.google.tv.mediabrowser.data.Request;
import com.google.tv.mediabrowser.service.DataItem;

public class ServicePhotoFolder extends ServiceFolder implements PhotoFolder {

  public ServicePhotoFolder(
      DataItem dataItem, ServiceElement[] elements, DataSource dataSource) {
    super(dataItem, elements, dataSource);
  }

  @Override
  public Request loadThumbnail(Callback<Bitmap> callback) {
    return getDataSource().requestThumbnail(this, callback);
  }

  @Override
  public boolean isPhotoStream() {
    DataItem dataItem = getDataItem();
    String isps = dataItem.getMetadata().get("isps");
    // Only the exact string "1" counts; a missing key or any other value gives false.
    return "1".equals(isps);
  }
}
