/*
 * Marks a media cover as a movie cover; it adds nothing and passes its data item and data source
 * to ServiceMediaCover.
 */
package com.google.tv.mediabrowser.data.service;

import com.google.tv.mediabrowser.data.DataSource;
import com.google.tv.mediabrowser.data.MovieCover;
import com.google.tv.mediabrowser.service.DataItem;

public class ServiceMovieCover extends ServiceMediaCover implements MovieCover {
  public ServiceMovieCover(DataItem dataItem, DataSource dataSource) {
    super(dataItem, dataSource);
  }
}
