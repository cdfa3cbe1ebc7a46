// Stand-in for Google Play games services' Multiplayer.
// The extra key under which the invitation inbox returns the chosen Invitation.
package com.google.android.gms.games.multiplayer;

public final class Multiplayer {
    public static final String EXTRA_INVITATION = "standin.games.invitation";

    private Multiplayer() { }
}
