package org.libsdl.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's link to the platform's services; SDLActivity hands it the activity's lifecycle and
 * the engine calls it for accounts, ads and invites. This base does nothing with them.
 */
public class BSContext {
    private Activity mActivity;
    /**
     * Starts empty, so reads before the engine's first values find no keys.
     */
    protected JSONObject mMiscReadVals = new JSONObject();
    /**
     * Set by subclasses when an ad is requested; null means no ad is pending.
     */
    protected String mCurrentAdPurpose = null;

    public BSContext(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }

    // Run by SDLActivity each second and each ten seconds.
    protected void _process1() {}
    protected void _process10() {}

    // Called by the engine with new misc values as JSON text.
    public void setMiscReadVals(String json) {
        try {
            mMiscReadVals = new JSONObject(json);
        } catch (JSONException e) {
            LogThread.log("bad misc read vals: " + json, e);
            return;
        }
        miscReadValsChanged();
    }

    /**
     * Hook for subclasses, run only after a successful update.
     */
    public void miscReadValsChanged() {}

    // Tells the engine, once, that the ad it asked for has ended.
    public void showAdComplete(boolean seen) {
        if (mCurrentAdPurpose == null) {
            return;
        }
        // seen is sent as "1" or "0". Clearing the purpose afterwards makes a second call send
        // nothing.
        SDLActivity.miscCommand3("AD_COMPLETE", mCurrentAdPurpose, seen ? "1" : "0");
        mCurrentAdPurpose = null;
    }

    public void onCreate(Bundle savedInstanceState) {}
    public void onDestroy() {}
    public void onResume() {}
    public void onPause() {}
    public void onStartRaw() {}
    public void onStart() {}
    public void onStopRaw() {}
    public void onStop() {}

    /** Returns true when Back was handled here. */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Returns true when the result was used here. SDLActivity ignores the value and passes every
     * result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public boolean handleNewIntent(Intent intent) {
        return false;
    }

    // Called by the engine.
    public void invitePlayers() {}
    public void showAppInviteUI(String title, String message, String code) {}
    public void showAd(String purpose) {}
    public void partyInviteAccept(String inviteID) {}
    public void submitScore(String name, int score) {}
    public void submitAchievement(String name) {}
    public void showLeaderboard(String name) {}
    public void showGameService() {}
    public void showLeaderboards() {}
    public void showAchievements() {}
    public void getFriendScores(String game, String callbackPtr) {}
    public void signOut() {}
    public void signIn() {}
}
