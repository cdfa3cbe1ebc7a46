// Stand-in for the InMobi SDK's IMInterstitial.
// A load (state LOADING) ends 3 s after it starts (on the main looper), with an ad only if
// offerAd(propertyId) offered one by then; a shown ad plays to the end.
package com.inmobi.monetization;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import java.util.*;

/**
 * Here a load just waits 3 s and fills only after offerAd, and show fires start, reward and
 * dismissal at once; the real SDK fetches and plays a live ad.
 */
public class IMInterstitial {
    public enum State { INIT, UNKNOWN, LOADING, READY, ACTIVE }

    private static final long LOAD_MS = 3000;
    private static final List<String> offers = new ArrayList<>();
    private final String propertyId;
    private State state = State.INIT;
    private IMInterstitialListener listener;
    private IMIncentivisedListener incentListener;

    public IMInterstitial(Activity activity, String propertyId) { this.propertyId = propertyId; }

    public static void offerAd(String propertyId) { offers.add(propertyId); }
    public void setIMInterstitialListener(IMInterstitialListener l) { listener = l; }
    public void setIMIncentivisedListener(IMIncentivisedListener l) { incentListener = l; }
    public State getState() { return state; }

    public void loadInterstitial() {
        state = State.LOADING;
        post(LOAD_MS, () -> {
            if (offers.remove(propertyId)) {
                state = State.READY;
                listener.onInterstitialLoaded(this);
            } else {
                state = State.INIT;
                listener.onInterstitialFailed(this, IMErrorCode.NO_FILL);
            }
        });
    }

    public void show() {
        if (state != State.READY) return;
        state = State.ACTIVE;
        post(0, () -> {
            listener.onShowInterstitialScreen(this);
            if (incentListener != null) incentListener.onIncentCompleted(this, new HashMap<>());
            state = State.INIT;
            listener.onDismissInterstitialScreen(this);
        });
    }

    private static void post(long delayMs, Runnable r) { new Handler(Looper.getMainLooper()).postDelayed(r, delayMs); }
}
