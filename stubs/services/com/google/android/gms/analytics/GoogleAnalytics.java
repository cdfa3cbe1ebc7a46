// Stand-in for the Google Analytics SDK's GoogleAnalytics.
// Hands out in-memory trackers.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    /**
     * A new object on every call, unlike the SDK, whose getInstance returns one shared instance.
     */
    public static GoogleAnalytics getInstance(Context context) { return new GoogleAnalytics(); }

    public Tracker newTracker(String trackingId) { return new Tracker(); }
}
