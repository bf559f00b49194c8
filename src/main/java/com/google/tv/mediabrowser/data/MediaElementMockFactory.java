/*
 * Hands out shared, do-nothing MediaElement instances for a requested interface, so a UI can show
 * something while the real element loads. build picks a placeholder kind by testing the requested
 * class against MediaFolder, MovieCover, SeriesCover, Photo and Video in that order. It creates
 * each placeholder once and caches it in a field for later calls. getInterface maps a live element
 * back to such a class, so build(getInterface(e)) gives a placeholder shaped like e. Load calls on
 * any placeholder answer at once with a null result.
 */
package com.google.tv.mediabrowser.data;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Creates a mock of a given MediaElement interface. That means you will always
 * receive the same empty object for the given concrete sub interface.
 * <p>
 * In some cases, you want to display something during the delay of finding the
 * object with the given MediaElement id. To provide some info (probably 'empty'
 * info) you can place the mock object in, while some loading animation is
 * shown.
 * 
 */
public class MediaElementMockFactory {

  /**
   * Each field stays null until build first needs that kind. It then holds that one instance for
   * the factory's lifetime, so repeated calls return the identical object.
   */
  private MediaElement placeholderElement;
  private MediaFolder placeholderFolder;
  private MovieCover placeholderMovieCover;
  private SeriesCover placeholderSeriesCover;
  private Photo placeholderPhoto;
  private Video placeholderVideo;

  /**
   * Creates a MediaElement with empty data, but whose more concrete interface is
   * of the same type as given with mediaElementInterface.
   * 
   * @param mediaElementInterface
   *          This interface defines the concrete type of the MediaElement that
   *          placeholder is returned.
   * @return An empty MediaElement of the given interface.
   */
  public MediaElement build(Class<? extends MediaElement> mediaElementInterface) {
    // isAssignableFrom is true when the argument is MediaFolder or one of its subinterfaces.
    // PhotoFolder and Contact requests therefore land here too, and all share this one MediaFolder
    // placeholder.
    if (MediaFolder.class.isAssignableFrom(mediaElementInterface)) {
      if (placeholderFolder == null) {
        placeholderFolder = new MediaFolder() {

          @Override
          public String getId() {
            return "";
          }

          @Override
          public String getName() {
            return "";
          }

          @Override
          public String getPath() {
            return "";
          }

          @Override
          public Uri getUri() {
            // A fixed, parseable, non-null Uri, so callers that read getUri from a placeholder
            // need no null check. Every placeholder kind uses the same value.
            return Uri.parse("foo://bar");
          }

          @Override
          public DataSource getDataSource() {
            // There is no owning source, so code that goes from an element to its DataSource must
            // handle null for placeholders.
            return null;
          }

          @Override
          public Request loadThumbnail(Callback<Bitmap> callback) {
            // The callback runs on the calling thread with a null bitmap before this method
            // returns. The returned Request is null, so there is nothing to cancel.
            callback.onSuccess(null);
            return null;
          }

          @Override
          public int getElementCount() {
            // Reports an empty folder, so a caller that honours the count never reaches
            // getElement, which always returns null.
            return 0;
          }

          @Override
          public MediaElement getElement(int position) {
            return null;
          }

          @Override
          public String getLicenseName() {
            return null;
          }

          @Override
          public Uri getLicenseUri() {
            return null;
          }

          @Override
          public long getUpdatedTime() {
            // Zero milliseconds, which is the start of the epoch.
            return 0;
          }
        };
      }
      return placeholderFolder;
    }
    else if (MovieCover.class.isAssignableFrom(mediaElementInterface)) {
      // MovieCover is tested before Photo because it reaches Photo through MediaCover. With Photo
      // first, build(MovieCover.class) would return the plain Photo placeholder, which is not a
      // MovieCover.
      if (placeholderMovieCover == null) {
        placeholderMovieCover = new MovieCover() {
          @Override
          public Request loadPhoto(Callback<Bitmap> callback) {
            callback.onSuccess(null);
            return null;
          }

          @Override
          public boolean hasComments() {
            return false;
          }

          @Override
          public Request loadComments(Callback<MediaFolder> callback) {
            // Delivers a null comments folder rather than an empty one, synchronously, so callers
            // must check for null.
            callback.onSuccess(null);
            return null;
          }

          @Override
          public String getId() {
            return "";
          }

          @Override
          public String getName() {
            return "";
          }

          @Override
          public MediaFolder getParentFolder() {
            return null;
          }

          @Override
          public String getSourceName() {
            return null;
          }

          @Override
          public int getWidth() {
            return 0;
          }

          @Override
          public int getHeight() {
            return 0;
          }

          @Override
          public String getPath() {
            return "";
          }

          @Override
          public Uri getUri() {
            return Uri.parse("foo://bar");
          }

          @Override
          public DataSource getDataSource() {
            return null;
          }

          @Override
          public Request loadThumbnail(Callback<Bitmap> callback) {
            callback.onSuccess(null);
            return null;
          }

          @Override
          public String getLicenseName() {
            return null;
          }

          // Returns null for every key, which matches the documented result for a missing item.
          @Override
          public String getMetadata(String key) {
            return null;
          }

          @Override
          public Uri getLicenseUri() {
            return null;
          }

          @Override
          public long getUpdatedTime() {
            return 0;
          }

          // Ignores the change, so getMetadata keeps returning null afterwards.
          @Override
          public void setMetadata(String key, String value) {
          }

          // The callback is never called, neither with success nor with an error.
          @Override
          public void updateRating(int rating, Callback<MediaElement> callback) {
          }
        };
      }
      return placeholderMovieCover;
    }
    else if (SeriesCover.class.isAssignableFrom(mediaElementInterface)) {
      // SeriesCover also reaches Photo through MediaCover, so it must likewise be tested before
      // Photo.
      if (placeholderSeriesCover == null) {
        placeholderSeriesCover = new SeriesCover() {
          @Override
          public Request loadPhoto(Callback<Bitmap> callback) {
            callback.onSuccess(null);
            return null;
          }

          @Override
          public boolean hasComments() {
            return false;
          }

          @Override
          public Request loadComments(Callback<MediaFolder> callback) {
            callback.onSuccess(null);
            return null;
          }

          @Override
          public String getId() {
            return "";
          }

          @Override
          public String getName() {
            return "";
          }

          @Override
          public MediaFolder getParentFolder() {
            return null;
          }

          @Override
          public String getSourceName() {
            return null;
          }

          @Override
          public int getWidth() {
            return 0;
          }

          @Override
          public int getHeight() {
            return 0;
          }

          @Override
          public String getPath() {
            return "";
          }

          @Override
          public Uri getUri() {
            return Uri.parse("foo://bar");
          }

          @Override
          public DataSource getDataSource() {
            return null;
          }

          @Override
          public Request loadThumbnail(Callback<Bitmap> callback) {
            callback.onSuccess(null);
            return null;
          }

          @Override
          public String getLicenseName() {
            return null;
          }

          @Override
          public String getMetadata(String key) {
            return null;
          }

          @Override
          public Uri getLicenseUri() {
            return null;
          }

          @Override
          public long getUpdatedTime() {
            return 0;
          }

          @Override
          public void setMetadata(String key, String value) {
          }

          @Override
          public void updateRating(int rating, Callback<MediaElement> callback) {
          }
        };
      }
      return placeholderSeriesCover;
    }
    else if (Photo.class.isAssignableFrom(mediaElementInterface)) {
      // Reached for Photo itself and for Photo subtypes other than the two cover interfaces. For
      // example, build(MediaCover.class) fails both cover tests and returns this plain Photo.
      if (placeholderPhoto == null) {
        placeholderPhoto = new Photo() {

          // Zero width and height fall within the documented meaning of <=0, which is a size not
          // yet known.
          @Override
          public int getWidth() {
            return 0;
          }

          @Override
          public int getHeight() {
            return 0;
          }

          @Override
          public String getSourceName() {
            return null;
          }

          @Override
          public MediaFolder getParentFolder() {
            return null;
          }

          @Override
          public Request loadPhoto(Callback<Bitmap> callback) {
            callback.onSuccess(null);
            return null;
          }

          @Override
          public boolean hasComments() {
            return false;
          }

          @Override
          public Request loadComments(Callback<MediaFolder> callback) {
            callback.onSuccess(null);
            return null;
          }

          @Override
          public String getId() {
            return "";
          }

          @Override
          public String getName() {
            return "";
          }

          @Override
          public String getPath() {
            return "";
          }

          @Override
          public Uri getUri() {
            return Uri.parse("foo://bar");
          }

          @Override
          public DataSource getDataSource() {
            return null;
          }

          @Override
          public Request loadThumbnail(Callback<Bitmap> callback) {
            callback.onSuccess(null);
            return null;
          }

          @Override
          public String getLicenseName() {
            return null;
          }

          @Override
          public Uri getLicenseUri() {
            return null;
          }

          @Override
          public long getUpdatedTime() {
            return 0;
          }
        };
      }
      return placeholderPhoto;
    }
    else if (Video.class.isAssignableFrom(mediaElementInterface)) {
      if (placeholderVideo == null) {
        // Video does not extend Photo, so its place after the Photo test does not change which
        // requests reach it.
        placeholderVideo = new Video() {
          @Override
          public Request loadComments(Callback<MediaFolder> callback) {
            callback.onSuccess(null);
            return null;
          }

          @Override
          public String getId() {
            return "";
          }

          @Override
          public String getName() {
            return "";
          }

          @Override
          public String getPath() {
            return "";
          }

          @Override
          public Uri getUri() {
            return Uri.parse("foo://bar");
          }

          @Override
          public boolean hasComments() {
            return false;
          }

          @Override
          public DataSource getDataSource() {
            return null;
          }

          @Override
          public Request loadThumbnail(Callback<Bitmap> callback) {
            callback.onSuccess(null);
            return null;
          }

          // No stream location exists for a placeholder.
          @Override
          public String getStreamLocation() {
            return null;
          }

          @Override
          public String getLicenseName() {
            return null;
          }

          @Override
          public Uri getLicenseUri() {
            return null;
          }

          @Override
          public long getUpdatedTime() {
            return 0;
          }

        };
      }
      return placeholderVideo;
    }
    else {
      // Fallback for MediaElement.class itself and for any other subtype not matched above.
      if (placeholderElement == null) {
        placeholderElement = new MediaElement() {

          @Override
          public String getId() {
            return "";
          }

          @Override
          public String getName() {
            return "";
          }

          @Override
          public String getPath() {
            return "";
          }

          @Override
          public Uri getUri() {
            return Uri.parse("foo://bar");
          }

          @Override
          public DataSource getDataSource() {
            return null;
          }

          @Override
          public Request loadThumbnail(Callback<Bitmap> callback) {
            callback.onSuccess(null);
            return null;
          }

          @Override
          public String getLicenseName() {
            return null;
          }

          @Override
          public Uri getLicenseUri() {
            return null;
          }

          @Override
          public long getUpdatedTime() {
            return 0;
          }

        };
      }
      return placeholderElement;
    }
  }

  /**
   * Returns the interface of a MediaElement. That means the method returns a
   * sub-interface that from which the given element implements.
   * 
   * @param element
   *          The element which implements a sub-interface to return.
   * @return The interface of the given element.
   */
  public Class<? extends MediaElement> getInterface(MediaElement element) {
    // Tests run from most to least specific, because an instanceof test for a parent type would
    // also match its subtypes. For example, a Contact extends PhotoFolder and yields
    // PhotoFolder.class; passing that to build returns the shared MediaFolder placeholder.
    if (element instanceof PhotoFolder) {
      return PhotoFolder.class;
    } else if (element instanceof MediaFolder) {
      return MediaFolder.class;
    } else if (element instanceof MovieCover) {
      return MovieCover.class;
    } else if (element instanceof SeriesCover) {
      return SeriesCover.class;
    } else if (element instanceof Photo) {
      return Photo.class;
    } else if (element instanceof Video) {
      return Video.class;
    } else {
      // An element that matches none of the listed interfaces maps to the base type, and build
      // answers that with the generic placeholder.
      return MediaElement.class;
    }
  }

}
