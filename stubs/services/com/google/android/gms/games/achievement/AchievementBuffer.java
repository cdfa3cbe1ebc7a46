// Stand-in for Google Play games services' AchievementBuffer.
// The loaded achievements.
package com.google.android.gms.games.achievement;

import java.util.Iterator;
import java.util.List;

public class AchievementBuffer implements Iterable<Achievement> {
    private final List<Achievement> items;

    AchievementBuffer(List<Achievement> items) { this.items = items; }

    @Override
    public Iterator<Achievement> iterator() { return items.iterator(); }
    public void close() { }
}
