// Stand-in for Google Play games services' RealTimeMessage.
// Bytes from one room participant, made by tests.
package com.google.android.gms.games.multiplayer.realtime;

public class RealTimeMessage {
    private final String senderParticipantId;
    private final byte[] data;

    public RealTimeMessage(String senderParticipantId, byte[] data) {
        this.senderParticipantId = senderParticipantId;
        this.data = data;
    }

    public String getSenderParticipantId() { return senderParticipantId; }
    public byte[] getMessageData() { return data; }
}
