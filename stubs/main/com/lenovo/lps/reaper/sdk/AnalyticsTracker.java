/*
 * Logs each analytics call the app makes, through one shared instance, and otherwise records or
 * sends nothing.
 */
package com.lenovo.lps.reaper.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the maker's analytics SDK, which cannot be had here: it only logs the calls the app
 * makes.
 */
public class AnalyticsTracker {
    private static final String TAG = "AnalyticsTracker";
    private static final AnalyticsTracker sInstance = new AnalyticsTracker();

    public static AnalyticsTracker getInstance() {
        return sInstance;
    }

    public void smartInitialize(Context context) {
        Log.i(TAG, "smartInitialize " + context.getPackageName());
    }

    public void trackResume(Context context) {
        Log.i(TAG, "trackResume " + context.getClass().getSimpleName());
    }

    public void trackPause(Context context) {
        Log.i(TAG, "trackPause " + context.getClass().getSimpleName());
    }

    public void trackEvent(String category, String action) {
        Log.i(TAG, "trackEvent " + category + "/" + action);
    }

    public void unInitialize(boolean flush) {
        Log.i(TAG, "unInitialize " + flush);
    }
}
