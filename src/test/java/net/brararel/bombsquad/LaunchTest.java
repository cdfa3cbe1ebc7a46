/*
 * Launches the game once and checks its running state: a game helper on the context, and the data
 * files and payload_info installed under bombsquad_files. It also checks that the engine was
 * started with that folder's absolute path and that the GL view is the content.
 */
package net.brararel.bombsquad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchReachesTheRunningGame() throws Exception {
        BombSquad a = App.launch();
        assertNotNull(App.ctx().mGameHelper);
        File data = new File(a.getFilesDir(), "bombsquad_files");
        assertTrue(new File(data, "data/placeholder.txt").isFile());
        assertTrue(new File(data, "payload_info").isFile());
        assertTrue(App.engine().contains("nativeInit[" + data.getAbsolutePath() + "]"));
        assertEquals("GameGLView", shadowOf(a).getContentView().getClass().getSimpleName());
    }
}
