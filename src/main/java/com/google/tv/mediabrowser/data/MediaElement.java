/*
 * The base contract shared by every browsable item; folders, photos and videos all extend it.
 * Identity comes from getId, getPath and getUri, and ownership from getDataSource. Display comes
 * from getName and loadThumbnail, which delivers a Bitmap to a Callback and returns a Request that
 * can be cancelled. The license name and URI describe usage rights, and getUpdatedTime gives the
 * last change in milliseconds since the epoch. A folder's getUri addresses its children, which
 * fits the Uri argument that DataSource.requestDataItems takes to list them.
 */
package com.google.tv.mediabrowser.data;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Placeholders from MediaElementMockFactory satisfy this interface with empty strings for id, name
 * and path, a fixed Uri, a null data source, null license values and an update time of 0. Their
 * loadThumbnail calls back with a null Bitmap and then returns a null Request. Code that handles
 * any MediaElement should tolerate all of these values.
 */
public interface MediaElement {
  /**
   * Returns the ID of this element, can be used by a client to uniquely
   * identify an item, however clients should not be required to store IDs on
   * reboots.
   *
   * @return A (data source provider specific) ID unique for each (visible)
   *         element. IDs can only be really used at runtime but must be unique
   *         at least per runtime scope so they can be used to reference data
   *         items. Be aware that a data source provider service might host many
   *         client instances, IDs (or elements with this ID) should be shared
   *         between those clients, but never shared with other clients.
   */
  String getId();

  /**
   * Returns the path of this element, this is a client defined path consistent
   * with the path parameter of an IntentFilter. Data source providers should
   * return "null" as an indication of a root element. Sub folders or items by
   * convention should have paths relative to their parent folder. Content
   * providers should define a common hierarchy structure, e.g.
   * "/user/UID/images/image.jpg" or "/user/UID/albums/ALBUM/image.jpg"? But
   * other providers or clients are free to use other schemes.
   *
   * @return The path of this item as an URI path (maps directly into an android
   *         Uri).
   */
  String getPath();

  /**
   * Loads a thumbnail for this media element. Usually this images useful sizes
   * are 96x96 or 128x128 pixels but images could differ a bit.
   *
   * @param callback
   *          The bitmap gets delivered here.
   * @return A {@link Request} whose cancel method allows clients to cancel a
   *         running request.
   */
  Request loadThumbnail(Callback<Bitmap> callback);

  /**
   * Returns the URI of this element. For folders it returns an URI that gives
   * you all elements inside the folder while for decorated elements the
   * decorated {@link MediaElement}'s URI is given.
   *
   * @return An URI that references this data item, depending on object
   *         decoration this may be an URI for single item or an URI referencing multiple items.
   */
  Uri getUri();

  /**
   * Returns the data source provider this {@link MediaElement} belongs to.
   * 
   * @return The DataSource object of this {@link MediaElement}.
   */
  DataSource getDataSource();

  /**
   * Gets the name of this media element, this is a user oriented name like
   * "Summer Vacation", "Hawaii" or "Sunset on The Beach".
   * 
   * @return The name of this media element.
   */
  String getName();

  /**
   * Returns the name of the license for the media content contained in or
   * represented by this element.
   * 
   * Example values are "CC-by 2.0", "CC-by-sa-nc 2.0" or "All rights reserved".
   * 
   * Format:
   * 
   * CC-(by|sa|nc|nc-sa|nd|nc-nd)[ (2.0|3.0)] MARK
   * All rights reserved
   * 
   * Example:
   * 
   * CC-by-sa-nc 2.0
   * 
   * @return The short name for the license.
   * @see getLicenseUri
   */
  String getLicenseName();

  /**
   * Returns the URI of the license for the media content contained in or
   * represented by this element.
   * 
   * Examples for URIs are
   * 
   * http://creativecommons.org/licenses/by-sa/3.0/
   * 
   * http://creativecommons.org/publicdomain/mark/1.0/
   * 
   * Format:
   * 
   * http://creativecommons.org/licenses/(by|sa|nc|nc-nd|nd|nc-nd)/3.0/
   * and
   * http://creativecommons.org/publicdomain/mark/1.0/
   * 
   * Example:
   * 
   * http://creativecommons.org/licenses/by-sa/3.0/
   * 
   * @return The Uri describing the license.
   * @see getLicenseName
   */
  Uri getLicenseUri();

  /**
   * Returns the time when this media element was last changed.
   * 
   * @return The time of this modification in milliseconds since January 1, 1970
   */
  long getUpdatedTime();
}
