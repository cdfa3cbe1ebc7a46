// Stand-in for Google Play services' GoogleApiClient.
// Connecting succeeds only when a test has put an account in Games.account.
package com.google.android.gms.common.api;

import com.google.android.gms.games.Games;

public class GoogleApiClient {
    private boolean connected;

    public boolean isConnected() { return connected; }
    /**
     * This connects at once and calls no listener, whereas the real client connects later and
     * reports through its callbacks.
     */
    public void connect() { connected = Games.account != null; }
    public void disconnect() { connected = false; }
}
