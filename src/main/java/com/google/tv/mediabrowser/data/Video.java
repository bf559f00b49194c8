/*
 * Describes a video element by a relative stream location, used to rebuild paths on the remote
 * side. Comments load asynchronously into a MediaFolder once hasComments reports that some exist.
 * Unlike Photo it has no dimensions or full-size load, so the inherited loadThumbnail is its only
 * image.
 */
package com.google.tv.mediabrowser.data;

/**
 * Video does not extend Photo, so the Photo tests in MediaElementMockFactory never match it.
 * getInterface reaches its Video check only after the Photo checks fail, and the placeholder
 * returns a null stream location and no comments.
 */
public interface Video extends MediaElement {
  /**
   * Returns the streams location inside a larger folder. An implementation could
   * be that the data source provider has some folders on his storage for each
   * video where the file(s) inside that folder represent the video. If that is
   * not possible you might also return null. Independent of that you might
   * return null if you only want to send plain relative file names to external
   * data source providers (most likely you want to do that the other way around
   * since other clients (for whose request you do the encapsulation) will
   * understand client relative paths too.
   * 
   * @return A relative path to a folder where the actual video stream is
   *         located. This path is only for rebuilding structures on remote site,
   *         you might encapsulate multiple videos with a common prefix path to
   *         reduce path size, e.g. use a *contentId* int to build up a path like
   *         "/path/contentId/.../videoname.avi"
   */
  String getStreamLocation();

  /**
   * Loads the comments of this particular MediaElement.
   * 
   * @param callback
   *          The loaded comments are delivered here. They have to be
   *          implementations of the MediaFolder class but not necessarily
   *          implementing some other media element interface.
   * @return A {@link Request} whose cancel method allows clients to cancel a
   *         running request.
   */
  Request loadComments(Callback<MediaFolder> callback);

  /**
   * Answers the question if this MediaElement has comments that can be loaded
   * (or NEVER return true if you don't want your comments to be loaded by
   * clients, thus also only return "true" if you really have any comments).
   * Clients can use this for example to show a comments indicator during their
   * thumbnail generation.
   * 
   * @return Returns true when comments to this MediaElement are available.
   */
  boolean hasComments();
}
