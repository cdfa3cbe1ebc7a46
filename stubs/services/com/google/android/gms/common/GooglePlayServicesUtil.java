// Stand-in for Google Play services' GooglePlayServicesUtil.
// Reports the availability code a test set; builds a plain error dialog.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

public final class GooglePlayServicesUtil {
    public static final String ACTION_RESOLVE_ERROR = "standin.gms.RESOLVE_ERROR";

    public static int availability; // ConnectionResult.SUCCESS unless a test sets another code

    private GooglePlayServicesUtil() { }

    public static int isGooglePlayServicesAvailable(Context context) { return availability; }

    public static AlertDialog getErrorDialog(int error, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services unavailable (error " + error + ")")
                .setPositiveButton(android.R.string.ok, (d, w) -> activity.startActivityForResult(
                        new Intent(ACTION_RESOLVE_ERROR), requestCode))
                .create();
    }
}
