/*
 * Finds the media storage root from the SECONDARY_STORAGE environment variable, falling back to
 * /mnt/sdcard/ when the variable is unset or cannot be read.
 */
package com.google.tv.mediabrowser;

public class InternalApi {
  private static final String TAG = InternalApi.class.getSimpleName();
  private static final String DEFAULT_MNT_MEDIA = "/mnt/sdcard/";

  public static String getMediaStoragePath() {
    String path = null;
    try {
      path = System.getenv("SECONDARY_STORAGE");
    } catch (Exception e) {
      MyLog.d(TAG, "Failed to get MediaStorageDirectory", e);
    }
    if (path == null) {
      path = DEFAULT_MNT_MEDIA;
    }
    return path;
  }
}
