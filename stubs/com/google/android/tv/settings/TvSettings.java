/*
 * Stand-in for the Google TV platform's TvSettings (the maker's): the two Secure checks the
 * project calls, read from Settings.Secure, privacy setup done by default and usage logging off.
 */
package com.google.android.tv.settings;

import android.content.ContentResolver;
import android.provider.Settings;

public final class TvSettings {
  private TvSettings() {}

  public static final class Secure {
    public static final String PRIVACY_SETUP_DONE = "tv_privacy_setup_done";
    public static final String CHECKIN_USAGE_LOGGING_ENABLED = "tv_checkin_usage_logging_enabled";

    private Secure() {}

    public static boolean isPrivacySetupAlreadyDone(ContentResolver resolver) {
      return Settings.Secure.getInt(resolver, PRIVACY_SETUP_DONE, 1) != 0;
    }

    public static boolean isCheckinUsageLoggingEnabled(ContentResolver resolver) {
      return Settings.Secure.getInt(resolver, CHECKIN_USAGE_LOGGING_ENABLED, 0) != 0;
    }
  }
}
