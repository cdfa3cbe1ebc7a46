// Stand-in for Google Play games services' LeaderboardScore.
// One player's score on a leaderboard, made by tests or by a submitted score.
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

public class LeaderboardScore {
    private final Player holder;
    private final long rawScore;

    public LeaderboardScore(Player holder, long rawScore) {
        this.holder = holder;
        this.rawScore = rawScore;
    }

    public long getRawScore() { return rawScore; }
    public Player getScoreHolder() { return holder; }
    public String getScoreHolderDisplayName() { return holder.getDisplayName(); }
}
