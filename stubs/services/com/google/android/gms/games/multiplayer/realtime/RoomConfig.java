// Stand-in for Google Play games services' RoomConfig.
// Carries the invitees or invitation to accept, and whom to tell about the room.
package com.google.android.gms.games.multiplayer.realtime;

import java.util.ArrayList;
import java.util.List;

public final class RoomConfig {
    private final RoomUpdateListener listener;
    private final List<String> invitees = new ArrayList<>();
    private String invitationId;

    private RoomConfig(RoomUpdateListener listener) { this.listener = listener; }

    public static Builder builder(RoomUpdateListener listener) {
        return new Builder(new RoomConfig(listener));
    }

    public RoomUpdateListener getRoomUpdateListener() { return listener; }
    public List<String> getInvitedPlayerIds() { return invitees; }
    public String getInvitationId() { return invitationId; }

    // Status and message listeners are not kept: tests talk to the app's listeners directly.
    public static final class Builder {
        private final RoomConfig c;

        private Builder(RoomConfig c) { this.c = c; }

        public Builder addPlayersToInvite(List<String> ids) { c.invitees.addAll(ids); return this; }
        public Builder setInvitationIdToAccept(String id) { c.invitationId = id; return this; }
        public Builder setRoomStatusUpdateListener(RoomStatusUpdateListener l) { return this; }
        public Builder setMessageReceivedListener(RealTimeMessageReceivedListener l) {
            return this;
        }
        public RoomConfig build() { return c; }
    }
}
