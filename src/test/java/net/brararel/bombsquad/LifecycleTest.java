package net.brararel.bombsquad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.chartboost.sdk.Chartboost;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.appinvite.AppInviteReferral;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    static final String TICK = "miscCommand2[HAVE_INCENTIVIZED_AD";

    // A local deep-link broadcast; true when the game passed it on.
    static boolean link(Activity a, String url) {
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent(
                "net.brararel.bombsquad.DEEP_LINK_ACTION").putExtra(AppInviteReferral.EXTRA_DEEP_LINK, url));
        App.seconds(0);
        return App.engine().contains("miscCommand2[DEEP_LINK, " + url + "]");
    }

    @Test
    public void activityLifecycleReachesTheContext() throws Exception {
        BombSquad a = App.launch();
        assertSame(a, SDLActivity.getContext());
        assertSame(a, App.ctx().getActivity());
        assertEquals("onResume", Chartboost.lifecycle);
        assertTrue(link(a, "bombsquad://r1"));

        App.controller.pause();
        assertEquals("onPause", Chartboost.lifecycle);
        App.seconds(5);
        assertFalse(App.called(TICK));
        App.controller.stop();
        assertEquals("onStop", Chartboost.lifecycle);
        assertFalse(link(a, "bombsquad://r2"));
        App.controller.start();
        assertEquals("onStart", Chartboost.lifecycle);
        assertTrue(link(a, "bombsquad://r3"));
        App.controller.resume();
        App.seconds(1);
        assertTrue(App.engine().contains(TICK + ", 0]"));

        App.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("bombsquad://n")));
        assertTrue(App.engine().contains("miscCommand2[DEEP_LINK, bombsquad://n]"));

        App.ctx().showAppInviteUI("t", "m", "c");
        Intent sent = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(sent, Activity.RESULT_OK, new Intent()
                .putExtra(AppInviteInvitation.EXTRA_INVITATION_IDS, new String[] {"i1", "i2"}));
        assertTrue(App.engine().contains("miscCommand2[APP_INVITES_SENT_MESSAGE, 2]"));

        a.onBackPressed();
        assertTrue(a.isFinishing());
        App.controller.pause().stop().destroy();
        assertEquals("onDestroy", Chartboost.lifecycle);
    }
}
