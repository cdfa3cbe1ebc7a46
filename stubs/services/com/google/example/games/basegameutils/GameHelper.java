// Stand-in for the games-services sample library's GameHelper.
// Signs in through the stand-in GoogleApiClient: works only once a test set Games.account.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

public class GameHelper {
    public static final int CLIENT_GAMES = 1;
    public static final int CLIENT_PLUS = 2;

    public interface GameHelperListener {
        void onSignInFailed();
        void onSignInSucceeded();
    }

    private final GoogleApiClient client = new GoogleApiClient();
    private GameHelperListener listener;
    private int maxAutoSignInAttempts = 3;
    private int autoSignInFailures;
    private boolean connectOnStart = true; // off after signOut(), on again with a user sign-in
    private int attempt; // bumped to drop a sign-in try still pending
    private String invitationId;

    /**
     * The activity and client flags are ignored here.
     */
    public GameHelper(Activity activity, int clients) { }

    public void setMaxAutoSignInAttempts(int max) { maxAutoSignInAttempts = max; }
    public void setup(GameHelperListener listener) { this.listener = listener; }
    public GoogleApiClient getApiClient() { return client; }
    public boolean isSignedIn() { return client.isConnected(); }
    public boolean hasSignInError() { return false; } // failing only ever means "no account"
    public String getInvitationId() { return invitationId; }
    /**
     * Does nothing here, unlike the real helper, which finishes a sign-in resolution from this
     * result.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) { }

    public void onStart(Activity activity) {
        if (connectOnStart && !client.isConnected() && autoSignInFailures < maxAutoSignInAttempts) {
            trySignIn(true);
        }
    }

    public void beginUserInitiatedSignIn() {
        connectOnStart = true;
        trySignIn(false);
    }

    public void onStop() { disconnect(); }

    public void signOut() {
        connectOnStart = false;
        disconnect();
    }

    public void disconnect() {
        attempt++;
        client.disconnect();
    }

    // The outcome arrives later, as the real connection's does.
    private void trySignIn(final boolean auto) {
        final int token = ++attempt;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (token != attempt || listener == null) return;
            client.connect();
            if (client.isConnected()) {
                invitationId = Games.launchInvitationId;
                Games.launchInvitationId = null; // handed over with the first connection only
                listener.onSignInSucceeded();
            } else {
                if (auto) autoSignInFailures++;
                listener.onSignInFailed();
            }
        });
    }
}
