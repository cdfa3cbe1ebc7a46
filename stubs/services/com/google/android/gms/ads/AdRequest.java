// Stand-in for the Google Mobile Ads (AdMob) SDK's AdRequest.
// An empty request; nothing is sent anywhere.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() { return new AdRequest(); }
    }
}
