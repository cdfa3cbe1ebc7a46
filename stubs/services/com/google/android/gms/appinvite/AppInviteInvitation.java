// Stand-in for Google Play services' AppInviteInvitation.
// Builds the invite screen's intent and reads the sent invitation ids from its result.
package com.google.android.gms.appinvite;

import android.content.Intent;
import android.net.Uri;

/**
 * setGoogleAnalyticsTrackingId ignores its argument and returns the builder unchanged, whereas the
 * real builder passes the tracking id on so invitations can be tracked in Analytics.
 */
public final class AppInviteInvitation {
    public static final String ACTION_INVITE = "standin.appinvite.INVITE";
    public static final String EXTRA_TITLE = "standin.appinvite.title"; // String extras
    public static final String EXTRA_MESSAGE = "standin.appinvite.message";
    public static final String EXTRA_DEEP_LINK = "standin.appinvite.deep_link";
    public static final String EXTRA_INVITATION_IDS = "standin.appinvite.ids"; // String[]

    private AppInviteInvitation() { }

    public static String[] getInvitationIds(int resultCode, Intent result) {
        String[] ids = result == null ? null : result.getStringArrayExtra(EXTRA_INVITATION_IDS);
        return ids == null ? new String[0] : ids;
    }

    public static final class IntentBuilder {
        private final Intent intent = new Intent(ACTION_INVITE);

        public IntentBuilder(CharSequence title) {
            intent.putExtra(EXTRA_TITLE, String.valueOf(title));
        }

        public IntentBuilder setMessage(CharSequence message) {
            intent.putExtra(EXTRA_MESSAGE, String.valueOf(message));
            return this;
        }

        public IntentBuilder setGoogleAnalyticsTrackingId(String trackingId) { return this; }

        public IntentBuilder setDeepLink(Uri deepLink) {
            intent.putExtra(EXTRA_DEEP_LINK, String.valueOf(deepLink));
            return this;
        }

        public Intent build() { return new Intent(intent); }
    }
}
