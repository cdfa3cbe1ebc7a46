/*
 * Runs the game through pause, stop, start, resume, a configuration change and destroy. At each
 * step it checks what Chartboost.lifecycle, the GL view's shadow and the engine were told. link
 * sends a local deep-link broadcast and reports whether it reached the engine, which shows whether
 * the game's receiver is registered at that point.
 */
package net.brararel.bombsquad;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.support.v4.content.LocalBroadcastManager;

import com.chartboost.sdk.Chartboost;
import com.google.android.gms.appinvite.AppInviteReferral;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LifecycleTest.ShadowGLView.class)
public class LifecycleTest {
    static final String TICK = "miscCommand2[HAVE_INCENTIVIZED_AD";

    /** Keeps what the GL view was last told. */
    @Implements(GLSurfaceView.class)
    public static class ShadowGLView extends ShadowGLSurfaceView {
        /**
         * Static so the test can read it without finding the view.
         */
        static String state;

        @Implementation
        protected void onPause() { state = "paused"; }

        @Implementation
        protected void onResume() { state = "resumed"; }
    }

    // A local deep-link broadcast; true when the game passed it on.
    static boolean link(Activity a, String url) {
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent(
                "net.brararel.bombsquad.DEEP_LINK_ACTION").putExtra(AppInviteReferral.EXTRA_DEEP_LINK, url));
        // Zero seconds still runs what is already due, so a registered receiver has handled the
        // broadcast before the check.
        App.seconds(0);
        return App.engine().contains("miscCommand2[DEEP_LINK, " + url + "]");
    }

    @Test
    public void activityLifecycleReachesTheContextAndTheGLView() throws Exception {
        BombSquad a = App.launch();
        assertSame(a, SDLActivity.getContext());
        assertEquals("onResume", Chartboost.lifecycle);
        assertTrue(link(a, "bombsquad://r1"));

        App.controller.pause();
        assertEquals("onPause", Chartboost.lifecycle);
        assertEquals("paused", ShadowGLView.state);
        // While paused, no HAVE_INCENTIVIZED_AD tick is sent even over five seconds. After resume,
        // one second is enough for one with 0.
        App.seconds(5);
        assertFalse(App.called(TICK));
        App.controller.stop();
        assertEquals("onStop", Chartboost.lifecycle);
        // After onStop the broadcast is not passed on, and after onStart it is passed on again.
        assertFalse(link(a, "bombsquad://r2"));
        App.controller.start();
        assertEquals("onStart", Chartboost.lifecycle);
        assertTrue(link(a, "bombsquad://r3"));
        App.controller.resume();
        assertEquals("resumed", ShadowGLView.state);
        App.seconds(1);
        assertTrue(App.engine().contains(TICK + ", 0]"));

        // A copy of the current configuration, turned to landscape at 800 by 400 dp.
        Configuration turned = new Configuration(a.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        turned.screenWidthDp = 800;
        turned.screenHeightDp = 400;
        App.controller.configurationChange(turned);
        assertSame(a, App.controller.get()); // not re-created: the engine isn't started again
        assertEquals(1, App.count("nativeInit"));

        App.controller.pause().stop().destroy();
        assertEquals("onDestroy", Chartboost.lifecycle);
    }
}
