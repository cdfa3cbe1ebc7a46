// Stand-in for Google Play games services' Games entry point.
// Holds what the service knows (only what tests put there) and records what the app sends.
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.event.Event;
import com.google.android.gms.games.event.Events;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * These calls take no notice of whether the client is connected. create and join only answer with
 * onRoomCreated or onJoinedRoom and status OK, one main-looper turn later. Unlike the real
 * service, they never follow up with onRoomConnected once peers connect. Unreliable messages are
 * only recorded in sent and never delivered to anyone.
 */
public final class Games {
    public static final String EXTRA_PLAYER_IDS = "standin.games.player_ids";

    public static Player account; // null = no account on this device
    public static final List<Achievement> achievements = new ArrayList<>();
    public static final Map<String, List<LeaderboardScore>> scores = new HashMap<>();
    public static final List<Event> events = new ArrayList<>();
    public static String launchInvitationId; // invitation the app was started from
    public static OnInvitationReceivedListener invitationListener;
    public static int roomCount; // rooms made so far; ids are "room1", "room2", ...
    public static final List<String> sent = new ArrayList<>();

    public static final Achievements Achievements = new Achievements();
    public static final Events Events = new Events();
    public static final Leaderboards Leaderboards = new Leaderboards();
    public static final PlayersApi Players = new PlayersApi();
    public static final InvitationsApi Invitations = new InvitationsApi();
    public static final RealTimeMultiplayerApi RealTimeMultiplayer = new RealTimeMultiplayerApi();

    private Games() { }

    private static void later(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    public static final class PlayersApi {
        public Player getCurrentPlayer(GoogleApiClient client) {
            return client != null && client.isConnected() ? account : null;
        }

        public String getCurrentPlayerId(GoogleApiClient client) {
            Player p = getCurrentPlayer(client);
            return p == null ? null : p.getPlayerId();
        }
    }

    public static final class InvitationsApi {
        public void registerInvitationListener(GoogleApiClient client,
                OnInvitationReceivedListener listener) {
            invitationListener = listener;
        }

        public Intent getInvitationInboxIntent(GoogleApiClient client) {
            return new Intent("standin.games.INVITATION_INBOX");
        }
    }

    public static final class RealTimeMultiplayerApi {
        private static final int OK = GamesStatusCodes.STATUS_OK;

        public Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers,
                int maxPlayers, boolean allowAutomatch) {
            return new Intent("standin.games.SELECT_OPPONENTS");
        }

        public void create(GoogleApiClient client, RoomConfig config) {
            sent.add("create " + config.getInvitedPlayerIds());
            Room room = new Room("room" + ++roomCount);
            later(() -> config.getRoomUpdateListener().onRoomCreated(OK, room));
        }

        public void join(GoogleApiClient client, RoomConfig config) {
            sent.add("join " + config.getInvitationId());
            Room room = new Room("room" + ++roomCount);
            later(() -> config.getRoomUpdateListener().onJoinedRoom(OK, room));
        }

        public void leave(GoogleApiClient client, RoomUpdateListener listener, String roomId) {
            sent.add("leave " + roomId);
            later(() -> listener.onLeftRoom(OK, roomId));
        }

        public void dismissInvitation(GoogleApiClient client, String invitationId) {
            sent.add("dismiss " + invitationId);
        }

        public void sendUnreliableMessage(GoogleApiClient client, byte[] data, String roomId,
                String participantId) {
            sent.add("message " + roomId + " " + participantId + " " + data.length);
        }
    }
}
