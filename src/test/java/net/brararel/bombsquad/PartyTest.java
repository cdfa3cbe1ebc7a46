/*
 * Tests the real-time party flow over the Play Games classes: a host inviting players, a client
 * joining from the inbox or from an invitation callback, and the timeout for a host that never
 * speaks. Each test checks two records. One is the engine commands, read through has(). The other
 * is the service calls the app made, in order, in Games.sent. The room id is read only after
 * idle() has run pending work, and the second test depends on the room not having come before
 * that.
 */
package net.brararel.bombsquad;

import static java.util.Arrays.asList;
import static net.brararel.bombsquad.App.*;
import static net.brararel.bombsquad.SignInTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.gms.games.*;
import com.google.android.gms.games.multiplayer.*;
import com.google.android.gms.games.multiplayer.realtime.*;

import java.util.ArrayList;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PartyTest {

  // invitePlayers(), then the select-players screen returns p2 and p3.
  static void invite(BombSquad a) {
    ctx().invitePlayers();
    // 10000 is the request code used for the select-players screen. Its result is fed back under
    // the same code with -1, which is Activity.RESULT_OK.
    assertEquals(10000, shadowOf(a).getNextStartedActivityForResult().requestCode);
    shadowOf(a).callOnActivityResult(10000, -1, new Intent()
        .putStringArrayListExtra(Games.EXTRA_PLAYER_IDS, new ArrayList<>(asList("p2", "p3"))));
  }
  /**
   * A single byte, 7, so relayed data shows in engine commands as [7].
   */
  static RealTimeMessage msg(String from) { return new RealTimeMessage(from, new byte[] {7}); }

  @Test public void hostInvitesRelaysClientsAndLeavesOnStop() throws Exception {
    invite(signedIn());
    assertTrue(has("miscCommand2[INVITATIONS_SENT_MESSAGE, 2]"));
    idle();
    BombSquad.BSContextGP c = ctx();
    assertEquals("room1", c.mRoomId);
    // The engine sees p2 as client 0, and sendDataToClient(0, ...) below reaches p2, as the
    // "message room1 p2 3" entry shows.
    c.onP2PConnected("p2");
    assertTrue(has("miscCommand2[CLIENT_CONNECTED, 0]"));
    c.onRealTimeMessageReceived(msg("p2"));
    assertTrue(has("miscCommandBuffer[DATA_FROM_CLIENT, 0, [7]]"));
    c.sendDataToClient(0, new byte[3]);
    c.onP2PDisconnected("p2");
    assertTrue(has("miscCommand2[CLIENT_DISCONNECTED, 0]"));
    // Stopping the activity is what leaves the room; this test makes no leave call of its own.
    controller.pause().stop();
    assertEquals(asList("create [p2, p3]", "message room1 p2 3", "leave room1"), Games.sent);
  }

  // Not signed in: SignInTest.notSignedInScoresStayAndScreensRefuse.
  @Test public void noInvitingWhileARoomIsStillStarting() throws Exception {
    BombSquad a = signedIn();
    invite(a);
    // invite() left a room creation pending with no idle since, so this second invite starts no
    // screen. It shows a screen message instead, coloured 1.0, 0.0, 0.0 in r, g, b, which is red.
    ctx().invitePlayers(); // its room has not come yet
    assertNull(shadowOf(a).getNextStartedActivityForResult());
    assertTrue(engine().stream().anyMatch(e -> e.startsWith("screenMessage[") && e.endsWith(", 1.0, 0.0, 0.0]")));
  }

  @Test public void clientJoinsFromInboxTalksToHostAndDisconnects() throws Exception {
    BombSquad a = signedIn();
    BombSquad.BSContextGP c = ctx();
    c.showInvitesUI();
    assertEquals(10001, shadowOf(a).getNextStartedActivityForResult().requestCode);
    shadowOf(a).callOnActivityResult(10001, -1,
        new Intent().putExtra(Multiplayer.EXTRA_INVITATION, new Invitation("inv1", new Player("h", "Hal"))));
    idle();
    c.onRealTimeMessageReceived(msg("h"));
    assertTrue(has("miscCommand[HOST_CONNECTED]"));
    // Host data has an empty second argument, where client data carries the client index.
    assertTrue(has("miscCommandBuffer[DATA_FROM_HOST, , [7]]"));
    c.sendDataToHost(new byte[2]);
    c.disconnectFromHost();
    assertTrue(has("miscCommand[HOST_DISCONNECTED]"));
    assertEquals(asList("join inv1", "message room1 h 2", "leave room1"), Games.sent);
  }

  @Test public void invitationsComeAndGoOnePartyAtATimeAndHostLeaving() throws Exception {
    signedIn();
    Games.invitationListener.onInvitationReceived(new Invitation("inv1", new Player("h", "Hal")));
    assertTrue(has("miscCommand3[GOOGLE_PARTY_INVITE, Hal, inv1]"));
    Games.invitationListener.onInvitationRemoved("inv1");
    assertTrue(has("miscCommand2[GOOGLE_PARTY_INVITE_REVOKE, inv1]"));
    ctx().partyInviteAccept("inv2");
    idle();
    // inv2 has been joined and idled, so inv3 is dismissed rather than joined.
    ctx().partyInviteAccept("inv3");
    assertTrue(has("miscCommand[REJECTING_INVITE_ALREADY_IN_PARTY_MESSAGE]"));
    // h is heard from before it leaves. Its leaving then reports HOST_DISCONNECTED and makes the
    // app leave the room.
    ctx().onRealTimeMessageReceived(msg("h"));
    ctx().onPeerLeft(new Room("room1"), asList("h"));
    assertTrue(has("miscCommand[HOST_DISCONNECTED]"));
    assertEquals(asList("join inv2", "dismiss inv3", "leave room1"), Games.sent);
  }

  @Test public void clientHearingNoHostIn10sLeaves() throws Exception {
    signedIn();
    ctx().partyInviteAccept("inv1");
    // Nine silent seconds are not yet a failure, and eleven are, so the limit lies between the
    // two. The failure also leaves the room.
    seconds(9);
    assertFalse(called("miscCommand[CONNECTION_FAILED_MESSAGE]"));
    seconds(2);
    assertTrue(has("miscCommand[CONNECTION_FAILED_MESSAGE]"));
    assertEquals(asList("join inv1", "leave room1"), Games.sent);
  }
}
