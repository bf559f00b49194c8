/*
 * Sets up a shelf thumbnail's frame before and after its image loads. configureOnStart picks a
 * background from the element kind and service, fixes the aspect ratio, sets a type icon and
 * clears the image. configureOnError replaces the type icon with a broken marker unless the
 * failure is temporary.
 */
package com.google.tv.mediabrowser.photos;

import android.view.View;
import android.widget.ImageView;

import com.google.tv.mediabrowser.R;
import com.google.tv.mediabrowser.UriHelper;
import com.google.tv.mediabrowser.data.ErrorCode;
import com.google.tv.mediabrowser.data.MediaElement;
import com.google.tv.mediabrowser.data.MediaFolder;
import com.google.tv.mediabrowser.data.Photo;
import com.google.tv.mediabrowser.data.PhotoFolder;
import com.google.tv.mediabrowser.data.Video;
import com.google.tv.mediabrowser.newui.MediaElementThumbnailConfigurator;
import com.google.tv.mediabrowser.newui.ShelfThumbnailView;
import com.google.tv.mediabrowser.oldui.FakeCoverArt;

/**
 * Configures thumbnails and related stuff for photos traits.
 */
public class PhotosThumbnailConfigurator
    implements MediaElementThumbnailConfigurator {

  @Override
  public void configureOnStart(MediaElement mediaElement,
      View container, ImageView typeIcon, ShelfThumbnailView thumbnail, FakeCoverArt fakeCoverArt) {
    if (mediaElement instanceof MediaFolder) {
      // Local filesystem folders get a folder background; folders from any other service are drawn
      // as albums.
      if (UriHelper.getServiceName(mediaElement.getUri()).equals("localfs")) {
        container.setBackgroundResource(R.drawable.ic_folder);
      } else {
        container.setBackgroundResource(R.drawable.album_background);
      }
    } else /* photo or else */ {
      container.setBackgroundResource(R.drawable.photo_background);
    }
    // TODO: For photos use something like source aspect ratio
    thumbnail.setAspectRatio(1.333);
    if (mediaElement instanceof Video) {
      typeIcon.setImageResource(R.drawable.type_video);
    } else if (mediaElement instanceof PhotoFolder || mediaElement instanceof Photo) {
      typeIcon.setImageResource(R.drawable.type_photo);
    } else {
      // Elements that are neither a video nor a photo get no type icon, but the icon view is still
      // made visible below.
      typeIcon.setImageBitmap(null);
    }
    // Starts with no image; this method never sets one.
    thumbnail.setImageBitmap(null);
    typeIcon.setVisibility(View.VISIBLE);
  }

  @Override
  public void configureOnError(MediaElement mediaElement,
      View container, ImageView typeIcon, ShelfThumbnailView thumbnail,
      FakeCoverArt fakeCoverArt, ErrorCode errorCode) {
    if (errorCode.getType() != ErrorCode.ErrorType.TEMPORARILY_NOT_AVAILABLE) {
      typeIcon.setImageResource(R.drawable.type_broken);
    }
  }
}
