// Stand-in for Google Play services' AppInviteReferral.
// Reads an invite referral from intent extras; turns a Play Store install referrer into one.
package com.google.android.gms.appinvite;

import android.content.Intent;
import android.net.Uri;

public final class AppInviteReferral {
    public static final String EXTRA_INVITATION_ID = "standin.appinvite.invitation_id";
    public static final String EXTRA_DEEP_LINK = "standin.appinvite.referral_link";
    public static final String EXTRA_OPENED_FROM_PLAY_STORE = "standin.appinvite.from_play_store";

    private AppInviteReferral() { }

    public static boolean hasReferral(Intent intent) {
        return intent != null
                && (intent.hasExtra(EXTRA_INVITATION_ID) || intent.hasExtra(EXTRA_DEEP_LINK));
    }

    public static String getDeepLink(Intent intent) {
        return intent.getStringExtra(EXTRA_DEEP_LINK);
    }

    public static String getInvitationId(Intent intent) {
        return intent.getStringExtra(EXTRA_INVITATION_ID);
    }

    public static boolean isOpenedFromPlayStore(Intent intent) {
        return intent.getBooleanExtra(EXTRA_OPENED_FROM_PLAY_STORE, false);
    }

    // The broadcast's "referrer" extra is a query string: invitation_id=...&deep_link_id=...
    public static Intent addPlayStoreReferrerToIntent(Intent referrerIntent, Intent target) {
        String referrer = referrerIntent.getStringExtra("referrer");
        if (referrer == null) return target;
        Uri query = Uri.parse("?" + referrer);
        String invitationId = query.getQueryParameter("invitation_id");
        String deepLink = query.getQueryParameter("deep_link_id");
        if (invitationId == null && deepLink == null) return target;
        if (invitationId != null) target.putExtra(EXTRA_INVITATION_ID, invitationId);
        if (deepLink != null) target.putExtra(EXTRA_DEEP_LINK, deepLink);
        return target.putExtra(EXTRA_OPENED_FROM_PLAY_STORE, true);
    }
}
