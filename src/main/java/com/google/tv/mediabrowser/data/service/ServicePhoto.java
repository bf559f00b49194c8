/*
 * Represents a photo backed by a service data item. Full-image and thumbnail loads go through the
 * element's data source, and comments are loaded as a folder from a URI in the metadata. Width,
 * height and account also come from metadata. The containing folder is not known from the item and
 * is set from outside through setMediaFolder.
 */
package com.google.tv.mediabrowser.data.service;

import android.graphics.Bitmap;
import android.net.Uri;

import com.google.common.base.Preconditions;
import com.google.tv.mediabrowser.data.CacheStrategy;
import com.google.tv.mediabrowser.data.Callback;
import com.google.tv.mediabrowser.data.DataSource;
import com.google.tv.mediabrowser.data.MediaFolder;
import com.google.tv.mediabrowser.data.Photo;
import com.google.tv.mediabrowser.data.Request;
import com.google.tv.mediabrowser.data.SortOrder;
import com.google.tv.mediabrowser.service.DataItem;

public class ServicePhoto extends ServiceElement implements Photo {

  /**
   * Null until setMediaFolder is called.
   */
  private MediaFolder mMediaFolder;

  public ServicePhoto(DataItem dataItem, DataSource dataSource) {
    super(dataItem, dataSource);
  }

  @Override
  public Request loadPhoto(Callback<Bitmap> callback) {
    return getDataSource().requestPhoto(this, callback);
  }

  @Override
  public Request loadThumbnail(Callback<Bitmap> callback) {
    return getDataSource().requestThumbnail(this, callback);
  }

  @Override
  public boolean hasComments() {
    DataItem dataItem = getDataItem();
    // Comments exist exactly when the metadata has a curi key, whatever its value.
    return dataItem.getMetadata().containsKey("curi");
  }

  @Override
  public Request loadComments(Callback<MediaFolder> callback) {
    // Calling this without a curi entry throws IllegalArgumentException before any request is
    // made.
    Preconditions.checkArgument(hasComments());
    return getDataSource().requestDataItems(
        Uri.parse(getDataItem().getMetadata().get("curi")), null, SortOrder.UNSORTED,
        CacheStrategy.QUERY_IF_NOT_FRESH, callback);
  }

  /**
   * Sets the MediaFolder containing this item.
   * @see MediaFolder
   *
   */
  public void setMediaFolder(MediaFolder mediaFolder) {
    mMediaFolder = mediaFolder;
  }

  /**
   * @return the MediaFolder containing this item.
   * @see MediaFolder
   *
   */
  @Override
  public MediaFolder getParentFolder() {
    return mMediaFolder;
  }

  @Override
  public String getSourceName() {
    DataItem dataItem = getDataItem();
    return dataItem.getMetadata().get("account");
  }

  @Override
  public int getWidth() {
    DataItem dataItem = getDataItem();
    String pw = dataItem.getMetadata().get("photo_width");
    // A missing value gives 0, and a non-numeric one makes parseInt throw NumberFormatException.
    // getHeight follows the same rule.
    return pw != null ? Integer.parseInt(pw) : 0;
  }

  @Override
  public int getHeight() {
    DataItem dataItem = getDataItem();
    String ph = dataItem.getMetadata().get("photo_height");
    return ph != null ? Integer.parseInt(ph) : 0;
  }
}
