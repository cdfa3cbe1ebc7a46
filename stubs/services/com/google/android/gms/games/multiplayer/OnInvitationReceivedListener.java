// Stand-in for Google Play games services' OnInvitationReceivedListener.
// Told about invitations arriving or being withdrawn.
package com.google.android.gms.games.multiplayer;

public interface OnInvitationReceivedListener {
    void onInvitationReceived(Invitation invitation);
    void onInvitationRemoved(String invitationId);
}
