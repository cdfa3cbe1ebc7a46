// Stand-in for the InMobi SDK's InMobi class.
// Initialisation does nothing here.
package com.inmobi.commons;

public class InMobi {
    public static void initialize(android.app.Activity activity, String propertyId) {}
}
