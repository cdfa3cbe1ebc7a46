// Stand-in for the InMobi SDK's IMIncentivisedListener.
// Told when an incentivised ad was watched through.
package com.inmobi.monetization;

public interface IMIncentivisedListener {
    void onIncentCompleted(IMInterstitial ad, java.util.Map<Object, Object> params);
}
