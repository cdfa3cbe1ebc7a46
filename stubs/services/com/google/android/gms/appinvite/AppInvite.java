// Stand-in for Google Play services' App Invites entry point.
// Records what the app tells the service about invitations, in AppInvite.sent.
package com.google.android.gms.appinvite;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

public final class AppInvite {
    public static final List<String> sent = new ArrayList<>();
    public static final Api AppInviteApi = new Api();

    private AppInvite() { }

    public static final class Api {
        public void updateInvitationOnInstall(GoogleApiClient client, String invitationId) {
            sent.add("updateInvitationOnInstall " + invitationId);
        }

        public void convertInvitation(GoogleApiClient client, String invitationId) {
            sent.add("convertInvitation " + invitationId);
        }
    }
}
