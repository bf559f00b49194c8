/*
 * A cover element that extends Photo with per-item metadata and a rating update. getMetadata and
 * setMetadata take keys without a namespace and ignore their case. updateRating accepts 0 for
 * unrated or 1 to 10, and reports back through a Callback. MovieCover and SeriesCover derive from
 * it.
 */
package com.google.tv.mediabrowser.data;

/**
 * Because this reaches Photo, covers also match Photo type tests. MediaElementMockFactory
 * therefore checks MovieCover and SeriesCover before Photo so that covers get their own
 * placeholders.
 */
public interface MediaCover extends Photo {
  /**
   * Loads a media element specific metadata entry. Metadata could be for example
   * "tag:something" or other keys depending on the concrete provider
   * implementation.
   * 
   * @param key
   *          The key to load. Without the key a potential namespace and no other
   *          parts of a key should be provided (i.e. use "rating" instead of
   *          "user:rating"). Case insensitive.
   * @return Returns the value of the metadata item. Case sensitive. Null is
   *         returned if no item is available for the provided key.
   */
  public String getMetadata(String key);

  /**
   * Changes or clears metadata items. This operation is immediately reflected in
   * the local {@link MediaElement} but it might take some time till the changes
   * are propagated to the remote. If you clear (delete an item) this operation
   * may fail since some items are read-only for your client.
   * 
   * @param key
   *          The metadata key to set, see {@link #getMetadata(String)} for
   *          details. Make sure keys are not combined with their key namespaces
   *          in this parameter. Case insensitive.
   * @param value
   *          The metadata item's value. Null is used to clear an item.
   */
  public void setMetadata(String key, String value);

  /**
   * Changes the rating of the current media element.
   * 
   * @param rating
   *          The new rating to be set up. Ratings have a range from 0 to 10
   *          where 0 means an item without any rating. Otherwise 1 to 10 are
   *          the possible values with 10 being the best rating that could be
   *          given.
   * @param callback
   *          To get informed if updating the rating succeeded or not, it needs
   *          not to contain the {@link MediaElement} itself.
   */
  public void updateRating(int rating, Callback<MediaElement> callback);
}
