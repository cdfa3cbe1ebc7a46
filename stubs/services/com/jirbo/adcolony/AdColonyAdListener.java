// Stand-in for the AdColony SDK's AdColonyAdListener.
// Told when a shown ad starts and when the attempt is over.
package com.jirbo.adcolony;

public interface AdColonyAdListener {
    void onAdColonyAdAttemptFinished(AdColonyAd ad);
    void onAdColonyAdStarted(AdColonyAd ad);
}
