package com.google.tv.mediabrowser.data;

/**
 * Represents a folder of photos (which can contain other sub folders of photos
 * too). Data source providers should make sure that the elements of this folder
 * are used in a vague implementation, e.g. you cannot tell if it is an album,
 * permissions folder, favorites folder, sub album etc. or some calendar view
 * folder or contact members. It should be possible to use this element for
 * external search results too.
 */
public interface PhotoFolder extends MediaFolder {
  /**
   * @return True if this folder is contained in the primary sources container
   *         and false if it contains photos mapped to some other container like
   *         albums.
   */
  boolean isPhotoStream();
}
