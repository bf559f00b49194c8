/*
 * Writes fixed-tag entries to the Android event log. Each static method passes its integer tag,
 * then its arguments in declaration order, to EventLog.writeEvent, so log readers must expect
 * values in that order.
 */
package com.google.android.tv.common;

import android.util.EventLog;

/**
 * Convenience class for writing events to the event log for
 * offline analysis.
 */
public class TvLogTags {
  /**
   * Private, so the class is never instantiated and serves only as a holder of static writers.
   */
  private TvLogTags() {}

  /**
   * With no payload, the call binds to the varargs overload and records only the tag.
   */
  public static void writePhotosFirstRun() {
    EventLog.writeEvent(
        1291201);
  }

  public static void writePhotosStarted() {
    EventLog.writeEvent(
        1291202);
  }

  public static void writePhotosAggregateAccounts(
      String userId, int numPicasaPhotos, int numFlickrPhotos) {
    // Mixed String and int arguments use the Object varargs overload, so the ints are boxed and
    // the entry holds a list in this order.
    EventLog.writeEvent(
        1291203,
        userId, numPicasaPhotos, numFlickrPhotos);
  }

  public static void writePhotosContactsPerAccount(String userId, int numContacts) {
    EventLog.writeEvent(
        1291204,
        userId, numContacts);
  }

  public static void writePhotosAlbumsPerAccount(
      String userId, int numAlbums, int numPhotosOnHomePage) {
    EventLog.writeEvent(
        1291205,
        userId, numAlbums, numPhotosOnHomePage);
  }

  public static void writePhotosItemsInAlbum(
      String userId, int albumNumber, int numPhotos) {
    EventLog.writeEvent(
        1291206,
        userId, albumNumber, numPhotos);
  }

  public static void writePhotosTimeInSlideshow(
      String userId, int timeInSeconds) {
    EventLog.writeEvent(
        1291208,
        userId, timeInSeconds);
  }

  public static void writePhotosTimeInBrowser(
      int timeInSeconds) {
    // A single int binds to the writeEvent(int, int) overload, so this entry holds a bare integer
    // rather than a list.
    EventLog.writeEvent(
        1291209,
        timeInSeconds);
  }

  public static void writePhotosNoInExitConfirmation() {
    EventLog.writeEvent(
        1291210);
  }

  public static void writePhotosFilterBarChange(
      String userId, int actionFlags, String actionDescription, String itemDescription) {
    EventLog.writeEvent(
        1291211,
        userId, actionFlags, actionDescription, itemDescription);
  }

  public static void writePhotosGridItemClicked(String userId, int actionFlags, int itemPos) {
    EventLog.writeEvent(
        1291212,
        userId, actionFlags, itemPos);
  }

  public static void writePhotosListItemClicked(
      String userId, int actionFlags, int row, int itemPos) {
    EventLog.writeEvent(
        1291213,
        userId, actionFlags, row, itemPos);
  }
}
