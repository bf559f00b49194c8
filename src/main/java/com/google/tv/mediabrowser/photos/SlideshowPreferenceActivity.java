/*
 * Hosts SlideshowPreferenceFragment as the whole screen content and passes it the license name and
 * wallpaper flag read from the launching intent; the RESULT_ constants are the result codes it
 * reports back.
 */
package com.google.tv.mediabrowser.photos;

import android.app.Activity;
import android.os.Bundle;

public class SlideshowPreferenceActivity extends Activity {
  public static final String EXTRA_LICENSE_NAME = "license_name";
  public static final String EXTRA_ALLOW_WALLPAPER = "allow_wallpaper";

  public static final int RESULT_SET_CURRENT_AS_WALLPAPER = 1;
  public static final int RESULT_SHOW_CURRENT_LICENSE = 2;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    String licenseName = getIntent().getStringExtra(EXTRA_LICENSE_NAME);
    // The wallpaper option is off when the extra is absent.
    boolean allowWallpaper = getIntent().getBooleanExtra(EXTRA_ALLOW_WALLPAPER, false);
    SlideshowPreferenceFragment fragment = new SlideshowPreferenceFragment(licenseName, allowWallpaper);

    // Replacing android.R.id.content makes the fragment fill the activity without a layout file.
    getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
  }
}
