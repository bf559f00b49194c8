/*
 * Declares what a media provider implements: thumbnails, full photos and folder listings are all
 * requested asynchronously. Each call returns a Request that can cancel it, and the result or
 * failure arrives through a Callback that is not run on the UI thread. requestDataItems yields a
 * MediaFolder whose elements can then be passed back into requestThumbnail, requestPhoto or
 * updateDataItem. updateDataItem takes only the keys that change, where a null value deletes a key
 * and an empty string clears it.
 */
package com.google.tv.mediabrowser.data;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.Map;
import java.util.Set;

/**
 * Elements hold a reference back to their provider through MediaElement.getDataSource, so a
 * provider hands out elements that point at itself.
 */
public interface DataSource {
  /**
   * Provider display name. Placeholder elements from MediaElementMockFactory return a null
   * DataSource, so code that reaches a provider through an element must handle null.
   */
  public String getName();

  /**
   * Requests a Nxm thumbnail that represents the given {@link MediaElement}.
   * Callback is not called on the UI Thread.
   *
   * @param mediaElement The {@link MediaElement} whose thumbnail we want to get.
   * @param callback The callback that will be notified when the image is bitmap
   *     decoded.
   */
  public Request requestThumbnail(
      MediaElement mediaElement, Callback<Bitmap> callback);

  /**
   * Requests a photo.
   *
   * @param photo The photo to load.
   * @param callback The {@link Callback} that will be notified when the image
   *     is bitmap decoded. The Callback is not called on the UI thread.
   */
  public Request requestPhoto(Photo photo, Callback<Bitmap> callback);

  /**
   * Requests {@link MediaElement}s for parts of the given {@link Uri}.
   *
   * @param uri Defines what kind of data we are asking for.
   * @param metadataKeys A list of metadata keys that should added to all
   *     returned MediaElements. Data can be only stored at best effort level,
   *     e.g. it is perfectly valid to just return a list of "mediaElements" as
   *     long as they have their metadata attached.
   * @param sortOrder What is the sort order of MediaElements.
   * @param cacheLevel Defines how fresh cached data has to be so that it is
   * used.
   * @param callback Callback that will be notified when {@link MediaElement}s
   *     are loaded. Callbacks are not called on the UI thread.
   * @return A {@link Request} whose cancel method allows clients to cancel a
   *         running request.
   */
  public Request requestDataItems(Uri uri, Set<String> metadataKeys,
      SortOrder sortOrder, CacheStrategy cacheLevel,
      Callback<MediaFolder> callback);

  /**
   * Updates values in a {@link MediaElement}.
   *
   * @param mediaElement The {@link MediaElement} to change.
   * @param values A key/value map that contains the key/value pairs that will
   * be changed on the web. Null values for keys indicate deletions, empty
   * strings indicate that values are cleared. You can ignore keys that are not
   * provided in the map, however if you really submit an empty list feel free
   * to treat it as error (but never clear data, or data would be lost after
   * doing simple updates like changing a photo name!). Make sure you do not
   * ignore multi value tags, for example if you have tags like 'name:John' and
   * 'type:red' but you only receive 'name:Mike' then your data set should not
   * contain John anymore, but the type-tag should also stay in your dataset.
   * @param callback To be notified of errors during updating.
   * @return A {@link Request} whose cancel method allows clients to cancel a
   *         running request.
   */
  public Request updateDataItem(MediaElement mediaElement,
      Map<String, String> values, Callback<MediaElement> callback);
}
