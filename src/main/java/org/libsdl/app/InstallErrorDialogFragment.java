/*
 * Shows the not-enough-disk-space install error with a retry button that starts the asset sync
 * again through the activity.
 */
package org.libsdl.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class InstallErrorDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(SDLActivity.getContext().getInstallDiskSpaceErrorText())
               .setPositiveButton(SDLActivity.getContext().getRetryText(), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // Retry calls syncAssets again, so the install is attempted anew.
                       SDLActivity.getContext().syncAssets();
                   }
               });
        // Create the AlertDialog object and return it
        Dialog d = builder.create();
        // A tap outside does not close the dialog.
        d.setCanceledOnTouchOutside(false);
	return d;
    }
}
