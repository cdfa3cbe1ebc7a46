// Stand-in for the AdColony SDK's AdColony class.
// Zones have ads only when offered by offerAd(zoneId).
package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import java.util.*;

/**
 * Here configure only records zone ids and ads exist only after offerAd; the real SDK downloads
 * ads for configured zones itself.
 */
public class AdColony {
    public static boolean paused; // true after pause(), false after resume()
    private static final Set<String> zones = new HashSet<>();
    private static final List<String> offers = new ArrayList<>();
    private static final List<AdColonyAdAvailabilityListener> listeners = new ArrayList<>();

    public static void offerAd(String zoneId) {
        offers.add(zoneId);
        if (zones.contains(zoneId)) {
            post(() -> listeners.forEach(l -> l.onAdColonyAdAvailabilityChange(true, zoneId)));
        }
    }

    public static void configure(Activity a, String options, String appId, String... zoneIds) {
        zones.addAll(Arrays.asList(zoneIds));
    }

    public static void addAdAvailabilityListener(AdColonyAdAvailabilityListener l) {
        listeners.add(l);
    }

    public static void resume(Activity a) { paused = false; }
    public static void pause() { paused = true; }

    public static String statusForZone(String zoneId) {
        if (!zones.contains(zoneId)) return "unknown";
        return offers.contains(zoneId) ? "active" : "off";
    }

    static boolean takeAd(String zoneId) { return zones.contains(zoneId) && offers.remove(zoneId); }
    static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }
}
