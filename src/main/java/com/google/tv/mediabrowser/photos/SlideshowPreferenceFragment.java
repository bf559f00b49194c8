/*
 * Shows the slideshow settings screen from an XML resource and keeps the slide-duration entry's
 * summary matched to the stored value. It removes the wallpaper and license entries unless the
 * creator asked for them. Constructor values travel through the fragment's argument Bundle, are
 * read back in onCreate, and are applied in onActivityCreated once the preference hierarchy
 * exists. Clicking either optional entry finishes the host activity with result code 1 for
 * wallpaper or 2 for license. The change listener is registered only between onResume and onPause.
 */
package com.google.tv.mediabrowser.photos;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.google.tv.mediabrowser.MyLog;
import com.google.tv.mediabrowser.R;

/**
 * Preferences for the slideshow.
 */
public class SlideshowPreferenceFragment extends PreferenceFragment
    implements SharedPreferences.OnSharedPreferenceChangeListener {

  private static final String SLIDE_DURATION_KEY = "slide_duration";
  private static final String SET_AS_WALLPAPER_KEY = "set_as_wallpaper";
  private static final String SHOW_LICENSE_KEY = "show_license";
  private static final String BUNDLE_LICENSE_NAME_KEY = "license_name";
  private static final String BUNDLE_ALLOW_WALLPAPER = "allow_wallpaper";

  private ListPreference mSlideDurationPreference;

  private String mLicenseName;
  private boolean mAllowWallpaper;

  /**
   * Used when the framework re-creates the fragment; the values then come from the restored
   * arguments Bundle.
   */
  public SlideshowPreferenceFragment() {
  }

  /**
   * Values go into the arguments Bundle rather than straight into fields, so they survive
   * re-creation through the empty constructor.
   */
  public SlideshowPreferenceFragment(String licenseName, boolean allowWallpaper) {
    Bundle args = new Bundle();
    args.putString(BUNDLE_LICENSE_NAME_KEY, licenseName);
    args.putBoolean(BUNDLE_ALLOW_WALLPAPER, allowWallpaper);

    setArguments(args);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    // With no arguments the fields keep their defaults, null and false, so both optional entries
    // are removed later.
    if (args != null ) {
      mLicenseName = args.getString(BUNDLE_LICENSE_NAME_KEY);
      mAllowWallpaper = args.getBoolean(BUNDLE_ALLOW_WALLPAPER);
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    addPreferencesFromResource(R.xml.slideshow_preferences);

    // The cast relies on the slide_duration entry in the resource being a ListPreference.
    mSlideDurationPreference = (ListPreference) findPreference(SLIDE_DURATION_KEY);

    Preference setAsWallpaperPreference = findPreference(SET_AS_WALLPAPER_KEY);
    if (mAllowWallpaper) {
      setAsWallpaperPreference.setOnPreferenceClickListener(new FinishingClickListener(1));
    } else {
      getPreferenceScreen().removePreference(setAsWallpaperPreference);
    }

    Preference showLicense = findPreference(SHOW_LICENSE_KEY);
    if (mLicenseName != null) {
      showLicense.setSummary(mLicenseName);
      showLicense.setOnPreferenceClickListener(new FinishingClickListener(2));
    } else {
      getPreferenceScreen().removePreference(showLicense);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
    // Paired with the unregister in onPause, so summary updates happen only while the screen is
    // resumed.
    sharedPreferences.registerOnSharedPreferenceChangeListener(this);

    // Set the right summaries
    updateDurationSummary(sharedPreferences);
  }

  @Override
  public void onPause() {
    getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    super.onPause();
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Only the duration entry has a summary that tracks its value; other keys are ignored.
    if (SLIDE_DURATION_KEY.equals(key)) {
      updateDurationSummary(sharedPreferences);
    }
  }

  /**
   * Looks up the stored value among the list's entry values and shows the display label at the
   * same index, e.g. a stored value at index 2 shows entries[2]; with no stored value it only logs
   * a warning and leaves the summary as is.
   */
  private void updateDurationSummary(SharedPreferences sharedPreferences) {
    String duration = sharedPreferences.getString(SLIDE_DURATION_KEY, null);
    if (duration == null) {
      MyLog.w(this, "No value for slide duration in the preferences");
    } else {
      int index = mSlideDurationPreference.findIndexOfValue(duration);
      mSlideDurationPreference.setSummary(mSlideDurationPreference.getEntries()[index]);
    }
  }

  /**
   * Ends the host activity with a fixed result code; returning true marks the click as handled.
   */
  private class FinishingClickListener implements Preference.OnPreferenceClickListener {
    private int mResult;

    public FinishingClickListener(int result) {
      mResult = result;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
      getActivity().setResult(mResult);
      getActivity().finish();

      return true;
    }
  }
}
