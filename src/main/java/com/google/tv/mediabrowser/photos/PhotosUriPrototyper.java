/*
 * Maps an element URI to the MediaElement class it should be built as, using only the number of
 * path segments and the value of the first one.
 */
package com.google.tv.mediabrowser.photos;

import android.net.Uri;

import com.google.tv.mediabrowser.UriHelper;
import com.google.tv.mediabrowser.data.MediaElement;
import com.google.tv.mediabrowser.data.MediaFolder;
import com.google.tv.mediabrowser.data.Photo;
import com.google.tv.mediabrowser.leonardo.UriPrototyper;

import java.util.List;

public class PhotosUriPrototyper implements UriPrototyper {

  @Override
  public Class<? extends MediaElement> getPrototype(Uri elementUri) {
    List<String> path = elementUri.getPathSegments();
    String service = UriHelper.getServiceName(elementUri);
    String albumId = null;
    String photoId = null;
    if (path.size() > 1) {
      albumId = path.get(1);
    }
    if (path.size() > 2) {
      photoId = path.get(2);
    }
    // Exactly two path segments mean a folder unless the first is stream; every other URI,
    // including one with no path, is a Photo. For example /a/b gives a folder, while /stream/x and
    // /a/b/c give photos.
    if (path.size() == 2 && !path.get(0).equals("stream")) {
      // NOTE: this is very simple separation of folders and photos, this may not work for
      // every use-case
      return MediaFolder.class;
    } else {
      return Photo.class;
    }
  }

}
