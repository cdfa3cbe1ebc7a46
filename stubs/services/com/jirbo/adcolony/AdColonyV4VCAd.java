// Stand-in for the AdColony SDK's AdColonyV4VCAd.
// A rewarded video ad for a zone.
package com.jirbo.adcolony;

public class AdColonyV4VCAd extends AdColonyAd {
    public AdColonyV4VCAd(String zoneId) { super(zoneId); }

    public AdColonyV4VCAd withListener(AdColonyAdListener l) { listener = l; return this; }
}
