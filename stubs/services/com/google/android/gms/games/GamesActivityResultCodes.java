// Stand-in for Google Play games services' GamesActivityResultCodes.
// The one result code the app checks.
package com.google.android.gms.games;

public final class GamesActivityResultCodes {
    public static final int RESULT_RECONNECT_REQUIRED = 10001;

    private GamesActivityResultCodes() { }
}
