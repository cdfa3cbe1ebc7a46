// Stand-in for Google Play games services' Room.
// Just a room id.
package com.google.android.gms.games.multiplayer.realtime;

public class Room {
    private final String roomId;

    public Room(String roomId) { this.roomId = roomId; }

    public String getRoomId() { return roomId; }
}
