// Stand-in for Google Play games services' Invitation.
// An invitation id and who sent it, made by tests; travels in intent extras.
package com.google.android.gms.games.multiplayer;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.games.Player;

public class Invitation implements Parcelable {
    private final String invitationId;
    private final Player inviter;

    public Invitation(String invitationId, Player inviter) {
        this.invitationId = invitationId;
        this.inviter = inviter;
    }

    public String getInvitationId() { return invitationId; }
    public Player getInviter() { return inviter; }

    @Override
    public int describeContents() { return 0; }
    @Override
    public void writeToParcel(Parcel dest, int flags) { } // never really parcelled in-process
}
