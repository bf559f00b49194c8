/*
 * Immutable holder for one stored item's thumbnail URL, last change time and last refresh time, as
 * read and written by ItemDatabase.
 */
package com.google.tv.mediabrowser.service.metadata;

public class ItemInfo {
  public final String thumbnailUrl;
  public final long updateTime;
  public final long refreshTime;
  public ItemInfo(String thumbnailUrl, long updateTime, long refreshTime) {
    this.thumbnailUrl = thumbnailUrl;
    this.updateTime = updateTime;
    this.refreshTime = refreshTime;
  }
}
