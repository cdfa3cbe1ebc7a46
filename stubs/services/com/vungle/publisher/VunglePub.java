// Stand-in for the Vungle Publisher SDK's VunglePub.
// Plays only ads offered by VunglePub.offerAd(); a played ad is watched to the end.
package com.vungle.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.*;

/**
 * playAd here ignores its config and at once reports a full 15 s view with a click; the real SDK
 * plays a video using those options.
 */
public class VunglePub {
    public static boolean paused; // true after onPause(), false after onResume()
    private static VunglePub instance;
    private static boolean initialized;
    private static int offers;
    private static AdConfig globalAdConfig;
    private static final List<EventListener> listeners = new ArrayList<>();

    public static VunglePub getInstance() {
        if (instance == null) instance = new VunglePub();
        return instance;
    }

    public static void offerAd() { offers++; }
    public void init(Context context, String appId) { initialized = true; }
    public boolean isAdPlayable() { return initialized && offers > 0; }
    public void onResume() { paused = false; }
    public void onPause() { paused = true; }

    public void setEventListeners(EventListener... ls) {
        listeners.clear();
        listeners.addAll(Arrays.asList(ls));
    }

    public AdConfig getGlobalAdConfig() {
        if (globalAdConfig == null) globalAdConfig = new AdConfig();
        return globalAdConfig;
    }

    public void playAd(AdConfig config) {
        if (!isAdPlayable()) return;
        offers--;
        new Handler(Looper.getMainLooper()).post(() -> {
            for (EventListener l : listeners) {
                l.onAdStart();
                l.onVideoView(true, 15000, 15000);
                l.onAdEnd(true);
            }
        });
    }
}
