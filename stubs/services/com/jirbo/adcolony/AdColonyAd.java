// Stand-in for the AdColony SDK's AdColonyAd.
// One show attempt for a zone.
package com.jirbo.adcolony;

/**
 * canceled() is always false here, whereas the real SDK reports cancelled ads.
 */
public class AdColonyAd {
    final String zoneId;
    AdColonyAdListener listener;
    private boolean shown;

    AdColonyAd(String zoneId) { this.zoneId = zoneId; }

    public boolean isReady() { return AdColony.statusForZone(zoneId).equals("active"); }
    public boolean shown() { return shown; }
    public boolean canceled() { return false; }

    public void show() {
        if (!AdColony.takeAd(zoneId)) return;
        AdColony.post(() -> {
            shown = true;
            if (listener == null) return;
            listener.onAdColonyAdStarted(this);
            listener.onAdColonyAdAttemptFinished(this);
        });
    }
}
