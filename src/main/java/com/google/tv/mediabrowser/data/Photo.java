/*
 * Adds full-image access to a MediaElement: loadPhoto fetches the large bitmap asynchronously,
 * while the inherited loadThumbnail covers small previews. Width and height describe the image
 * before it is loaded and may be zero or negative when unknown. Layout code should check them
 * before dividing, since a width of 0 would break a height/width aspect ratio. hasComments lets a
 * client decide whether to call loadComments at all, and loadComments is called again whenever
 * fresh comments are wanted. MediaCover, and through it MovieCover and SeriesCover, extend this
 * interface.
 */
package com.google.tv.mediabrowser.data;

import android.graphics.Bitmap;

/**
 * Video declares loadComments and hasComments with the same signatures, so a class implementing
 * both Photo and Video needs only one implementation of each. The placeholder Photo returns no
 * comments, no parent folder and zero dimensions.
 */
public interface Photo extends MediaElement {
  /**
   * Loads the source photo, usually this means loading very big data items.
   * Those load methods may take some seconds, e.g. because the overall file
   * size is big or network connection quality is laggy, thus the load methods
   * should be called in background.
   * <p>
   * However, the data source provider should provide multiple quality levels to
   * choose from because not each client could display 20MP images and for
   * example picture browsing in general would be better done with less
   * resolutions to reduce bandwidth.
   * 
   * @param callback
   *          A callback where the bitmap image is delivered to, may not be NULL.
   * @return A {@link Request} whose cancel method allows clients to cancel a
   *         running request.
   */
  Request loadPhoto(Callback<Bitmap> callback);

  /**
   * If not null, this returns the name of the source this photo comes from (for
   * example, "Google Photos", "Facebook", "Flickr").
   * 
   * @return A user friendly description of the photo provider that provided this
   *         photo. In case there is no source URI then it should be NULL.
   */
  String getSourceName();

  /**
   * @return The width of that image in pixels (the width that you would get if
   *         you would load the image), this may be <=0 if there is no meta info
   *         for the element available yet. It might be faked if the original
   *         data is not in pixels.
   */
  int getWidth();

  /**
   * @return The height of that image in pixels (the height that you would get if
   *         you would load the image), this may be <=0 if there is no meta info
   *         for the element available yet. It might be faked if the original
   *         data is not in pixels.
   */
  int getHeight();

  /**
   * @return The parent folder of this element (in most cases there is only one),
   *         for root elements NULL may be returned. If the {@link Photo} is embedded in
   *         more folders a main folder should be returned. Can be null if the
   *         information is not available yet.
   */
  MediaFolder getParentFolder();

  /**
   * Loads the comments of this particular MediaElement. This should only return
   * comments that are really directly related to this image, so the returned
   * {@link MediaFolder} should contain only comments to this {@link MediaElement} and
   * not for example the {@link MediaFolder} structure thus of the comments tree. This
   * method should be called each time an update of the comments is sought since
   * comments may change over time.
   * 
   * @param callback
   *          The loaded comments are delivered here.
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
   * @return Returns true when comments to this MediaElement are available,
   *         otherwise false.
   */
  boolean hasComments();
}
