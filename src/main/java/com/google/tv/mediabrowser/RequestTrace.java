/*
 * Optional timing trace for thumbnail and element loads, written through MyLog at verbose level. A
 * start call returns a new sequence id, and setRequest links that id to a Request. Later success,
 * error or canceled calls by Request look the id up and log it with a timestamp. All methods are
 * synchronized on the class so the counter and map stay consistent across threads; while enabled
 * is false every method returns at once and start calls yield -1.
 */
package com.google.tv.mediabrowser;

import android.net.Uri;

import com.google.tv.mediabrowser.data.Request;

import java.util.Map;
import java.util.WeakHashMap;

public class RequestTrace {

    private static boolean enabled = false;
    private static int counter = 0;
    /**
     * Weak keys let finished requests be garbage-collected without an explicit removal.
     */
    private static Map<Request, Integer> map = new WeakHashMap<Request, Integer>();
    private static final String TAG = "RequestTrace";

    public static synchronized int thumbStarted(Uri uri, int pos) {
        if (!enabled) return -1;
        // Pre-increment makes ids start at 1, so the disabled value -1 never clashes with a real
        // id.
        int id = ++counter;
        MyLog.v(TAG, id + " " + System.currentTimeMillis() + " start thumb " + uri + " " + pos);
        return id;
    }

    public static synchronized int elemStarted(Uri uri, int pos) {
        if (!enabled) return -1;
        int id = ++counter;
        MyLog.v(TAG, id + " " + System.currentTimeMillis() + " start elem " + uri + " " + pos);
        return id;
    }

    public static synchronized void setRequest(int id, Request req) {
        if (!enabled) return;
        map.put(req, id);
    }

    public static synchronized void success(int id) {
        if (!enabled) return;
        MyLog.v(TAG, id + " " + System.currentTimeMillis() + " success");
    }

    public static synchronized void success(Request req) {
        if (!enabled) return;
        // Requests never passed to setRequest are ignored without logging.
        if (map.containsKey(req)) {
            success(map.get(req));
        }
    }

    public static synchronized void error(int id) {
        if (!enabled) return;
        MyLog.v(TAG, id + " " + System.currentTimeMillis() + " error");
    }

    public static synchronized void error(Request req) {
        if (!enabled) return;
        if (map.containsKey(req)) {
            error(map.get(req));
        }
    }

    public static synchronized void canceled(Request req) {
        if (!enabled) return;
        if (map.containsKey(req)) {
            MyLog.v(TAG, map.get(req) + " " + System.currentTimeMillis() + " cancel");
        }
    }
}
