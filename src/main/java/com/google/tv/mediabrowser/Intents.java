/*
 * Builds intents for the slideshow screens and the slideshow settings activity. Slideshow intents
 * carry the folder URI as data, plus the first item's id, the sort order's enum name and a play
 * flag under the ApplicationConstants extra keys. The settings intent names
 * SlideshowPreferenceActivity explicitly and adds extras depending on the current element.
 */
package com.google.tv.mediabrowser;

import android.content.Context;
import android.content.Intent;

import com.google.tv.mediabrowser.data.MediaElement;
import com.google.tv.mediabrowser.data.MediaFolder;
import com.google.tv.mediabrowser.data.SortOrder;
import com.google.tv.mediabrowser.data.Video;
import com.google.tv.mediabrowser.photos.SlideshowPreferenceActivity;

/**
 * Helper class to make setting up common intents easier.
 */
public final class Intents {

  /**
   * @param context Context to help build the intent
   * @param rootFolder MediaFolder to show
   * @param firstItem MediaElement to show first in the slideshow
   * @param sortOrder Sort Order to for the rootFolder
   * @param play whether to start playing immediately
   * @return Slideshow Intent
   */
  public static Intent newSlideshowIntent(Context context, MediaFolder rootFolder,
      MediaElement firstItem, SortOrder sortOrder, boolean play) {
    // Action and data identify the target. firstItem must be non-null here, unlike in the Leonardo
    // variant.
    final Intent intent = new Intent(ApplicationConstants.ACTION_SLIDESHOW, rootFolder.getUri());
    intent.putExtra(ApplicationConstants.EXTRA_START_ITEM, firstItem.getId());
    // The sort order travels as its enum constant name string, not as the enum itself.
    intent.putExtra(ApplicationConstants.EXTRA_SORT_ORDER, sortOrder.name());
    intent.putExtra(ApplicationConstants.EXTRA_PLAY, play);
    return intent;
  }

  /**
   * @param context Context to help build the intent
   * @param rootFolder MediaFolder to show
   * @param firstItem MediaElement to show first in the slideshow, may be null
   * @param sortOrder Sort Order to for the rootFolder
   * @param play whether to start playing immediately
   * @return Slideshow Intent using Leonardo
   */
  public static Intent newLeonardoSlideshowIntent(Context context, MediaFolder rootFolder,
      MediaElement firstItem, SortOrder sortOrder, boolean play) {
    final Intent intent = new Intent(ApplicationConstants.ACTION_SLIDESHOW_LEONARDO, rootFolder.getUri());
    // Without a first item the EXTRA_START_ITEM extra is left out entirely.
    if (firstItem != null)
      intent.putExtra(ApplicationConstants.EXTRA_START_ITEM, firstItem.getId());
    intent.putExtra(ApplicationConstants.EXTRA_SORT_ORDER, sortOrder.name());
    intent.putExtra(ApplicationConstants.EXTRA_PLAY, play);
    return intent;
  }

  /**
   * Option holder for create. context is required; currentMediaElement may be null.
   */
  public static class SlideshowSettingsOptions {
    public Context context;
    public MediaElement currentMediaElement;
  }

  /**
   * Creates an intent for the slideshow settings activity.
   */
  public static Intent create(SlideshowSettingsOptions options) {
    Intent intent = new Intent(options.context, SlideshowPreferenceActivity.class);
    final MediaElement currentMediaElement = options.currentMediaElement;
    // With no current element neither extra is added, so the settings screen receives only the
    // bare explicit intent.
    if (currentMediaElement != null) {
      String licenseName = currentMediaElement.getLicenseName();
      if (licenseName != null) {
        intent.putExtra("license_name", licenseName);
      }
      // Wallpaper use is offered for every element that is not a Video.
      if (!(currentMediaElement instanceof Video)) {
        intent.putExtra("allow_wallpaper", true);
      }
    }
    return intent;
  }
}
