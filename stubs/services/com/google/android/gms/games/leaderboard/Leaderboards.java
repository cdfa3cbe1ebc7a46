// Stand-in for Google Play games services' Leaderboards API.
// Reads and updates the leaderboards in Games.scores; submitted scores go to Games.sent.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.List;

/**
 * submitScore always treats a higher score as better, while the real service follows each
 * leaderboard's configured order, which can rank lower scores first. loadTopScores uses maxResults
 * as given, without the real API's upper limit.
 */
public class Leaderboards {
    public static final String EXTRA_LEADERBOARD_ID = "standin.games.leaderboard_id";

    public static class LoadScoresResult {
        private final Status status;
        private final LeaderboardScoreBuffer scores;

        LoadScoresResult(int statusCode, List<LeaderboardScore> scores) {
            status = new Status(statusCode);
            this.scores = new LeaderboardScoreBuffer(scores);
        }

        public Status getStatus() { return status; }
        public LeaderboardScoreBuffer getScores() { return scores; }
    }

    // Keeps the account's best score, on leaderboards the service knows.
    public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        Games.sent.add("submitScore " + leaderboardId + " " + score);
        List<LeaderboardScore> list = Games.scores.get(leaderboardId);
        if (list == null || Games.account == null) return;
        for (LeaderboardScore s : list) {
            if (s.getScoreHolder().getPlayerId().equals(Games.account.getPlayerId())) {
                if (s.getRawScore() >= score) return;
                list.remove(s);
                break;
            }
        }
        list.add(new LeaderboardScore(Games.account, score));
    }

    // Highest first, at most maxResults; span and collection are not told apart.
    public PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient client,
            String leaderboardId, int span, int collection, int maxResults) {
        List<LeaderboardScore> list = Games.scores.get(leaderboardId);
        if (list == null) {
            return new PendingResult<>(new LoadScoresResult(
                    GamesStatusCodes.STATUS_INTERNAL_ERROR, new ArrayList<>()));
        }
        List<LeaderboardScore> top = new ArrayList<>(list);
        top.sort((a, b) -> Long.compare(b.getRawScore(), a.getRawScore()));
        top = new ArrayList<>(top.subList(0, Math.min(maxResults, top.size())));
        return new PendingResult<>(new LoadScoresResult(GamesStatusCodes.STATUS_OK, top));
    }

    public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
        return new Intent("standin.games.SHOW_LEADERBOARD")
                .putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
    }

    public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
        return new Intent("standin.games.SHOW_LEADERBOARDS");
    }
}
