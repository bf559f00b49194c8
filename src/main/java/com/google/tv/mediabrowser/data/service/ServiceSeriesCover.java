/*
 * Marks a media cover as a series cover; it adds nothing and passes its data item and data source
 * to ServiceMediaCover.
 */
package com.google.tv.mediabrowser.data.service;

import com.google.tv.mediabrowser.data.DataSource;
import com.google.tv.mediabrowser.data.SeriesCover;
import com.google.tv.mediabrowser.service.DataItem;

public class ServiceSeriesCover extends ServiceMediaCover implements SeriesCover {
  public ServiceSeriesCover(DataItem dataItem, DataSource dataSource) {
    super(dataItem, dataSource);
  }
}
