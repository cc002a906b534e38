/*
 * Stand-in for the analytics part of Google Play services (com.google.android.gms.analytics),
 * which is not served here: hands out the trackers the app asks for. See Tracker.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics(context);
        }
        return instance;
    }

    /**
     * A tracker for the given property id.
     */
    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    /**
     * A tracker configured by an XML resource; the resource name stands for its property.
     */
    public Tracker newTracker(int configResId) {
        String name;
        try {
            // Here the XML is never read, so settings the library takes from it, such as
            // ga_trackingId, have no effect; only the entry name reaches the tracker.
            name = context.getResources().getResourceEntryName(configResId);
        } catch (RuntimeException e) {
            name = String.valueOf(configResId);
        }
        return new Tracker(name);
    }
}
