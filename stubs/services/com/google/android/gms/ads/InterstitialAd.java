// Stand-in for the Google Mobile Ads (AdMob) SDK's InterstitialAd.
// A load ends 3 s after it starts (on the main looper), with an ad only if offerAd(adUnitId)
// offered one by then; a shown ad plays to the end.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.*;

public class InterstitialAd {
    private static final long LOAD_MS = 3000;
    private static final List<String> offers = new ArrayList<>();
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {}

    public static void offerAd(String adUnitId) { offers.add(adUnitId); }
    public void setAdUnitId(String id) { adUnitId = id; }
    public void setAdListener(AdListener l) { listener = l; }
    public boolean isLoaded() { return loaded; }
    /**
     * Always null here; the SDK names the mediation adapter once an ad loads.
     */
    public String getMediationAdapterClassName() { return null; }

    public void loadAd(AdRequest request) {
        post(LOAD_MS, () -> {
            loaded = loaded || offers.remove(adUnitId);
            if (loaded) listener.onAdLoaded();
            else listener.onAdFailedToLoad(3); // no fill
        });
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        post(0, () -> listener.onAdClosed());
    }

    private static void post(long delayMs, Runnable r) { new Handler(Looper.getMainLooper()).postDelayed(r, delayMs); }
}
