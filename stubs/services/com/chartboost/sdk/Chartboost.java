// Stand-in for the Chartboost SDK's Chartboost class.
// A cache ends 3 s after it starts (on the main looper), with an ad only if offerAd(location)
// offered one by then; a view closes at its end or on Back.
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.chartboost.sdk.Model.CBError;
import java.util.*;

public class Chartboost {
    private static final long LOAD_MS = 3000;
    public static String lifecycle; // last lifecycle call heard, e.g. "onResume"
    private static ChartboostDelegate delegate;
    private static final List<String> offers = new ArrayList<>();
    private static final Set<String> cached = new HashSet<>();
    private static String viewLocation; // open view, null when none
    private static int viewId, viewCount;

    public static void offerAd(String location) { offers.add(location); }
    /**
     * Does nothing here, where the real SDK starts its session with this app ID and signature;
     * neither is checked.
     */
    public static void startWithAppId(Activity a, String appId, String appSignature) {}
    public static void setDelegate(ChartboostDelegate d) { delegate = d; }
    public static boolean hasInterstitial(String location) { return cached.contains(location); }

    public static void cacheInterstitial(String location) {
        post(LOAD_MS, () -> {
            if (offers.remove(location)) {
                cached.add(location);
                delegate.didCacheInterstitial(location);
            } else {
                delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND);
            }
        });
    }

    public static void showInterstitial(String location) {
        if (!cached.remove(location)) return;
        int id = ++viewCount;
        post(0, () -> {
            viewLocation = location;
            viewId = id;
            delegate.didDisplayInterstitial(location);
        });
        post(0, () -> {
            if (viewLocation != null && viewId == id) onBackPressed();
        });
    }

    public static boolean onBackPressed() {
        String location = viewLocation;
        if (location == null) return false;
        viewLocation = null;
        delegate.didCloseInterstitial(location);
        delegate.didDismissInterstitial(location);
        return true;
    }

    /**
     * Each hook only stores its name in lifecycle; the real SDK's hooks act on the activity, which
     * these ignore.
     */
    public static void onCreate(Activity a) { lifecycle = "onCreate"; }
    public static void onStart(Activity a) { lifecycle = "onStart"; }
    public static void onResume(Activity a) { lifecycle = "onResume"; }
    public static void onPause(Activity a) { lifecycle = "onPause"; }
    public static void onStop(Activity a) { lifecycle = "onStop"; }
    public static void onDestroy(Activity a) { lifecycle = "onDestroy"; }

    private static void post(long delayMs, Runnable r) { new Handler(Looper.getMainLooper()).postDelayed(r, delayMs); }
}
