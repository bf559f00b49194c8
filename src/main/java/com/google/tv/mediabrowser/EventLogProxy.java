/*
 * Forwards photo-browser usage events to the TV event log, but only when a content resolver has
 * been installed and the secure check-in usage logging setting is on. The resolver is static and
 * is set by MediaBrowserApplication.onCreate; any call before that, or with the setting off, does
 * nothing. Every method re-reads the setting on each call, so a change to it applies to the next
 * event without a restart.
 */
package com.google.tv.mediabrowser;

import android.content.ContentResolver;
import android.net.Uri;

import com.google.android.tv.common.TvLogTags;
import com.google.android.tv.settings.TvSettings;

import java.util.concurrent.TimeUnit;

public class EventLogProxy {

    /**
     * Shared by every method. It stays null until setContentResolver runs, and while null,
     * isCheckinUsageLoggingEnabled returns false.
     */
    private static ContentResolver mContentResolver;

    public static void setContentResolver(ContentResolver resolver) {
        mContentResolver = resolver;
    }

    private static boolean isCheckinUsageLoggingEnabled() {
        // The null test comes first so the settings lookup is never made without a resolver.
        return mContentResolver != null && TvSettings.Secure.isCheckinUsageLoggingEnabled(mContentResolver);
    }

    public static void firstRun() {
        if (isCheckinUsageLoggingEnabled()) {
            TvLogTags.writePhotosFirstRun();
        }
    }

    public static void started() {
        if (isCheckinUsageLoggingEnabled()) {
            TvLogTags.writePhotosStarted();
        }
    }

    public static void aggregateAccounts(String type, int picasa, int flickr) {
        if (isCheckinUsageLoggingEnabled()) {
            TvLogTags.writePhotosAggregateAccounts(type, picasa, flickr);
        }
    }

    public static void contactsPerAccount(String type, int contacts) {
        if (isCheckinUsageLoggingEnabled()) {
            TvLogTags.writePhotosContactsPerAccount(type, contacts);
        }
    }

    public static void albumsPerAccount(String type, int albums, boolean isOwnAccount) {
        if (isCheckinUsageLoggingEnabled()) {
            // Booleans are logged as 1 or 0.
            TvLogTags.writePhotosAlbumsPerAccount(type, albums, isOwnAccount? 1 : 0);
        }
    }

    public static void itemsInAlbum(String type, int items, boolean ownAlbum) {
        if (isCheckinUsageLoggingEnabled()) {
            TvLogTags.writePhotosItemsInAlbum(type, ownAlbum? 1 : 0, items);
        }
    }

    public static void timeInSlideshow(String type, long millis) {
        if (isCheckinUsageLoggingEnabled()) {
            // Milliseconds are truncated to whole seconds and narrowed to int, so 2999 ms is
            // logged as 2.
            TvLogTags.writePhotosTimeInSlideshow(type, (int) TimeUnit.MILLISECONDS.toSeconds(millis));
        }
    }

    public static void timeInBrowse(long millis) {
        if (isCheckinUsageLoggingEnabled()) {
            TvLogTags.writePhotosTimeInBrowser((int) TimeUnit.MILLISECONDS.toSeconds(millis));
        }
    }

    public static void gridItemClicked(Uri uri, int index) {
        if (isCheckinUsageLoggingEnabled()) {
            TvLogTags.writePhotosGridItemClicked(uri.getAuthority(), uri.getPathSegments().size(), index);
        }
    }

    public static void listItemClicked(Uri uri, int index, int position) {
        if (isCheckinUsageLoggingEnabled()) {
            TvLogTags.writePhotosListItemClicked(uri.getAuthority(), uri.getPathSegments().size(), index, position);
        }
    }

    public static void filterChanged(Uri uri, String removedFilter, String setting) {
        if (isCheckinUsageLoggingEnabled()) {
            TvLogTags.writePhotosFilterBarChange(uri.getAuthority(), uri.getPathSegments().size(), removedFilter, setting);
        }
    }

    public static void noExit() {
        if (isCheckinUsageLoggingEnabled()) {
            TvLogTags.writePhotosNoInExitConfirmation();
        }
    }
}
