// Stand-in for the Google Mobile Ads (AdMob) SDK's AdListener.
// InterstitialAd callbacks, empty by default.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}
    public void onAdFailedToLoad(int errorCode) {}
    public void onAdClosed() {}
}
