// Stand-in for Google Play games services' GamesStatusCodes.
// Status codes the stand-in service reports.
package com.google.android.gms.games;

public final class GamesStatusCodes {
    public static final int STATUS_OK = 0;
    public static final int STATUS_INTERNAL_ERROR = 1; // e.g. an unknown leaderboard

    private GamesStatusCodes() { }
}
