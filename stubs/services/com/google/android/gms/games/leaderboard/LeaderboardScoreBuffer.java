// Stand-in for Google Play games services' LeaderboardScoreBuffer.
// The loaded scores.
package com.google.android.gms.games.leaderboard;

import java.util.Iterator;
import java.util.List;

public class LeaderboardScoreBuffer implements Iterable<LeaderboardScore> {
    private final List<LeaderboardScore> items;

    LeaderboardScoreBuffer(List<LeaderboardScore> items) { this.items = items; }

    public int getCount() { return items.size(); }
    @Override
    public Iterator<LeaderboardScore> iterator() { return items.iterator(); }
    public void close() { }
}
