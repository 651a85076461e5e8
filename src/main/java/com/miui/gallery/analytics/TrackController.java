package com.miui.gallery.analytics;

import android.content.Context;

import com.miui.gallery.util.logger.DefaultLogger;

import java.util.Map;

/**
 * Records the app's usage events (clicks, exposures, page views, statistics and status). There is
 * no analytics server here: each event is written to the log with its parameters.
 */
public class TrackController {
    private static final String TAG = "TrackController";
    private static Context sContext;

    private TrackController() {
    }

    public static void init(Context context) {
        sContext = context;
        DefaultLogger.i(TAG, "init");
    }

    public static void trackClick(Map<String, ?> params) {
        track("click", params);
    }

    public static void trackExpose(Map<String, ?> params) {
        track("expose", params);
    }

    public static void trackView(Map<String, ?> params) {
        track("view", params);
    }

    public static void trackStats(Map<String, ?> params) {
        track("stats", params);
    }

    public static void trackStatus(Map<String, ?> params) {
        track("status", params);
    }

    private static void track(String type, Map<String, ?> params) {
        if (sContext == null) {
            // init runs once the user has agreed to the privacy terms; nothing is recorded before.
            return;
        }
        DefaultLogger.d(TAG, type + " " + params);
    }
}
