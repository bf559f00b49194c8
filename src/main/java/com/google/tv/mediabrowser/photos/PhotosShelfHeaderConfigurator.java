/*
 * Fills a folder shelf's header with an icon chosen from the folder URI's service, the given title
 * and a pluralized count of children. The plural resource is chosen by scanning the folder's
 * elements for photos, videos and subfolders, so the wording of the count follows the mix of kinds
 * present.
 */
package com.google.tv.mediabrowser.photos;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.tv.mediabrowser.R;
import com.google.tv.mediabrowser.UriHelper;
import com.google.tv.mediabrowser.data.MediaElement;
import com.google.tv.mediabrowser.data.MediaFolder;
import com.google.tv.mediabrowser.data.Photo;
import com.google.tv.mediabrowser.data.Video;
import com.google.tv.mediabrowser.leonardo.FolderShelfHeaderConfigurator;

/**
 * Configures the shelf header in photos app.
 */
public class PhotosShelfHeaderConfigurator implements FolderShelfHeaderConfigurator {

  @Override
  public void configure(MediaFolder elementsFolder, String headerTitle,
      int numChildren, ImageView headerIcon,
      TextView headerTitleView, TextView headerNumElementsView) {
    String serviceName = UriHelper.getServiceName(elementsFolder.getUri());
    // Only Picasa and Flickr have icons; other services hide the icon view, and nothing in this
    // method makes it visible again.
    if (PhotosConstants.PICASA_SERVICE.equals(serviceName)) {
      headerIcon.setImageResource(R.drawable.ic_picasa_32);
    } else if (PhotosConstants.FLICKR_SERVICE.equals(serviceName)) {
      headerIcon.setImageResource(R.drawable.ic_flickr_32);
    } else /* Other cases */ {
      headerIcon.setVisibility(View.GONE);
    }
    headerTitleView.setText(headerTitle);
    // A count of -1 clears the text; any other value, including 0, is formatted with the chosen
    // plural.
    if (numChildren != -1) {
      Context context = headerNumElementsView.getContext();
      headerNumElementsView.setText(
          context.getResources().getQuantityString(
              getQuantityPlural(elementsFolder), numChildren, numChildren));
    } else {
      headerNumElementsView.setText("");
    }
  }

  /**
   * Walks the elements in order and returns the generic sub-elements plural as soon as it meets an
   * element of an unknown kind, or once it has seen both files and folders. For example photo then
   * video gives photos and videos, video then folder gives sub-elements, and an empty folder keeps
   * the photos plural.
   */
  private int getQuantityPlural(MediaFolder elementsFolder) {
    boolean hasPhotos = false;
    boolean hasVideos = false;
    boolean hasFolders = false;
    int plural = R.plurals.shelf_view_num_photos;
    for (int i = 0; i < elementsFolder.getElementCount(); ++i) {
      MediaElement element = elementsFolder.getElement(i);
      if (element instanceof Photo) {
        hasPhotos = true;
      } else if (element instanceof Video) {
        hasVideos = true;
      } else if (element instanceof MediaFolder) {
        hasFolders = true;
      } else {
        return R.plurals.shelf_view_num_subelements;
      }

      if ((hasPhotos || hasVideos) && hasFolders) {
        plural = R.plurals.shelf_view_num_subelements;
        return plural;
      }
    }
    if (hasPhotos) {
      if (hasVideos) {
        plural = R.plurals.shelf_view_num_photos_and_videos;
      }
    } else if (hasVideos) {
      plural = R.plurals.shelf_view_num_videos;
    } else if (hasFolders) {
      plural = R.plurals.shelf_view_num_albums;
    }
    return plural;
  }
}
