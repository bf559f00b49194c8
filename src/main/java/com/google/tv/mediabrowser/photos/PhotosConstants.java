/*
 * Holds the service names that photo URIs are compared against, plus the index of the My photos
 * tab.
 */
package com.google.tv.mediabrowser.photos;

/**
 * General photos traits tuning.
 */
public class PhotosConstants {

  public static final String PICASA_SERVICE = "picasa";
  public static final String FLICKR_SERVICE = "flickr";
  public static final String LOCALFS_SERVICE = "localfs";

  /**
   * Host of the aggregate home, data and contacts URIs in PhotosUiConstants.
   */
  public static final String AGGREGATE_SERVICE = "aggregate";

  // The position of "My photos" fragment within top level fragments list (from left to right).
  public static final int MY_PHOTOS_POSITON = 1;
}
