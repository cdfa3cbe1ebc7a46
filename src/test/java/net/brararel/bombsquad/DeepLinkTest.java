/*
 * Checks how deep links and app invites reach the game. Each test launches it through App and
 * feeds it links by launch intent, new intent, install-referrer broadcast or activity result. It
 * then compares the recorded engine calls, or the invite calls kept in AppInvite.sent, with the
 * expected lists. Engine calls are read as strings such as "miscCommand2[DEEP_LINK, url]" and
 * filtered by prefix.
 */
package net.brararel.bombsquad;

import static com.google.android.gms.appinvite.AppInviteInvitation.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.List;
import java.util.stream.Collectors;

import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    // Not reset between tests: engine calls, and the local receivers of earlier tests' activities.
    static List<String> engine(String prefix) {
        // Keeps the recorded order, so an assertion on the filtered list also checks the order in
        // which links arrived.
        return App.engine().stream().filter(c -> c.startsWith(prefix)).collect(Collectors.toList());
    }

    static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    public void schemeViewLinksReachTheEngineAtLaunchAndWhileRunning() throws Exception {
        // Uses start rather than launch so that the launch intent itself carries a link.
        App.start(view("bombsquad://code/a"));
        App.waitFor(() -> App.called("nativeInit"));
        App.controller.newIntent(view("bombsquad://code/b"));
        App.controller.newIntent(view("https://example.com/code/c"));
        App.controller.newIntent(new Intent(Intent.ACTION_SEND, Uri.parse("bombsquad://code/d")));
        App.controller.newIntent(new Intent(Intent.ACTION_MAIN));
        // Only a, from launch, and b, from a new intent, are expected. The https view, the
        // ACTION_SEND intent and the plain MAIN intent add no DEEP_LINK call.
        assertEquals(List.of("miscCommand2[DEEP_LINK, bombsquad://code/a]",
                "miscCommand2[DEEP_LINK, bombsquad://code/b]"), engine("miscCommand2[DEEP_LINK"));
    }

    @Test
    public void installReferrerIsADeepLinkAndIsReportedOnceSignedIn() throws Exception {
        App.launch();
        // The referrer carries a URL-encoded deep link, and the engine is expected to get it
        // decoded.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "invitation_id=inv1&deep_link_id=bombsquad%3A%2F%2Fcode%2Fx"));
        App.idle();
        assertEquals(List.of("miscCommand2[DEEP_LINK, bombsquad://code/x]"), engine("miscCommand2[DEEP_LINK"));
        // Lets enough time pass for a pending invite report to fire; without a signed-in player it
        // must still wait.
        App.seconds(2);
        assertEquals(List.of(), AppInvite.sent); // no connected client yet
        // Setting a player and signing in gives the report a client. One second later, inv1 is
        // updated and then converted, in that order.
        Games.account = new Player("p1", "Ann");
        App.ctx().signIn();
        App.seconds(1);
        assertEquals(List.of("updateInvitationOnInstall inv1", "convertInvitation inv1"), AppInvite.sent);
        // An invite opened with the game already installed is only converted.
        App.controller.newIntent(new Intent().putExtra(AppInviteReferral.EXTRA_INVITATION_ID, "inv2")
                .putExtra(AppInviteReferral.EXTRA_DEEP_LINK, "bombsquad://code/y"));
        App.seconds(2);
        assertEquals(List.of("updateInvitationOnInstall inv1", "convertInvitation inv1",
                "convertInvitation inv2"), AppInvite.sent);
    }

    @Test
    public void appInviteScreenReportsTheSentCountOrAnError() throws Exception {
        BombSquad a = App.launch();
        App.ctx().showAppInviteUI("t".repeat(150), "m".repeat(101), "abc");
        IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(10004, started.requestCode);
        assertEquals("t".repeat(100), started.intent.getStringExtra(EXTRA_TITLE));
        assertEquals("m".repeat(100), started.intent.getStringExtra(EXTRA_MESSAGE));
        assertEquals("bombsquad://code/abc", started.intent.getStringExtra(EXTRA_DEEP_LINK));
        // The cancelled result reports nothing to the engine, while the OK result with two
        // invitation ids reports the count 2.
        shadowOf(a).callOnActivityResult(10004, Activity.RESULT_CANCELED, null);
        shadowOf(a).callOnActivityResult(10004, Activity.RESULT_OK,
                new Intent().putExtra(EXTRA_INVITATION_IDS, new String[] {"i1", "i2"}));
        // No app on the device takes the invite screen: starting it throws.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With activity checks on, starting the invite screen throws, and the game reports
        // ERROR_MESSAGE in its place.
        App.ctx().showAppInviteUI("t", "m", "abc");
        assertEquals(List.of("miscCommand2[APP_INVITES_SENT_MESSAGE, 2]", "miscCommand[ERROR_MESSAGE]"),
                engine("miscCommand").stream().filter(c -> c.contains("INVITES_SENT") || c.contains("ERROR"))
                        .collect(Collectors.toList()));
    }
}
