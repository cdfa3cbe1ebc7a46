// Stand-in for Google Play games services' RealTimeMessageReceivedListener.
// Told about messages arriving in a room.
package com.google.android.gms.games.multiplayer.realtime;

public interface RealTimeMessageReceivedListener {
    void onRealTimeMessageReceived(RealTimeMessage message);
}
