/*
 * Application subclass whose onCreate hands the process's content resolver to EventLogProxy. This
 * runs before any activity or service of the process is created, so usage logging works from the
 * moment they start.
 */
package com.google.tv.mediabrowser;

import android.app.Application;
import android.util.Log;

public class MediaBrowserApplication extends Application {

    private static final String TAG = MediaBrowserApplication.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(TAG, "Initialize EventLogProxy");
        EventLogProxy.setContentResolver(getContentResolver());
    }
}
