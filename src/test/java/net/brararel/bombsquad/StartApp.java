/*
 * Runs the app once for a person to watch, asserting nothing. Engine calls and Robolectric's log
 * print to standard output. The activity is created, started and resumed, a minute of clock time
 * passes, and it is then paused, stopped and destroyed. Finally every dialog shown is listed by
 * title and message, or by class name if it is not an AlertDialog.
 */
package net.brararel.bombsquad;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Starts the app for a person to watch: mvn -q test -Dtest=StartApp (not part of the test run). */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        System.out.println("== create, start, resume");
        App.launch();
        System.out.println("== a minute of play");
        App.seconds(60);
        System.out.println("== pause, stop, destroy");
        App.controller.pause().stop().destroy();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            System.out.println("dialog shown: " + (d instanceof AlertDialog
                    ? shadowOf((AlertDialog) d).getTitle() + " / " + shadowOf((AlertDialog) d).getMessage()
                    : d.getClass().getSimpleName()));
        }
    }
}
