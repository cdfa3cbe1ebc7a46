/*
 * Checks Play Games sign-in and what depends on it, against the Games test classes and the app's
 * preferences. It covers automatic and manual sign-in, sign-out, a reconnect-required result,
 * scores, achievements, leaderboard screens, friend scores, event counts and the Play Services
 * check on resume. signedIn() is shared with PartyTest. Results are read from the engine's
 * account-state and error commands, the calls recorded in Games.sent, the autoSignIn preference
 * and the screens started.
 */
package net.brararel.bombsquad;

import static java.util.Arrays.asList;
import static net.brararel.bombsquad.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.*;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.event.Event;
import com.google.android.gms.games.leaderboard.LeaderboardScore;

import java.util.ArrayList;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
  /**
   * ACC is the prefix all account-state commands share. OUT is the full signed-out command, with
   * empty name and id. NO is the error a signed-out request reports.
   */
  static final String ACC = "miscCommandArray[SET_ACCOUNT_STATE, [Google, ", OUT = ACC + "SIGNED_OUT, , ]]",
      NO = "miscCommand[GOOGLE_PLAY_NOT_LOGGED_IN_ERROR]";

  // Launches and signs Ann (p1) in; PartyTest uses it too.
  static BombSquad signedIn() throws Exception {
    BombSquad a = launch();
    Games.account = new Player("p1", "Ann");
    ctx().signIn();
    // idle() lets the sign-in finish before callers test signed-in behaviour.
    idle();
    return a;
  }
  static boolean has(String c) { return engine().contains(c); }
  /**
   * Mode 0 is Context.MODE_PRIVATE.
   */
  static SharedPreferences prefs() { return RuntimeEnvironment.getApplication().getSharedPreferences("BSPrefs", 0); }
  static ShadowActivity.IntentForResult next(BombSquad a) { return shadowOf(a).getNextStartedActivityForResult(); }

  @Test public void signInReportsThePlayerAndJoinsTheLaunchInvitation() throws Exception {
    launch(); // no account yet: its auto sign-in fails
    assertTrue(has(OUT));
    // Reading with a default of true means false here was actually written after the failed auto
    // sign-in.
    assertFalse(prefs().getBoolean("autoSignIn", true));
    Games.account = new Player("p1", "Ann");
    Games.achievements.addAll(asList(new Achievement("a1", 0), new Achievement("a2", 1), new Achievement("a3", 0))); // 0 unlocked
    Games.launchInvitationId = "inv1";
    ctx().signIn();
    assertTrue(has(ACC + "SIGNING_IN, , ]]"));
    idle();
    // The account id shown is GP- followed by the player id.
    assertTrue(has(ACC + "SIGNED_IN, Ann, GP-p1]]"));
    // Only a1 and a3, the entries in state 0, are listed, separated by a space.
    assertTrue(has("miscCommand2[ACHIEVEMENT_LIST, a1 a3]"));
    assertTrue(prefs().getBoolean("autoSignIn", false));
    assertSame(ctx(), Games.invitationListener);
    // The launch invitation is joined straight after sign-in, with no accept step.
    assertEquals(asList("join inv1"), Games.sent);
  }

  @Test public void noAutoSignInWhenPrefsSayNo() throws Exception {
    prefs().edit().putBoolean("autoSignIn", false).commit();
    launch();
    Games.account = new Player("p1", "Ann");
    // A whole pause-stop-start-resume cycle with an account present gives no account-state command
    // at all, not even at launch.
    controller.pause().stop().start().resume();
    idle();
    assertFalse(called(ACC));
  }

  @Test public void signOutAndReconnectRequiredSignOut() throws Exception {
    BombSquad a = signedIn();
    BombSquad.BSContextGP c = ctx();
    c.signOut();
    assertFalse(c.mGameHelper.isSignedIn());
    assertEquals(2, count(OUT)); // the launch's, then this
    assertFalse(prefs().getBoolean("autoSignIn", true));
    assertEquals("local", c.mMyID);
    c.signIn();
    idle();
    // A reconnect-required result under request code 10005 signs the player out again, which is
    // the third OUT.
    shadowOf(a).callOnActivityResult(10005, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
    assertFalse(c.mGameHelper.isSignedIn());
    assertEquals(3, count(OUT));
  }

  @Test public void scoresAndAchievementsReachTheServiceAndItsScreensOpen() throws Exception {
    BombSquad a = signedIn();
    ctx().submitScore("lb1", 50);
    ctx().submitAchievement("ach1");
    assertEquals(asList("submitScore lb1 50", "unlock ach1"), Games.sent);
    ctx().showLeaderboard("lb1");
    // These screens are plain intents, so the leaderboard id and actions can be read off the
    // started activity.
    assertEquals("lb1", next(a).intent.getStringExtra("standin.games.leaderboard_id"));
    ctx().showLeaderboards();
    assertEquals("standin.games.SHOW_LEADERBOARDS", next(a).intent.getAction());
    ctx().showAchievements();
    assertEquals("standin.games.SHOW_ACHIEVEMENTS", next(a).intent.getAction());
  }

  @Test public void notSignedInScoresStayAndScreensRefuse() throws Exception {
    BombSquad a = launch();
    ctx().submitScore("lb1", 50);
    ctx().submitAchievement("ach1");
    ctx().showLeaderboard("lb1");
    ctx().showLeaderboards();
    ctx().showAchievements();
    ctx().showGameService();
    ctx().invitePlayers(); // and parties'
    ctx().showInvitesUI();
    assertTrue(Games.sent.isEmpty());
    assertNull(next(a));
    // Eight calls send nothing, start no screen and give six NO errors.
    assertEquals(6, count(NO));
  }

  @Test public void friendScoresListTheTopScores() throws Exception {
    signedIn();
    Games.scores.put("lb1", new ArrayList<>(asList(new LeaderboardScore(Games.account, 50),
        new LeaderboardScore(new Player("p2", "Bob"), 70))));
    ctx().getFriendScores("lb1", "cb1");
    idle();
    // The leading 1 marks success, followed by callback and board. Entries come out highest score
    // first, each as score, name and a flag that is 1 only for Ann, the signed-in account.
    assertTrue(has("miscCommandArray[FRIEND_SCORES, [1, cb1, lb1, 70, Bob, 0, 50, Ann, 1]]"));
  }

  @Test public void friendScoresFailForUnknownBoardOrSignedOut() throws Exception {
    signedIn();
    ctx().getFriendScores("lb9", "cb1");
    idle();
    // Failure is a leading 0 followed only by callback and board.
    assertTrue(has("miscCommandArray[FRIEND_SCORES, [0, cb1, lb9]]"));
    ctx().signOut();
    Games.scores.put("lb1", new ArrayList<>());
    ctx().getFriendScores("lb1", "cb2");
    // Signed out, the failure comes at once, without idle(), even for a board that has scores.
    assertTrue(has("miscCommandArray[FRIEND_SCORES, [0, cb2, lb1]]"));
  }

  @Test public void eventsCountUpAndAreSubmitted() throws Exception {
    signedIn();
    Games.events.addAll(asList(new Event("CgkI2tiJnp4UEAIQMg", "coop", 4), new Event("ev1", "raw", 0)));
    ctx().incrementAnalyticsCount("Co-op session start", 2);
    ctx().incrementAnalyticsCountRaw("ev1", 3);
    ctx().incrementAnalyticsCount("Free-for-all round start", 1);
    // Named counts go out under the event id their name maps to, and raw counts under the id as
    // given. Each increment is sent at once.
    assertEquals(asList("increment CgkI2tiJnp4UEAIQMg 2", "increment ev1 3", "increment CgkI2tiJnp4UEAIQQQ 1"),
        Games.sent);
    ctx().submitAnalyticsCounts();
    idle();
    // Reported as name=total pairs: coop 4+2=6 and raw 0+3=3. Only events the service lists
    // appear.
    assertTrue(has("miscCommand2[SUBMIT_ANALYTICS_COUNTS, coop=6;raw=3;]"));
  }

  @Test public void eventsNeedAConnectionAndAKnownName() throws Exception {
    launch();
    ctx().incrementAnalyticsCount("Co-op session start", 1);
    ctx().incrementAnalyticsCountRaw("ev1", 1);
    // Signed out, even known names send nothing. An unknown name is only logged, in quotes.
    assertTrue(Games.sent.isEmpty());
    ctx().incrementAnalyticsCount("No such", 1);
    assertTrue(logged("'No such'"));
  }

  @Test public void failedPlayServicesCheckOnResumeShowsItsErrorDialog() throws Exception {
    launch();
    controller.pause();
    GooglePlayServicesUtil.availability = 2;
    controller.resume();
    idle();
    AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
    // The availability check now fails on resume, and once pending work runs an error dialog is
    // showing.
    assertTrue(d.isShowing());
  }
}
