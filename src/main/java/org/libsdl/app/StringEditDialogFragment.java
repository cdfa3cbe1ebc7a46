/*
 * Shows a dialog with one length-limited, single-line text field for editing a named string, and
 * reports the result through static SDLActivity commands. The constructor stores the name, initial
 * value and maximum length in the arguments bundle, and onCreateDialog reads them back before
 * building the dialog. The positive button, or Done or Enter from the keyboard, sends
 * "STRING_EDIT_SET" with the field's text, and the negative button sends "STRING_EDIT_CANCEL".
 * Touching outside cancels the dialog, and no listener here sends a command for that.
 */
package org.libsdl.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The fields are filled only in onCreateDialog, from the arguments, not in the constructors.
 */
public class StringEditDialogFragment extends DialogFragment {
    private String _name, _initialValue;
    private int _maxLength;

    // The framework re-creates the fragment through this one, with the arguments saved.
    public StringEditDialogFragment() {
    }

    /** The fields are kept in the arguments, so a framework re-creation carries them over. */
    public StringEditDialogFragment(String name, String initialValue, int maxLength) {
        Bundle args = new Bundle();
        args.putString("name", name);
        args.putString("initialValue", initialValue);
        args.putInt("maxLength", maxLength);
        setArguments(args);
    }

    @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            _name = getArguments().getString("name");
            _initialValue = getArguments().getString("initialValue");
            // If "maxLength" is absent, getInt gives 0, and the length filter then rejects every
            // character.
            _maxLength = getArguments().getInt("maxLength");

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            final EditText editText = new EditText(getActivity());
            final InputFilter[] filterArray = new InputFilter[1];
            // Text past the limit is cut off; with a limit of 8, pasting 12 characters keeps the
            // first 8.
            filterArray[0] = new InputFilter.LengthFilter(_maxLength);
            editText.setFilters(filterArray);
            editText.setSingleLine();
            // The filter is set first, so it also applies to this appended initial value.
            editText.append(_initialValue);
            // Without the no-extract flag, a full-screen input editor could cover the dialog in
            // landscape.
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE|EditorInfo.IME_FLAG_NO_EXTRACT_UI);

            builder.setView(editText);

            builder.setMessage(_name + ":")
                .setPositiveButton(SDLActivity.getContext().getDoneText(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SDLActivity.miscCommand2("STRING_EDIT_SET", editText.getText().toString());
                    }
                })
            .setNegativeButton(SDLActivity.getContext().getCancelText(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    SDLActivity.miscCommand("STRING_EDIT_CANCEL");
                }
            });
            // Kept final so the editor and focus listeners below can reach the dialog.
            final Dialog d = builder.create();

            d.setCanceledOnTouchOutside(true);

            if (SDLActivity.getContext().isAlibabaBuild()) {
                Window window = d.getWindow();
                WindowManager.LayoutParams wlp = window.getAttributes();

                // Applies only when isAlibabaBuild() is true, and lowers the window's y offset by
                // 280.
                wlp.y -= 280;
                window.setAttributes(wlp);
            }

            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Masking drops the flag bits, leaving only the action code to compare.
                    int action = (actionId & EditorInfo.IME_MASK_ACTION);
                    // A hardware Enter key arrives with a KeyEvent, and its actionId need not be
                    // Done.
                    boolean enterDone = (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER);

                    if (enterDone || (action == EditorInfo.IME_ACTION_DONE) ) {
                        d.dismiss();
                        SDLActivity.miscCommand2("STRING_EDIT_SET", editText.getText().toString());
                        handled = true;
                    }
                    return handled;
                }
            });

            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        // Keeps the soft keyboard shown while the field has focus.
                        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            });

            return d;
        }
}
