// Stand-in for the AdColony SDK's AdColonyAdAvailabilityListener.
// Told when a zone gets an ad.
package com.jirbo.adcolony;

public interface AdColonyAdAvailabilityListener {
    void onAdColonyAdAvailabilityChange(boolean available, String zoneId);
}
