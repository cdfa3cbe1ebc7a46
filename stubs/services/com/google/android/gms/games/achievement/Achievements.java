// Stand-in for Google Play games services' Achievements API.
// Loads and unlocks the achievements in Games.achievements; unlocks are recorded in Games.sent.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;

import java.util.ArrayList;

/**
 * load always reports status 0 with a copy of Games.achievements and ignores forceReload, unlike
 * the real API, whose result status can carry an error.
 */
public class Achievements {
    public static class LoadAchievementsResult {
        private final AchievementBuffer buffer;

        LoadAchievementsResult(AchievementBuffer buffer) { this.buffer = buffer; }

        public Status getStatus() { return new Status(0); }
        public AchievementBuffer getAchievements() { return buffer; }
    }

    public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
        return new PendingResult<>(new LoadAchievementsResult(
                new AchievementBuffer(new ArrayList<>(Games.achievements))));
    }

    public void unlock(GoogleApiClient client, String id) {
        Games.sent.add("unlock " + id);
        for (Achievement a : Games.achievements) {
            if (a.getAchievementId().equals(id)) a.state = Achievement.STATE_UNLOCKED;
        }
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        return new Intent("standin.games.SHOW_ACHIEVEMENTS");
    }
}
