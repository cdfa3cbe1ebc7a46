// Stand-in for Google Play games services' Achievement.
// An achievement id and its state for the account, made by tests.
package com.google.android.gms.games.achievement;

public class Achievement {
    public static final int STATE_UNLOCKED = 0;

    private final String achievementId;
    int state;

    public Achievement(String achievementId, int state) {
        this.achievementId = achievementId;
        this.state = state;
    }

    public String getAchievementId() { return achievementId; }
    public int getState() { return state; }
}
