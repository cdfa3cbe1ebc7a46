/*
 * Checks the install of the game's data files into bombsquad_files. A failed copy shows an error
 * whose retry completes the install. A second launch over an unchanged payload redoes nothing, and
 * a syncer run after the activity is destroyed tells the engine nothing.
 */
package net.brararel.bombsquad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.AssetSyncer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    final File data = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bombsquad_files");

    @Test
    public void failedInstallOffersRetryThatInstalls() throws Exception {
        File stray = new File(data, "old/stray.txt");
        stray.getParentFile().mkdirs();
        Files.writeString(stray.toPath(), "s");
        File blocker = new File(data, "readme.txt");
        // The directory sits where the payload has readme.txt, so the copy fails; old/stray.txt is
        // a file the payload does not hold.
        blocker.mkdirs(); // a listed file can't be written over a directory
        BombSquad a = App.start(new Intent(Intent.ACTION_MAIN));
        App.waitFor(() -> a.getFragmentManager().findFragmentByTag("install_error") != null);
        assertFalse(App.called("nativeInit"));
        // The first shown dialog is the progress dialog, titled with the app name; by now the
        // failure has dismissed it.
        ProgressDialog p = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals(a.getAppNameText(), shadowOf(p).getTitle().toString());
        assertEquals(a.getFinishingInstallText(), shadowOf(p).getMessage().toString());
        assertFalse(p.isShowing());

        // Removing the blocker before Retry lets the second try write readme.txt as a file and
        // delete the stray one.
        blocker.delete();
        AlertDialog e = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getInstallDiskSpaceErrorText(), shadowOf(e).getMessage().toString());
        e.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.waitFor(() -> App.called("nativeInit"));
        assertTrue(blocker.isFile());
        assertFalse(stray.exists());
        assertEquals("GameGLView", shadowOf(a).getContentView().getClass().getSimpleName());
    }

    @Test
    public void unchangedPayloadCopiesNothing() throws Exception {
        App.launch();
        App.controller.pause().stop().destroy();
        File readme = new File(data, "readme.txt");
        Files.writeString(readme.toPath(), "changed");
        int dialogs = ShadowDialog.getShownDialogs().size();
        // The absence of a new dialog, together with the edited readme surviving, shows that the
        // second launch skipped the copy.
        App.launch();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals("changed", Files.readString(readme.toPath()));
    }

    @Test
    public void syncAfterDestroyPostsNothing() throws Exception {
        BombSquad a = App.launch();
        App.controller.pause().stop().destroy();
        int n = App.engine().size();
        // Runs the syncer directly on the test thread; anything it would post for the destroyed
        // activity must not reach the engine.
        new AssetSyncer(a).run();
        App.idle();
        assertEquals(n, App.engine().size());
    }
}
