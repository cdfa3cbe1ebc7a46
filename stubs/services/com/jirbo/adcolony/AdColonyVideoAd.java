// Stand-in for the AdColony SDK's AdColonyVideoAd.
// A regular video ad for a zone.
package com.jirbo.adcolony;

public class AdColonyVideoAd extends AdColonyAd {
    public AdColonyVideoAd(String zoneId) { super(zoneId); }

    public AdColonyVideoAd withListener(AdColonyAdListener l) { listener = l; return this; }
}
