/*
 * Builds the alert shown on a fatal error, whose single button tells native code to quit at once.
 */
package org.libsdl.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class FatalErrorDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Message and button text are read from the activity, and the ${EMAIL} placeholder in the
        // message is swapped for a support address before display.
        builder.setMessage(SDLActivity.getContext().getFatalErrorText().replace("${EMAIL}","support@vendor.example"))
               .setPositiveButton(SDLActivity.getContext().getOkText(), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       SDLActivity.miscCommand("DIE_IMMEDIATELY");
                   }
               });
        // Create the AlertDialog object and return it
        Dialog d = builder.create();
        // A tap outside the dialog does not close it.
        d.setCanceledOnTouchOutside(false);
		return d;
    }
}
