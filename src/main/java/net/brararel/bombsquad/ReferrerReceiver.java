package net.brararel.bombsquad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.appinvite.AppInviteReferral;

/**
 * Receives referrer broadcasts and re-sends them as a local deep-link
 * broadcast with the Play Store referrer attached.
 */

public class ReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v("BS", "RECEIVED BROADCAST INTENT " + intent.toString());
        // The same referrer extras are copied onto a fresh intent so local listeners receive them
        // under the deep-link action rather than the system one.
        Intent deepLinkIntent = AppInviteReferral.addPlayStoreReferrerToIntent(
                intent, new Intent("net.brararel.bombsquad.DEEP_LINK_ACTION"));
        // Local broadcasts stay inside this process, so only in-app receivers see the deep link.
        LocalBroadcastManager.getInstance(context).sendBroadcast(deepLinkIntent);
    }
}
