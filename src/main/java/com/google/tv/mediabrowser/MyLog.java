/*
 * Thin wrapper over android.util.Log. Verbose and debug output is dropped unless the static
 * LOG_VERBOSE or LOG_DEBUG flag is set, while warnings and errors are always written. Each level
 * takes either an explicit tag string or an object whose simple class name becomes the tag.
 */
package com.google.tv.mediabrowser;

import android.util.Log;

public final class MyLog {

    private static boolean LOG_VERBOSE = false;
    private static boolean LOG_DEBUG = false;

    /**
     * Exposes the verbose flag so callers can test it before building a message.
     */
    public static boolean logVerbose() {
        return LOG_VERBOSE;
    }

    public static boolean logDebug() {
        return LOG_DEBUG;
    }

    public static void v(Object o, String message) {
        if (LOG_VERBOSE) {
            Log.v(tagFor(o), message);
        }
    }

    public static void v(String s, String message) {
        if (LOG_VERBOSE) {
            Log.v(s, message);
        }
    }

    public static void d(Object o, String message) {
        if (LOG_DEBUG) {
            Log.d(tagFor(o), message);
        }
    }

    public static void d(String s, String message) {
        if (LOG_DEBUG) {
            Log.d(s, message);
        }
    }

    public static void d(Object o, String message, Throwable t) {
        if (LOG_DEBUG) {
            Log.d(tagFor(o), message, t);
        }
    }

    public static void d(String s, String message, Throwable t) {
        if (LOG_DEBUG) {
            Log.d(s, message, t);
        }
    }

    public static void w(Object o, String message) {
        // w and e have only Object overloads, so passing a String here tags the entry "String".
        // Pass the calling object instead.
        Log.w(tagFor(o), message);
    }

    public static void e(Object o, String message, Throwable t) {
        Log.e(tagFor(o), message, t);
    }

    public static void e(Object o, String message) {
        Log.e(tagFor(o), message);
    }

    public static String tagFor(Object o) {
        // Uses the simple class name of o, which must be non-null.
        return o.getClass().getSimpleName();
    }
}
