/*
 * Drives the game's dialogs from the engine side. SDLActivity opens a fatal-error or string-edit
 * dialog, and the test idles the main looper so the dialog shows. It then presses a button, a key
 * or an editor action and checks the engine calls recorded since just before. Each test launches
 * the game first so the dialog has an activity to show on.
 */
package net.brararel.bombsquad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogTest {
    /**
     * Idles first so that posted dialog work runs before the latest dialog Robolectric saw is
     * read; that dialog may already be dismissed.
     */
    static AlertDialog shown() {
        App.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static AlertDialog edit(String init, int max) { SDLActivity.showStringEdit("Name", init, max); return shown(); }

    /**
     * The dialog's custom view is the edit field itself.
     */
    static EditText text(AlertDialog d) { return (EditText) shadowOf(d).getView(); }

    @Test
    public void fatalErrorShowsSupportAddressAndOkDies() throws Exception {
        BombSquad a = App.launch();
        SDLActivity.showFatalError();
        AlertDialog d = shown();
        // The expected message is the fatal_error_text string with its ${EMAIL} placeholder filled
        // in.
        assertEquals(a.getString(R.string.fatal_error_text).replace("${EMAIL}", "support@vendor.example"),
                shadowOf(d).getMessage().toString());
        int n = App.engine().size();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles after the click so the engine call the click leads to is recorded before the
        // check.
        shown();
        assertEquals(List.of("miscCommand[DIE_IMMEDIATELY]"), App.since(n));
    }

    @Test
    public void stringEditDoneSendsText() throws Exception {
        App.launch();
        AlertDialog d = edit("Bob", 10);
        assertEquals("Name:", shadowOf(d).getMessage().toString());
        // Typing appends to the initial Bob, so OK sends Bobby.
        text(d).append("by");
        int n = App.engine().size();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shown();
        assertEquals(List.of("miscCommand2[STRING_EDIT_SET, Bobby]"), App.since(n));
    }

    @Test
    public void stringEditEnterImeDoneAndCancel() throws Exception {
        App.launch();
        int n = App.engine().size();
        AlertDialog d = edit("Ann", 10);
        // Enter in the field sends the text and closes the dialog, just as IME Done does. Cancel
        // sends STRING_EDIT_CANCEL with no text.
        text(d).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertFalse(d.isShowing());
        text(edit("Eve", 10)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        edit("Joe", 10).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shown();
        assertEquals(List.of("miscCommand2[STRING_EDIT_SET, Ann]", "miscCommand2[STRING_EDIT_SET, Eve]",
                "miscCommand[STRING_EDIT_CANCEL]"), App.since(n));
    }

    @Test
    public void stringEditCapsInitialAndTypedText() throws Exception {
        App.launch();
        EditText t = text(edit("abcdefgh", 5));
        // The eight initial characters are cut to the cap of 5. Appending xy still leaves abcde,
        // so typed text is held to the cap too.
        assertEquals("abcde", t.getText().toString());
        t.append("xy");
        int n = App.engine().size();
        t.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(List.of("miscCommand2[STRING_EDIT_SET, abcde]"), App.since(n));
    }

    @Test
    public void stringEditIsRestoredWithTheActivity() throws Exception {
        App.launch();
        edit("Bob", 10);
        // Recreating the activity must bring back the open dialog with its title and its text.
        App.controller.recreate();
        AlertDialog d = shown();
        assertEquals("Name:", shadowOf(d).getMessage().toString());
        assertEquals("Bob", text(d).getText().toString());
    }
}
