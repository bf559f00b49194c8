/*
 * Wraps a service DataItem as a Video. Stream and comment locations are read from the item's
 * metadata map. Loading thumbnails and comments is passed to the DataSource given at construction,
 * and the Request it returns goes back to the caller.
 */
package com.google.tv.mediabrowser.data.service;

import android.graphics.Bitmap;
import android.net.Uri;

import com.google.common.base.Preconditions;
import com.google.tv.mediabrowser.data.CacheStrategy;
import com.google.tv.mediabrowser.data.Callback;
import com.google.tv.mediabrowser.data.DataSource;
import com.google.tv.mediabrowser.data.MediaFolder;
import com.google.tv.mediabrowser.data.Request;
import com.google.tv.mediabrowser.data.SortOrder;
import com.google.tv.mediabrowser.data.Video;
import com.google.tv.mediabrowser.service.DataItem;

public class ServiceVideo extends ServiceElement implements Video {

  public ServiceVideo(DataItem dataItem, DataSource dataSource) {
    super(dataItem, dataSource);
  }

  // Video methods:

  @Override
  public Request loadThumbnail(Callback<Bitmap> callback) {
    return getDataSource().requestThumbnail(this, callback);
  }

  @Override
  public String getStreamLocation() {
    // Metadata may be absent, in which case there is no stream location and null is returned.
    return getDataItem().getMetadata() == null
        ? null
        : getDataItem().getMetadata().get("vstream");
  }

  @Override
  public boolean hasComments() {
    return getDataItem().getMetadata().containsKey("curi");
  }

  @Override
  public Request loadComments(Callback<MediaFolder> callback) {
    // Callers must check hasComments first; otherwise this throws IllegalArgumentException before
    // any request is made.
    Preconditions.checkArgument(hasComments());
    Uri commentElementUri =
        Uri.parse(getDataItem().getMetadata().get("curi"));
    // The comments URI is queried as a folder, unsorted, and the result reaches the caller as a
    // MediaFolder through the callback.
    return getDataSource().requestDataItems(commentElementUri, null, SortOrder.UNSORTED,
        CacheStrategy.QUERY_IF_NOT_FRESH, callback);
  }
}
