/*
 * Defines the top-level tabs of the photos app, each built from a key, the URI of its root folder,
 * an icon, a label and a folder layout. Home, My photos and Friends point at aggregate URIs, while
 * Local media points at the local filesystem media storage root.
 */
package com.google.tv.mediabrowser.photos;

import android.net.Uri;

import com.google.tv.mediabrowser.InternalApi;
import com.google.tv.mediabrowser.R;
import com.google.tv.mediabrowser.UriHelper;
import com.google.tv.mediabrowser.leonardo.FolderLayout;
import com.google.tv.mediabrowser.leonardo.TopLevelFragmentType;

/**
 * Photos specific constants affecting UI presentation.
 */
public class PhotosUiConstants {
  /**
   * HOME passes null where the other tabs pass FolderLayout.GRID.
   */
  public static final TopLevelFragmentType HOME =
      new TopLevelFragmentType("home",
          Uri.parse("mediabrowser://aggregate/home"),
          R.drawable.home,
          R.string.button_home,
          null
          );

  public static final TopLevelFragmentType MY_PHOTOS =
      new TopLevelFragmentType("my_photos",
          Uri.parse("mediabrowser://aggregate/data"),
          R.drawable.my_photos,
          R.string.button_my_photos,
          FolderLayout.GRID);

  public static final TopLevelFragmentType FRIENDS =
      new TopLevelFragmentType("friends",
          Uri.parse("mediabrowser://aggregate/contacts"),
          R.drawable.friends,
          R.string.button_friends,
          FolderLayout.GRID);

  /**
   * Built during class initialization, so the media storage path is read once and stays fixed from
   * then on.
   */
  public static final TopLevelFragmentType LOCAL_MEDIA =
      new TopLevelFragmentType("local_media",
          UriHelper.buildDataUriFromLocalPath(PhotosConstants.LOCALFS_SERVICE,
              InternalApi.getMediaStoragePath()),
          R.drawable.local_media,
          R.string.button_local_media,
          FolderLayout.GRID);
}
