// Stand-in for the Chartboost SDK's Chartboost class.
// Caches only ads offered by offerAd(location); a view closes at its end or on Back.
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.chartboost.sdk.Model.CBError;
import java.util.*;

public class Chartboost {
    public static String lifecycle; // last lifecycle call heard, e.g. "onResume"
    private static ChartboostDelegate delegate;
    private static final List<String> offers = new ArrayList<>();
    private static final Set<String> cached = new HashSet<>();
    private static String viewLocation; // open view, null when none
    private static int viewId, viewCount;

    public static void offerAd(String location) { offers.add(location); }
    public static void startWithAppId(Activity a, String appId, String appSignature) {}
    public static void setDelegate(ChartboostDelegate d) { delegate = d; }
    public static boolean hasInterstitial(String location) { return cached.contains(location); }

    public static void cacheInterstitial(String location) {
        post(() -> {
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
        post(() -> {
            viewLocation = location;
            viewId = id;
            delegate.didDisplayInterstitial(location);
        });
        post(() -> {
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

    public static void onCreate(Activity a) { lifecycle = "onCreate"; }
    public static void onStart(Activity a) { lifecycle = "onStart"; }
    public static void onResume(Activity a) { lifecycle = "onResume"; }
    public static void onPause(Activity a) { lifecycle = "onPause"; }
    public static void onStop(Activity a) { lifecycle = "onStop"; }
    public static void onDestroy(Activity a) { lifecycle = "onDestroy"; }

    private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }
}
