/*
 * Creates one analytics tracker when the application starts, after the base class's own setup, and
 * exposes it through a public static field.
 */
package net.brararel.bombsquad;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import org.libsdl.app.BSAppBase;

public class BSApp extends BSAppBase {
    public static Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        tracker = GoogleAnalytics.getInstance(this).newTracker("YOUR_GA_TRACKING_ID");
    }
}
