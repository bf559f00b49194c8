/*
 * Photo-like cover whose metadata can be read and written by key. A rating update is both sent to
 * the data source and recorded locally.
 */
package com.google.tv.mediabrowser.data.service;

import com.google.common.collect.Maps;
import com.google.tv.mediabrowser.data.Callback;
import com.google.tv.mediabrowser.data.DataSource;
import com.google.tv.mediabrowser.data.MediaCover;
import com.google.tv.mediabrowser.data.MediaElement;
import com.google.tv.mediabrowser.service.DataItem;

import java.util.Map;

public class ServiceMediaCover extends ServicePhoto implements MediaCover {
  public ServiceMediaCover(DataItem dataItem, DataSource dataSource) {
    super(dataItem, dataSource);
  }

  @Override
  public String getMetadata(String key) {
    DataItem dataItem = getDataItem();
    return dataItem.getMetadata().get(key);
  }

  @Override
  public void setMetadata(String key, String value) {
    DataItem dataItem = getDataItem();
    dataItem.getMetadata().put(key, value);
  }

  @Override
  public void updateRating(int rating, Callback<MediaElement> callback) {
    Map<String, String> data = Maps.newHashMap();
    // A rating of 4 is sent as the string "4" under user_rating.
    data.put("user_rating", Integer.toString(rating));
    getDataSource().updateDataItem(this, data, callback);
    // The local metadata is set right after the request is issued, without waiting for the
    // callback, so reads see the new rating at once.
    setMetadata("user_rating", Integer.toString(rating));
  }
}
