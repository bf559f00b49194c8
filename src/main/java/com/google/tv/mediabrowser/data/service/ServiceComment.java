/*
 * Exposes a service data item as a comment, reading the author and date from its metadata and
 * using the item's name as the comment text.
 */
package com.google.tv.mediabrowser.data.service;

import android.graphics.Bitmap;

import com.google.tv.mediabrowser.data.Callback;
import com.google.tv.mediabrowser.data.Comment;
import com.google.tv.mediabrowser.data.DataSource;
import com.google.tv.mediabrowser.data.Request;
import com.google.tv.mediabrowser.service.DataItem;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class ServiceComment extends ServiceElement implements Comment {

  public ServiceComment(DataItem dataItem, DataSource dataSource) {
    super(dataItem, dataSource);
  }

  @Override
  public Request loadThumbnail(Callback<Bitmap> callback) {
    // Thumbnails go through the data source instead of the base element's immediate null result.
    return getDataSource().requestThumbnail(this, callback);
  }

  @Override
  public String getAuthor() {
    DataItem dataItem = getDataItem();
    return dataItem.getMetadata().get("authorname");
  }

  @Override
  public String getText() {
    return getName();
  }

  @Override
  public Date getDate() {
    DataItem dataItem = getDataItem();
    String timestamp = dataItem.getMetadata().get("timestamp");
    // The timestamp is whole seconds, scaled to milliseconds: "1500" gives a Date of 1,500,000 ms.
    // A missing or non-numeric value makes parseLong throw NumberFormatException.
    return (new Date(Long.parseLong(timestamp) * TimeUnit.SECONDS.toMillis(1)));
  }
}
