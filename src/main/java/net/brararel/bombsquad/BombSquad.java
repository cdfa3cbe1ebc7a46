/*
 * Bridges the native game engine to Google Play services and to several ad SDKs. The activity
 * supplies localized dialog strings and builds BSContextGP, which handles sign-in, achievements,
 * leaderboards, event analytics, in-app billing, real-time multiplayer rooms, app-invite deep
 * links and ad rotation. Results go back to the game as string commands through the
 * SDLActivity.miscCommand family. The engine calls _process1 repeatedly, and each call is counted
 * as one second. That tick does the deferred work: reporting invites once the API client connects,
 * billing setup and inventory refresh, the client-side room timeout, turning on more ad networks,
 * and reloading ad caches. Shared flags keep this in order: mIABAsyncInProgress allows one billing
 * call at a time, and mRoomId, mJoiningRoom and mLeavingRoom gate room changes.
 */
package net.brararel.bombsquad;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.SparseArray;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.event.Event;
import com.google.android.gms.games.event.EventBuffer;
import com.google.android.gms.games.event.Events;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;
import com.google.example.games.basegameutils.GameHelper;
import com.inmobi.commons.InMobi;
import com.inmobi.monetization.IMErrorCode;
import com.inmobi.monetization.IMIncentivisedListener;
import com.inmobi.monetization.IMInterstitial;
import com.inmobi.monetization.IMInterstitialListener;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyVideoAd;
import com.vungle.publisher.AdConfig;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.brararel.bombsquad.util.IabHelper;
import net.brararel.bombsquad.util.IabResult;
import net.brararel.bombsquad.util.Inventory;
import net.brararel.bombsquad.util.Purchase;
import net.brararel.bombsquad.util.SkuDetails;

import org.libsdl.app.BSContext;
import org.libsdl.app.LogThread;
import org.libsdl.app.SDLActivity;

/**
 * Activity entry point that hands the SDL base its localized strings and a Google Play flavoured
 * context; all platform work happens in the inner BSContextGP.
 */
public class BombSquad extends SDLActivity {

  /**
   * These getters each return a string resource so the base activity can show its install and
   * fatal-error dialogs and buttons in the device language, before the native game has started.
   */
  @Override
  public String getInstallDiskSpaceErrorText() {
    return getString(R.string.install_disk_space_error_text);
  }
  @Override
  public String getAppNameText() {
    return getString(R.string.app_name);
  }
  @Override
  public String getFinishingInstallText() {
    return getString(R.string.finishing_install_text);
  }
  @Override
  public String getRetryText() {
    return getString(R.string.retry_text);
  }
  @Override
  public String getFatalErrorText() {
    return getString(R.string.fatal_error_text);
  }
  @Override
  public String getOkText() {
    return getString(R.string.ok_text);
  }
  @Override
  public String getDoneText() {
    return getString(R.string.done_text);
  }
  @Override
  public String getCancelText() {
    return getString(R.string.cancel_text);
  }
  /**
   * Factory hook used by the base class; returning BSContextGP routes every game-service, billing
   * and ad request through the inner class below.
   */
  @Override
  protected BSContext createBSContext() {
    return new BSContextGP(this);
  }
  /**
   * Registers itself as the listener for invitations, room messages, room status, sign-in results,
   * AdColony availability and playback, and Vungle events, so one object holds all session,
   * billing and ad state that those callbacks update.
   */
  public class BSContextGP extends BSContextSDLBase
    implements OnInvitationReceivedListener, RealTimeMessageReceivedListener,
        RoomStatusUpdateListener, RoomUpdateListener, GameHelper.GameHelperListener,
        AdColonyAdAvailabilityListener, AdColonyAdListener, EventListener {

    /**
     * Probabilities in the range 0 to 1, compared against Math.random() on each showAd call. With
     * 0.5, about half of between_game requests try AdMob CPM and InMobi regular before the
     * Chartboost default slot. updateFromMiscReadVals overwrites both from the "imf" and "imrf"
     * keys.
     */
    private double mInMobiFirstAmount = 0.5, mInMobiRewardedFirstAmount = 0.2f;

    @Override
    protected void _process10() {
      super._process10();
    }
    /**
     * Periodic tick driving all deferred work. The order matters: pending invite reports need a
     * connected client, billing runs next, then the room timeout, then ad availability and network
     * escalation, and finally each enabled network's cache refresh, throttled by its own
     * timestamp.
     */
    @Override
    protected void _process1() {
      super._process1();
      
      // handle app invite install/convert logic
      if (mAppInviteNeedsUpdateOnInstall != null && mGameHelper != null
          && mGameHelper.getApiClient() != null
          && mGameHelper.getApiClient().isConnected()) {
        // The invitation ID is held until the API client is connected, so a referral that arrives
        // before sign-in is still reported on a later tick; the field is cleared after one attempt
        // whether or not the call throws, so it is never retried.
        try {
          AppInvite.AppInviteApi.updateInvitationOnInstall(
              mGameHelper.getApiClient(), mAppInviteNeedsUpdateOnInstall);
        } catch (Exception e) { LogThread.log("exc handling mAppInviteNeedsUpdateOnInstall",e); }
        mAppInviteNeedsUpdateOnInstall = null;
      }
      if (mAppInviteNeedsConvert != null && mGameHelper != null
          && mGameHelper.getApiClient() != null
          && mGameHelper.getApiClient().isConnected()) {
        try {
          AppInvite.AppInviteApi.convertInvitation(mGameHelper.getApiClient(),
              mAppInviteNeedsConvert);
        } catch (Exception e) { LogThread.log("exc handling mAppInviteNeedsConvert",e); }
        mAppInviteNeedsConvert = null;
      }

      _updatePurchaseStuff();

      // Uptime milliseconds are used for every timestamp in this class, so differences stay valid
      // across wall-clock changes; all the thresholds below are in milliseconds.
      long curTime = SystemClock.uptimeMillis();

      // handle connection timeout
      if (mRoomId != null && !mIsHost && mHostParticipantId == null
          && (curTime - mRoomJoinTime) > 10000)
      {
        // A client that has a room but has not yet heard any message from the host gives up after
        // 10 seconds. mHostParticipantId is only filled by the first message in
        // onRealTimeMessageReceived. Example: room set at uptime 50,000; at 60,001 the gap is
        // 10,001, so the game is told the connection failed and the room is left.
        SDLActivity.miscCommand("CONNECTION_FAILED_MESSAGE");
        leaveRoom();
      }

      // Any purpose other than "between_game" takes the incentivized path in haveAd, so "tickets"
      // asks whether a rewarded ad is ready.
      boolean haveIncentivizedAd = haveAd("tickets");

      // tell the game whether we currently have an ad available
      if (((haveIncentivizedAd ? 1 : 0) != mIncentivizedAdAvailable)) {
        // The field starts at -1, which matches neither 0 nor 1, so the first tick always sends
        // the state and later ticks send only when it changes.
        mIncentivizedAdAvailable = (haveIncentivizedAd ? 1 : 0);
        SDLActivity.miscCommand2("HAVE_INCENTIVIZED_AD",
            Integer.toString(mIncentivizedAdAvailable));
      }

      // If ads are enabled but not all our networks are, keep track of
      // how long we've gone without ads and start enabling new networks
      // if needed.
      if (mEnableAds && (!mChartboostDefaultEnabled
          || !mChartboostBetweenRoundsEnabled
          || !mAdColonyEnabled
          || !mVungleEnabled
          || !mAdMobCPMEnabled || !mAdMobFillEnabled
          || !mInMobiRegularEnabled || !mInMobiFillEnabled
          || !mInMobiIncentivizedEnabled )) {
        // Escalation runs only while ads are allowed and at least one network is still off.
        // Networks start off and are turned on one at a time here, so the app starts with few ad
        // SDKs and adds more only when ads are missing.
        boolean haveBetweenGameAd = haveAd("between_game");
        // Reset counter when we can serve up at least one of each.
        if (haveIncentivizedAd && haveBetweenGameAd) {
          // The counter resets only when both a rewarded and a between-game ad are ready; missing
          // either kind keeps it climbing.
          mSecondsWithoutAds = 0;
        } else {
          mSecondsWithoutAds++;
        }
        // If we've had a period with no ads anywhere,
        // switch on the next network.
        boolean isAdLoading = isAdLoading();
        // If something is still loading, the code waits the long delay before adding a network,
        // otherwise the short one. The field defaults are 10 and 5, but onCreate applies
        // updateFromMiscReadVals, whose defaults are 15 and 5. Example: with 15, an ad that is
        // still loading after 15 ticks with a type missing makes the next network turn on.
        int triggerPoint = (isAdLoading
            ? mAdNetworkLoadDelayLong : mAdNetworkLoadDelayShort);
        if (mSecondsWithoutAds >= triggerPoint) {
          // The message is logged only on the tick where the counter equals the threshold. If no
          // branch below can turn on a network, the counter keeps rising past it and later ticks
          // stay quiet.
          if (mSecondsWithoutAds == triggerPoint) {
            if (isAdLoading) {
              Log.v("BS", "Ad still loading after " + mSecondsWithoutAds
                  + " seconds; enabling next network...");
            } else {
              Log.v("BS", "Ad type(s) missing and nothing loading after "
                  + mSecondsWithoutAds + " seconds; enabling next network...");
            }
          }
          // Fixed escalation order: AdMob CPM, InMobi regular, AdColony, Chartboost default,
          // Vungle, Chartboost between-rounds, AdMob fill, InMobi fill, InMobi incentivized.
          // Networks that serve only between-game ads are skipped while one is already ready, and
          // some are gated by server flags. Only one network is turned on per threshold crossing,
          // and the counter reset gives it a full delay to load.
          if (!mAdMobCPMEnabled && !haveBetweenGameAd && mEnableAdMobCPM) {
            enableAdMobCPM();
            mSecondsWithoutAds = 0;
          } else if (!mInMobiRegularEnabled && !haveBetweenGameAd && mEnableInMobiStandalone) {
            enableInMobiRegular();
            mSecondsWithoutAds = 0;
          } else if (!mAdColonyEnabled) {
            enableAdColony();
            mSecondsWithoutAds = 0;
          } else if (!mChartboostDefaultEnabled && mEnableChartboostDefault) {
            enableChartboostDefault();
            mSecondsWithoutAds = 0;
          } else if (!mVungleEnabled) {
            enableVungle();
            mSecondsWithoutAds = 0;
          } else if (!mChartboostBetweenRoundsEnabled
              && mEnableChartboostBetweenRounds) {
            enableChartboostBetweenRounds();
            mSecondsWithoutAds = 0;
          } else if (!mAdMobFillEnabled && !haveBetweenGameAd) {
            enableAdMobFill();
            mSecondsWithoutAds = 0;
          } else if (!mInMobiFillEnabled && !haveBetweenGameAd && mEnableInMobiStandalone) {
            enableInMobiFill();
            mSecondsWithoutAds = 0;
          } else if (!mInMobiIncentivizedEnabled && !haveIncentivizedAd) {
            enableInMobiIncentivized();
            mSecondsWithoutAds = 0;
          }
        }
      }

      if (mChartboostDefaultEnabled || mChartboostBetweenRoundsEnabled) {
        try {
          // The first refresh runs at once because of the -1 sentinel. After that it runs every 60
          // seconds, but the first five refreshes are spaced only 10 seconds apart. Example:
          // counts 0 to 4 refresh at about 10-second steps; once the count reaches 5, the gap must
          // exceed 60 seconds. The count rises even when both locations were already cached.
          if (mLastChartboostUpdateTime == -1
              || (curTime - mLastChartboostUpdateTime) > 60000
              || (mChartboostCacheUpdateCount < 5
                  && (curTime - mLastChartboostUpdateTime) > 10000)) {
            mLastChartboostUpdateTime = curTime;
            mChartboostCacheUpdateCount++;
            // A location is requested only when nothing is cached there; mCBDelegate clears the
            // matching loading flag when the cache succeeds or fails.
            if (mChartboostDefaultEnabled && !Chartboost.hasInterstitial("default")) {
              Log.v("BS", "Loading Chartboost default ad...");
              Chartboost.cacheInterstitial("default");
              mChartboostDefaultAdIsLoading = true;
            }
            if (mChartboostBetweenRoundsEnabled && !Chartboost.hasInterstitial("between_game")) {
              Log.v("BS", "Loading Chartboost between_game ad...");
              Chartboost.cacheInterstitial("between_game");
              mChartboostBetweenRoundsAdIsLoading = true;
            }
          }
        } catch (Exception e) {
          LogThread.log("exc updating chartboost cache", e);
        }
      }
      if (mInMobiRegularEnabled) {
        try {
          // The InMobi interstitials refresh every 63, 65 and 67 seconds. A load starts only from
          // the INIT or UNKNOWN state, so a ready or in-flight ad is not replaced. Showing or
          // dismissing an ad sets the timestamp to -1, which triggers a reload on the next tick.
          if (mLastInMobiRegularUpdateTime == -1
              || (curTime - mLastInMobiRegularUpdateTime) > 63000) {
            mLastInMobiRegularUpdateTime = curTime;
            if (mInMobiInterstitialRegular.getState ()
                == IMInterstitial.State.INIT
                || mInMobiInterstitialRegular.getState ()
                == IMInterstitial.State.UNKNOWN) {
              Log.v("BS", "Loading InMobi regular ad...");
              mInMobiInterstitialRegular.loadInterstitial ();
            }
          }
        } catch (Exception e) { LogThread.log("error updating inmobi regular cache",e); }
      }
      if (mInMobiFillEnabled) {
        try {
          if (mLastInMobiFillUpdateTime == -1
              || (curTime - mLastInMobiFillUpdateTime) > 65000) {
            mLastInMobiFillUpdateTime = curTime;
            if (mInMobiInterstitialFill.getState ()
                == IMInterstitial.State.INIT
                || mInMobiInterstitialFill.getState ()
                == IMInterstitial.State.UNKNOWN) {
              Log.v("BS", "Loading InMobi fill ad...");
              mInMobiInterstitialFill.loadInterstitial ();
            }
          }
        } catch (Exception e) { LogThread.log("error updating inmobi fill cache",e); }
      }
      if (mInMobiIncentivizedEnabled) {
        try {
          if (mLastInMobiIncentivizedUpdateTime == -1
              || (curTime - mLastInMobiIncentivizedUpdateTime) > 67000) {
            mLastInMobiIncentivizedUpdateTime = curTime;
            if (mInMobiInterstitialIncentivized.getState ()
                == IMInterstitial.State.INIT
                || mInMobiInterstitialIncentivized.getState ()
                == IMInterstitial.State.UNKNOWN) {
              Log.v("BS", "Loading InMobi incentivized ad...");
              mInMobiInterstitialIncentivized.loadInterstitial ();
            }
          }
        } catch (Exception e) { LogThread.log("error updating inmobi incentivized cache",e); }
      }
      // mAdMobCPMLoadingAd is set before loadAd and cleared by the ad listener's loaded or failed
      // callback; while it is set, isAdLoading reports true and no second load starts. The fill
      // block below works the same way.
      if (mAdMobCPMEnabled) {
        if (mLastAdMobCPMUpdateTime == -1
            || (curTime - mLastAdMobCPMUpdateTime) > 61000) {
          mLastAdMobCPMUpdateTime = curTime;
          if (!mAdMobCPMLoadingAd
              && !mAdMobCPMInterstitial.isLoaded ()) {
            Log.v("BS", "Loading AdMob cpm ad...");
            mAdMobCPMLoadingAd = true;
            try {
              mAdMobCPMInterstitial.loadAd (mAdMobCPMRequest);
            } catch (Exception e) { LogThread.log("Exception in admob loadAd (cpm)",e); }
          }
        }
      }
      if (mAdMobFillEnabled) {
        if (mLastAdMobFillUpdateTime == -1
            || (curTime - mLastAdMobFillUpdateTime) > 61000) {
          mLastAdMobFillUpdateTime = curTime;
          if (!mAdMobFillLoadingAd
              && !mAdMobFillInterstitial.isLoaded ()) {
            Log.v("BS", "Loading AdMob fill ad...");
            mAdMobFillLoadingAd = true;
            try {
              mAdMobFillInterstitial.loadAd (mAdMobFillRequest);
            } catch (Exception e) { LogThread.log("Exception in admob loadAd (fill)",e); }
          }
        }
      }
    }

    /**
     * Two indexes over the same Client objects, one by Play Games participant ID and one by the
     * small integer ID the game uses. They are filled together in getPeerForParticipant and
     * emptied together in _handleParticipantLeft and leaveRoom, so their sizes must always match.
     */
    private Map<String,Client> mClientsByParticipant = new HashMap<>();
    private SparseArray<Client> mClientsByID = new SparseArray<>();
    /**
     * Never reset, not even by leaveRoom, so client IDs given to the game stay unique for the life
     * of this context.
     */
    private int mNextPeerId = 0;
    /**
     * mLeavingRoom is set by leaveRoom and cleared by onLeftRoom or onDisconnectedFromRoom.
     * mJoiningRoom is set when a room is created or joined and cleared by _setRoom or a failure
     * callback. While either is set, acceptInviteToRoom and handleSelectPlayersResult refuse to
     * start another room.
     */
    private boolean mLeavingRoom = false;
    private boolean mJoiningRoom = false;
    /**
     * Set in _setRoom; the 10-second host timeout in _process1 measures from this value.
     */
    private long mRoomJoinTime = 0;
    /**
     * Defaults restored on sign-out. mMyID ends up in the purchase payload and, with a "GP-"
     * prefix, in the account state sent to the game.
     */
    String mMyName = "<invalid>";
    String mMyID = "local";
    /**
     * Invitation IDs from an app-invite referral waiting to be reported. handleReferralDeepLink
     * sets them and _process1 sends and clears them once the API client connects.
     */
    private String mAppInviteNeedsUpdateOnInstall;
    private String mAppInviteNeedsConvert;

    final VunglePub vunglePub = VunglePub.getInstance();

    long mLastTokenFetchAttemptTime = -1;
    long mLastTokenFetchSuccessTime = -1;
    long mTokenFetchRetryInterval = 5;

    private int mAdNetworkLoadDelayLong = 10;
    private int mAdNetworkLoadDelayShort = 5;
    private boolean mEnableAdMobCPM = true;
    private boolean mEnableChartboostBetweenRounds = true;
    private boolean mEnableChartboostDefault = true;
    private boolean mEnableInMobiStandalone = false;
    private boolean mEnableAds = true;
    /**
     * Chooses whether Vungle is tried before AdColony in showAd; each Vungle or AdColony ad shown
     * flips it, so the two alternate. updateFromMiscReadVals redraws it using the server's "avm"
     * probability.
     */
    private boolean mAdRotateVungleBeforeAdColony = Math.random() > 0.5;

    /**
     * -1 means nothing has been sent yet; otherwise it holds the last 0 or 1 reported as
     * HAVE_INCENTIVIZED_AD.
     */
    private int mIncentivizedAdAvailable = -1;
    private int mAdRotateMode = 1;
    private boolean mAdRotateChartboostNext = true;
    /**
     * Counts Chartboost refresh rounds; the first five use the shorter 10-second spacing in
     * _process1.
     */
    private long mChartboostCacheUpdateCount = 0;
    /**
     * A value of -1 in these timestamps means refresh on the next tick; the ad show and dismiss
     * paths write -1 to ask for a reload.
     */
    private long mLastChartboostUpdateTime = -1;
    private long mLastAdMobFillUpdateTime = -1;
    private long mLastAdMobCPMUpdateTime = -1;
    private long mLastInMobiRegularUpdateTime = -1;
    private long mLastInMobiFillUpdateTime = -1;
    private long mLastInMobiIncentivizedUpdateTime = -1;
    /**
     * Set when a Chartboost location starts caching and cleared by the delegate callbacks;
     * isAdLoading reads them to choose the long escalation delay.
     */
    private boolean mChartboostDefaultAdIsLoading = false;
    private boolean mChartboostBetweenRoundsAdIsLoading = false;
    private boolean mAdMobFillLoadingAd = false;
    private boolean mAdMobCPMLoadingAd = false;

    String mRoomId = null;
    GameHelper mGameHelper;
    /**
     * Setup is attempted only once. mIABSetupAttemptNum counts the ticks spent waiting for the
     * billing service to resolve and is logged when setup finally starts.
     */
    boolean mAttemptedIABSetup = false;
    int mIABSetupAttemptNum = 0;
    IabHelper mIABHelper;
    Inventory mInventory;
    private boolean mIABSetupComplete = false;
    /**
     * Only one billing operation runs at a time. The flag is set before queryInventoryAsync,
     * consumeAsync or launchPurchaseFlow and cleared at the top of the matching listener.
     * purchase() refuses to start while it is set, and ack consumption waits for it to clear.
     */
    boolean mIABAsyncInProgress = false;
    /**
     * Set when the user starts a purchase flow; the next inventory report sends "1" with each
     * purchase so the game can tell new buys from restored ones, then resets it.
     */
    boolean mIsUserInitiatedPurchase = false;
    /**
     * Consecutive ticks with a billing call in flight; more than 60 triggers a log line each tick
     * as a watchdog.
     */
    int mIABAsyncInProgressConsecutiveCount = 0;
    /**
     * Guards the asynchronous achievement load, so a result arriving after sign-out is not sent to
     * the game.
     */
    boolean mSignedInWithGoogle = false;
    // whether we are hosting
    boolean mIsHost = false;
    boolean mGotHandshake = false;
    boolean mSentClientResponse = false;
    // for clients, this is the participant ID of the host
    String mHostParticipantId = null;

    private boolean mAdViewFailedDueToLoading = false;
    /**
     * Chartboost calls this delegate per location ("default" or "between_game"). Load success or
     * failure only clears that location's loading flag; only dismissal reports the ad as completed
     * to the game.
     */
    private ChartboostDelegate mCBDelegate = new ChartboostDelegate() {
      @Override
      public void didCacheInterstitial(String location) {
        Log.v("BS", "Chartboost didCacheInterstitial: " + location);
        if (location.equals("default")) mChartboostDefaultAdIsLoading = false;
        else if (location.equals("between_game"))
          mChartboostBetweenRoundsAdIsLoading = false;
      }
      @Override
      public void didFailToLoadInterstitial(String  location,
          CBError.CBImpressionError error) {
        Log.v("BS", "Chartboost didFailToLoadInterstitial: " + location
            + " " + error.name());
        if (location.equals("default")) mChartboostDefaultAdIsLoading = false;
        else if (location.equals("between_game"))
          mChartboostBetweenRoundsAdIsLoading = false;
      }
      @Override
      public void didDisplayInterstitial(String location) {
        Log.v("BS", "Chartboost didDisplayInterstitial: " + location);
      }
      @Override
      public void didDismissInterstitial(String location) {
        Log.v("BS", "Chartboost didDismissInterstitial: " + location);
        // Dismissal counts as a completed view, so the game gets true even if the ad was closed
        // early.
        showAdComplete(true);
      }
      @Override
      public void didCloseInterstitial(String location) {
        Log.v("BS", "Chartboost didCloseInterstitial: " + location);
      }
    };

    private BroadcastReceiver mDeepLinkReceiver = null;
    /**
     * Zero means query inventory right away. A successful purchase and signOut both reset it to 0
     * to force a fresh query on the next tick.
     */
    private long mLastPurchaseUpdateTime = 0;

    // Items which we want the user to buy.
    static final String SKU_TICKETS1 = "tickets1";
    /**
     * The SKU set is repeated in the inventory query list, the purchase check, the price and
     * purchase reports, and the consumption exclusions; a new product must be added in each place
     * or it is not priced, not reported, or consumed when it should not be.
     */
    static final String SKU_TICKETS2 = "tickets2";
    static final String SKU_TICKETS3 = "tickets3";
    static final String SKU_TICKETS4 = "tickets4";
    static final String SKU_TICKETS5 = "tickets5";
    static final String SKU_PRO = "pro";
    static final String SKU_PRO_SALE = "pro_sale";
    static final String SKU_BUNDLE_BONES = "bundle_bones";
    static final String SKU_BUNDLE_BERNARD = "bundle_bernard";
    static final String SKU_BUNDLE_FROSTY = "bundle_frosty";
    static final String SKU_BUNDLE_SANTA = "bundle_santa";

    // request codes for the activities we launch
    static final int RC_REQUEST = 10104;
    /**
     * Request codes for the activities launched below. handleActivityResult offers every result to
     * the billing helper first (RC_REQUEST is the code passed to launchPurchaseFlow), then to
     * GameHelper, then routes these codes itself.
     */
    static final int RC_SELECT_PLAYERS = 10000;
    static final int RC_INVITATION_INBOX = 10001;
    static final int RC_WAITING_ROOM = 10002;
    static final int RC_UPDATE_GPGS = 10003;
    static final int RC_APP_INVITE = 10004;
    static final int RC_ACHIEVEMENTS_UI = 10005;
    static final int RC_LEADERBOARDS_UI = 10006;

    /**
     * InMobi property IDs, one per interstitial; each enable method calls InMobi.initialize with
     * its own ID before creating the interstitial.
     */
    static final String INMOBI_PROPERTY_FILL = "YOUR_INMOBI_FILL_PROPERTY_ID";
    static final String INMOBI_PROPERTY_REGULAR = "YOUR_INMOBI_REGULAR_PROPERTY_ID";
    static final String INMOBI_PROPERTY_INCENTIVIZED = "YOUR_INMOBI_INCENTIVIZED_PROPERTY_ID";
    private IMInterstitial mInMobiInterstitialFill;
    private IMInterstitial mInMobiInterstitialRegular;
    private IMInterstitial mInMobiInterstitialIncentivized;

    /**
     * FIFO of SKUs the game has acknowledged; _updatePurchaseStuff handles at most one entry per
     * tick. Vector is synchronized, so purchaseAck can add from any thread.
     */
    private Vector<String> mPurchaseAcks = new Vector<String>();
    static final String AD_COLONY_ZONE_REGULAR = "YOUR_ADCOLONY_REGULAR_ZONE_ID";
    static final String AD_COLONY_ZONE_INCENTIVIZED = "YOUR_ADCOLONY_INCENTIVIZED_ZONE_ID";
    private InterstitialAd mAdMobFillInterstitial;
    private InterstitialAd mAdMobCPMInterstitial;
    private AdRequest mAdMobFillRequest;
    private AdRequest mAdMobCPMRequest;
    /**
     * Total failed inventory queries, never reset on success; from the fourth failure on, every
     * later failure is logged.
     */
    private int mInventoryQueryFailCount = 0;

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener
        = new IabHelper.QueryInventoryFinishedListener() {
      // Completes the query started in _updatePurchaseStuff. It first sends the game a localized
      // price for each SKU the store knows, then reports every owned purchase that passes the
      // payload check as PURCHASE_TRANSACTION, with SKU, receipt JSON, signature, order ID and the
      // user-initiated flag. Consumables stay owned until consumed, so each later query repeats
      // the report until the game's ack leads to consumption.
      public void onQueryInventoryFinished(IabResult result,
          Inventory inventory) {
        // The mismatch is only logged; the flag is cleared anyway so later billing calls are not
        // blocked.
        if (!mIABAsyncInProgress) {
          complain("expected mIABAsyncInProgress to be true in "
              + "mGotInventoryListner");
        }
        mIABAsyncInProgress = false;

        // Have we been disposed of in the meantime? If so, quit.
        if (mIABHelper == null) return;

        // Is it a failure?
        if (result.isFailure()) {
          // A failed query leaves mInventory as it was. Because _updatePurchaseStuff already
          // stamped the time, the next try comes after 60 seconds if there is still no inventory,
          // or after 10 minutes otherwise.
          mInventoryQueryFailCount++;
          if (mInventoryQueryFailCount >= 4) {
            complain("Failed to query inventory 4 times: " + result);
            return;
          }
          return;
        }

        // From here the result is taken as valid; any SKU the store does not return gives null
        // details and its price is simply not sent.
        Log.d("BS", "Query inventory successful.");
        SkuDetails details;

        // Update the store with the latest price info.
        details = inventory.getSkuDetails(SKU_TICKETS1);
        // Prices come from the store already formatted for the user's locale and are sent as
        // PRODUCT_PRICE with the SKU name.
        if (details != null) {
          SDLActivity.miscCommand3("PRODUCT_PRICE",SKU_TICKETS1,
              details.getPrice());
        }
        details = inventory.getSkuDetails(SKU_TICKETS2);
        if (details != null) {
          SDLActivity.miscCommand3("PRODUCT_PRICE",SKU_TICKETS2,
              details.getPrice());
        }
        details = inventory.getSkuDetails(SKU_TICKETS3);
        if (details != null) {
          SDLActivity.miscCommand3("PRODUCT_PRICE",SKU_TICKETS3,
              details.getPrice());
        }
        details = inventory.getSkuDetails(SKU_TICKETS4);
        if (details != null) {
          SDLActivity.miscCommand3("PRODUCT_PRICE",SKU_TICKETS4,
              details.getPrice());
        }
        details = inventory.getSkuDetails(SKU_TICKETS5);
        if (details != null) {
          SDLActivity.miscCommand3("PRODUCT_PRICE",SKU_TICKETS5,
              details.getPrice());
        }
        details = inventory.getSkuDetails(SKU_PRO);
        if (details != null) {
          SDLActivity.miscCommand3("PRODUCT_PRICE",SKU_PRO,
              details.getPrice());
        }
        details = inventory.getSkuDetails(SKU_PRO_SALE);
        if (details != null) {
          SDLActivity.miscCommand3("PRODUCT_PRICE",
              SKU_PRO_SALE, details.getPrice());
        }
        details = inventory.getSkuDetails(SKU_BUNDLE_BONES);
        if (details != null) {
          SDLActivity.miscCommand3("PRODUCT_PRICE",
              SKU_BUNDLE_BONES, details.getPrice());
        }
        details = inventory.getSkuDetails(SKU_BUNDLE_BERNARD);
        if (details != null) {
          SDLActivity.miscCommand3("PRODUCT_PRICE",
              SKU_BUNDLE_BERNARD, details.getPrice());
        }
        details = inventory.getSkuDetails(SKU_BUNDLE_FROSTY);
        if (details != null) {
          SDLActivity.miscCommand3("PRODUCT_PRICE",
              SKU_BUNDLE_FROSTY, details.getPrice());
        }
        details = inventory.getSkuDetails(SKU_BUNDLE_SANTA);
        if (details != null) {
          SDLActivity.miscCommand3("PRODUCT_PRICE",
              SKU_BUNDLE_SANTA, details.getPrice());
        }

        // Kept so _updatePurchaseStuff can find the Purchase object when the game later acks a
        // SKU; acks are handled only once this is non-null.
        mInventory = inventory;
        // Read once for the whole pass, so every purchase reported in this batch carries the same
        // flag.
        String isUserInitiatedStr =
            mIsUserInitiatedPurchase ? "1" : "0";

        // Check for ticket purchases and report them to the game.
        Purchase ticketPurchase1 = inventory.getPurchase(SKU_TICKETS1);
        // A purchase is reported only if it is owned and verifyDeveloperPayload accepts it. The
        // same five-field array layout is used for every SKU below, and the game receives one
        // command per owned SKU.
        if (ticketPurchase1 != null
            && verifyDeveloperPayload(ticketPurchase1)) {
          SDLActivity.miscCommandArray("PURCHASE_TRANSACTION",
              new String[] {SKU_TICKETS1, ticketPurchase1.getOriginalJson(),
                  ticketPurchase1.getSignature(),
                  ticketPurchase1.getOrderId(),
                  isUserInitiatedStr});
        }

        Purchase ticketPurchase2 = inventory.getPurchase(SKU_TICKETS2);
        if (ticketPurchase2 != null
            && verifyDeveloperPayload(ticketPurchase2)) {
          SDLActivity.miscCommandArray("PURCHASE_TRANSACTION",
              new String[] {SKU_TICKETS2, ticketPurchase2.getOriginalJson(),
                  ticketPurchase2.getSignature(),
                  ticketPurchase2.getOrderId(),
                  isUserInitiatedStr});
        }

        Purchase ticketPurchase3 = inventory.getPurchase(SKU_TICKETS3);
        if (ticketPurchase3 != null
            && verifyDeveloperPayload(ticketPurchase3)) {
          SDLActivity.miscCommandArray("PURCHASE_TRANSACTION",
              new String[] {SKU_TICKETS3, ticketPurchase3.getOriginalJson(),
                  ticketPurchase3.getSignature(),
                  ticketPurchase3.getOrderId(),
                  isUserInitiatedStr});
        }

        Purchase ticketPurchase4 = inventory.getPurchase(SKU_TICKETS4);
        if (ticketPurchase4 != null
            && verifyDeveloperPayload(ticketPurchase4)) {
          SDLActivity.miscCommandArray("PURCHASE_TRANSACTION",
              new String[] {SKU_TICKETS4, ticketPurchase4.getOriginalJson(),
                  ticketPurchase4.getSignature(),
                  ticketPurchase4.getOrderId(),
                  isUserInitiatedStr});
        }

        Purchase ticketPurchase5 = inventory.getPurchase(SKU_TICKETS5);
        if (ticketPurchase5 != null
            && verifyDeveloperPayload(ticketPurchase5)) {
          SDLActivity.miscCommandArray("PURCHASE_TRANSACTION",
              new String[] {SKU_TICKETS5, ticketPurchase5.getOriginalJson(),
                  ticketPurchase5.getSignature(),
                  ticketPurchase5.getOrderId(),
                  isUserInitiatedStr});
        }

        // Check for pro upgrade.
        Purchase proPurchase = inventory.getPurchase(SKU_PRO);
        if (proPurchase != null && verifyDeveloperPayload(proPurchase)) {
          SDLActivity.miscCommandArray("PURCHASE_TRANSACTION",
              new String[] {SKU_PRO, proPurchase.getOriginalJson(),
                  proPurchase.getSignature(),
                  proPurchase.getOrderId(),
                  isUserInitiatedStr});
        }

        // Check for pro upgrade.
        Purchase proSalePurchase = inventory.getPurchase(SKU_PRO_SALE);
        if (proSalePurchase != null
            && verifyDeveloperPayload(proSalePurchase)) {
          SDLActivity.miscCommandArray("PURCHASE_TRANSACTION",
              new String[] {SKU_PRO_SALE, proSalePurchase.getOriginalJson(),
                  proSalePurchase.getSignature(),
                  proSalePurchase.getOrderId(),
                  isUserInitiatedStr});
        }

        // Check for promo chars.
        Purchase promoCharPurchase = inventory.getPurchase(SKU_BUNDLE_BONES);
        if (promoCharPurchase != null
            && verifyDeveloperPayload(promoCharPurchase)) {
          SDLActivity.miscCommandArray("PURCHASE_TRANSACTION",
              new String[] {SKU_BUNDLE_BONES,
              promoCharPurchase.getOriginalJson(),
              promoCharPurchase.getSignature(),
              promoCharPurchase.getOrderId(),
              isUserInitiatedStr});
        }

        // Check for promo chars.
        Purchase promoCharPurchase2 = inventory.getPurchase(SKU_BUNDLE_BERNARD);
        if (promoCharPurchase2 != null
            && verifyDeveloperPayload(promoCharPurchase2)) {
          SDLActivity.miscCommandArray("PURCHASE_TRANSACTION",
              new String[] {SKU_BUNDLE_BERNARD,
              promoCharPurchase2.getOriginalJson(),
              promoCharPurchase2.getSignature(),
              promoCharPurchase2.getOrderId(),
              isUserInitiatedStr});
        }

        // Check for promo chars.
        Purchase promoCharPurchase3 = inventory.getPurchase(SKU_BUNDLE_FROSTY);
        if (promoCharPurchase3 != null
            && verifyDeveloperPayload(promoCharPurchase3)) {
          SDLActivity.miscCommandArray("PURCHASE_TRANSACTION",
              new String[] {SKU_BUNDLE_FROSTY,
              promoCharPurchase3.getOriginalJson(),
              promoCharPurchase3.getSignature(),
              promoCharPurchase3.getOrderId(),
              isUserInitiatedStr});
        }

        // Check for promo chars.
        Purchase promoCharPurchase4 = inventory.getPurchase(SKU_BUNDLE_SANTA);
        if (promoCharPurchase4 != null
            && verifyDeveloperPayload(promoCharPurchase4)) {
          SDLActivity.miscCommandArray("PURCHASE_TRANSACTION",
              new String[] {SKU_BUNDLE_SANTA,
              promoCharPurchase4.getOriginalJson(),
              promoCharPurchase4.getSignature(),
              promoCharPurchase4.getOrderId(),
              isUserInitiatedStr});
        }
        // Reset so later background refreshes report purchases as not user-initiated.
        mIsUserInitiatedPurchase = false;
      }
    };
    boolean mVungleEnabled = false;
    boolean mAdColonyEnabled = false;
    boolean mAdMobFillEnabled = false;
    boolean mAdMobCPMEnabled = false;
    boolean mInMobiRegularEnabled = false;
    boolean mInMobiFillEnabled = false;
    boolean mInMobiIncentivizedEnabled = false;
    boolean mChartboostDefaultEnabled = false;
    boolean mChartboostBetweenRoundsEnabled = false;

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
        = new IabHelper.OnIabPurchaseFinishedListener() {
      // Ends the purchase flow started in purchase(). A success is not reported here; the
      // inventory refresh it forces reports it along with the receipt. Failures are split by
      // response code: -1005 is silent, 7 shows the in-progress message, and anything else is only
      // logged.
      public void onIabPurchaseFinished(IabResult result,
          Purchase purchase) {
        Log.d("BS", "Purchase finished: " + result
            + ", purchase: " + purchase);
        if (!mIABAsyncInProgress) {
          complain("expected mIABAsyncInProgress to be true in "
              + "mPurchaseFinishedListener");
        }
        mIABAsyncInProgress = false;

        // Have we been disposed of in the meantime? If so, quit.
        if (mIABHelper == null) return;

        if (result.isFailure()) {
          if (result.getResponse() == -1005) {
            // do nothing; the user cancelled.
          } else if (result.getResponse() == 7) {
            SDLActivity.miscCommand("PURCHASE_ALREADY_IN_PROGRESS_ERROR");
          } else {
            // handle error
            complain("Error purchasing: " + result);
          }
        } else if (verifyDeveloperPayload(purchase)) {
          // Zeroing the timestamp makes the next tick query inventory, and that listener sends the
          // new purchase with the user-initiated flag still set.
          mLastPurchaseUpdateTime = 0; // make sure we refresh inventory..
        }
      }
    };
    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
        new IabHelper.OnConsumeFinishedListener() {
      // Ends the consumeAsync started for an acked consumable. Success only logs; once consumed,
      // the item is no longer in later inventory results, so it is not reported again.
      public void onConsumeFinished(Purchase purchase, IabResult result) {
        Log.d("BS", "Consumption finished. Purchase: " + purchase
            + ", result: " + result);
        if (!mIABAsyncInProgress) {
          complain("expected mIABAsyncInProgress to be true in "
              + "mConsumeFinishedListener");
        }
        mIABAsyncInProgress = false;

        // Have we been disposed of in the meantime? If so, quit.
        if (mIABHelper == null) return;

        if (result.isSuccess()) {
          Log.d("BS", "Consumption successful.");
        } else {
          complain("Error while consuming: " + result);
        }
        Log.d("BS", "End consumption flow.");
      }
    };

    /**
     * Ticks in a row without both ad types ready; compared against the load-delay threshold in
     * _process1 and reset whenever a network is turned on.
     */
    private int mSecondsWithoutAds = 0;

    /**
     * Maps a fixed set of game event names to Play Games event IDs and increments the matching
     * event by incr. Unknown names are logged and dropped. If the API client is missing or not
     * connected, the increment is silently skipped, not queued.
     */
    public void incrementAnalyticsCount(String countName, int incr) {
      String eventID = null;
      switch(countName) {
        case "Co-op session start":
          eventID = "CgkI2tiJnp4UEAIQMg"; break;
        case "Free-for-all session start":
          eventID = "CgkI2tiJnp4UEAIQNA"; break;
        case "Teams session start":
          eventID = "CgkI2tiJnp4UEAIQMw"; break;
        case "Co-op round start":
          eventID = "CgkI2tiJnp4UEAIQNQ"; break;
        case "Co-op round start 1 human player":
          eventID = "CgkI2tiJnp4UEAIQVQ"; break;
        case "Co-op round start 2 human players":
          eventID = "CgkI2tiJnp4UEAIQNg"; break;
        case "Co-op round start 3 human players":
          eventID = "CgkI2tiJnp4UEAIQNw"; break;
        case "Co-op round start 4+ human players":
          eventID = "CgkI2tiJnp4UEAIQOA"; break;
        case "Teams round start":
          eventID = "CgkI2tiJnp4UEAIQOQ"; break;
        case "Teams round start 1 human player":
          eventID = "CgkI2tiJnp4UEAIQUw"; break;
        case "Teams round start 2 human players":
          eventID = "CgkI2tiJnp4UEAIQOg"; break;
        case "Teams round start 3 human players":
          eventID = "CgkI2tiJnp4UEAIQOw"; break;
        case "Teams round start 4 human players":
          eventID = "CgkI2tiJnp4UEAIQPA"; break;
        case "Teams round start 5 human players":
          eventID = "CgkI2tiJnp4UEAIQPQ"; break;
        case "Teams round start 6 human players":
          eventID = "CgkI2tiJnp4UEAIQPg"; break;
        case "Teams round start 7 human players":
          eventID = "CgkI2tiJnp4UEAIQPw"; break;
        case "Teams round start 8+ human players":
          eventID = "CgkI2tiJnp4UEAIQQA"; break;
        case "Free-for-all round start":
          eventID = "CgkI2tiJnp4UEAIQQQ"; break;
        case "Free-for-all round start 1 human player":
          eventID = "CgkI2tiJnp4UEAIQVA"; break;
        case "Free-for-all round start 2 human players":
          eventID = "CgkI2tiJnp4UEAIQQg"; break;
        case "Free-for-all round start 3 human players":
          eventID = "CgkI2tiJnp4UEAIQQw"; break;
        case "Free-for-all round start 4 human players":
          eventID = "CgkI2tiJnp4UEAIQRA"; break;
        case "Free-for-all round start 5 human players":
          eventID = "CgkI2tiJnp4UEAIQRQ"; break;
        case "Free-for-all round start 6 human players":
          eventID = "CgkI2tiJnp4UEAIQRg"; break;
        case "Free-for-all round start 7 human players":
          eventID = "CgkI2tiJnp4UEAIQRw"; break;
        case "Free-for-all round start 8+ human players":
          eventID = "CgkI2tiJnp4UEAIQSA"; break;
        case "Tutorial start":
          eventID = "CgkI2tiJnp4UEAIQSQ"; break;
        case "Tutorial finish":
          eventID = "CgkI2tiJnp4UEAIQSg"; break;
        case "Tutorial skip":
          eventID = "CgkI2tiJnp4UEAIQSw"; break;
        case "League rank button press":
          eventID = "CgkI2tiJnp4UEAIQTA"; break;
        case "Store button press":
          eventID = "CgkI2tiJnp4UEAIQTQ"; break;
        case "Replay watch":
          eventID = "CgkI2tiJnp4UEAIQTg"; break;
        case "Replay rename":
          eventID = "CgkI2tiJnp4UEAIQTw"; break;
        case "Replay delete":
          eventID = "CgkI2tiJnp4UEAIQUA"; break;
        case "FPS 55-60":
          eventID = "CgkI2tiJnp4UEAIQUQ"; break;
        case "FPS 45-55":
          eventID = "CgkI2tiJnp4UEAIQUg"; break;
        case "FPS 30-45":
          eventID = "CgkI2tiJnp4UEAIQVg"; break;
        case "FPS < 30":
          eventID = "CgkI2tiJnp4UEAIQVw"; break;
      }
      if (eventID == null) {
        LogThread.log("invalid analytic event name: '" + countName + "'");
      } else {
        try {
          // Reads the client once, so the null and connected checks and the increment all use the
          // same object.
          final GoogleApiClient apiClient = mGameHelper == null ? null : mGameHelper.getApiClient();
          if (apiClient != null && apiClient.isConnected()) {
            Games.Events.increment(apiClient, eventID, incr);
          }
        } catch (Exception e) {
          LogThread.log("exc in incrementAnalyticsCount for " + countName, e);
        }
      }
    }

    /**
     * Same as incrementAnalyticsCount but takes the event ID directly, skipping the name table;
     * the same connected-client check applies.
     */
    public void incrementAnalyticsCountRaw(String eventID, int incr) {
      try {
        final GoogleApiClient apiClient = mGameHelper == null ? null : mGameHelper.getApiClient();
        if (apiClient != null && apiClient.isConnected()) {
          Games.Events.increment(apiClient, eventID, incr);
        }
      } catch (Exception e) {
        LogThread.log("exc in incrementAnalyticsCountRaw for " + eventID, e);
      }
    }

    // Fetch analytics counts and pass them along to the game.
    public void submitAnalyticsCounts() {
      // Loads all events with forced reload and passes them to AnalyticsCountsCallback, which
      // sends them to the game as one string.
      Games.Events.load(mGameHelper.getApiClient(), true).setResultCallback(new AnalyticsCountsCallback());
    }

    /**
     * Runs after GameHelper finishes sign-in. Order: read the player identity, report SIGNED_IN
     * with a "GP-" account ID, turn auto sign-in back on, load unlocked achievements, register for
     * invitations, and join any invitation the app was launched from.
     */
    public void onSignInSucceeded() {
      Log.v("BS", "onSignInSucceeded()");

      Player p = Games.Players.getCurrentPlayer(mGameHelper.getApiClient());
      if (p == null) {
        LogThread.log("getCurrentPlayer() is NULL after successful login!");
        // Without a player object only the name is replaced; mMyID keeps its previous value, which
        // is "local" after a sign-out.
        mMyName = "??";
      } else {
        mMyName = p.getDisplayName();
        mMyID = p.getPlayerId();
      }
      Log.v("BS", "Signed in as '" + mMyName + "'");

      // The array is account type, state, display name and account ID; signOut and onSignInFailed
      // send the same layout with empty name and ID.
      SDLActivity.miscCommandArray("SET_ACCOUNT_STATE", new String[] {
              "Google", "SIGNED_IN", mMyName, "GP-" + mMyID });

      mLastTokenFetchAttemptTime = -1;
      mLastTokenFetchSuccessTime = -1;
      mSignedInWithGoogle = true;

      // Record that the user wants to be automatically signed in in the future.
      Context context = SDLActivity.getContext();
      SharedPreferences prefs = context.getSharedPreferences("BSPrefs",
              Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      // Stores the choice so the next onCreate leaves auto sign-in enabled; commit writes
      // synchronously.
      editor.putBoolean("autoSignIn", true);
      editor.commit();

      // Ask the server for achievements..
      Games.Achievements.load(mGameHelper.getApiClient(), false).setResultCallback(
        new ResultCallback<Achievements.LoadAchievementsResult>() {
          // Collects the IDs of unlocked achievements joined by single spaces. Example: two
          // unlocked IDs A and B give "A B"; none gives an empty string. The buffer is closed
          // before reporting to release its data.
          public void onResult(Achievements.LoadAchievementsResult result) {
              if (result.getStatus().isSuccess()) {
                  AchievementBuffer aBuffer = result.getAchievements();
                  Iterator<Achievement> aIterator = aBuffer.iterator();
                  String unlockedIDs = "";
                  while (aIterator.hasNext()) {
                      Achievement ach = aIterator.next();
                      if (ach.getState() == Achievement.STATE_UNLOCKED) {
                          if (!unlockedIDs.equals("")) unlockedIDs += " ";
                          unlockedIDs += ach.getAchievementId();
                      }
                  }
                  aBuffer.close();
                  // The load is asynchronous, so the user may have signed out in the meantime; the
                  // list is sent only if still signed in.
                  if (mSignedInWithGoogle) {
                    SDLActivity.miscCommand2("ACHIEVEMENT_LIST", unlockedIDs);
                  }
              } else {
                  if (result.getStatus().getStatusCode() != 3) {
                      LogThread.log("Error on LoadAchievementsResult: "
                              + result.getStatus().getStatusCode());
                  }
              }
          }
      });
      // Registers this object so onInvitationReceived and onInvitationRemoved get real-time
      // invitations; a failure is logged and sign-in still goes ahead.
      try {
        Games.Invitations.registerInvitationListener(mGameHelper.getApiClient(), this);
      } catch (Exception e) { LogThread.log("Error on registerInvitationListener", e); }
      // GameHelper holds the ID of an invitation the app was opened from; joining it right after
      // sign-in needs the connected client.
      if (mGameHelper.getInvitationId() != null) {
        // we were launched from an invitation; go ahead and join it
        acceptInviteToRoom(mGameHelper.getInvitationId());
      }

    }
    /**
     * Pulls server-tuned settings from mMiscReadVals, falling back to the given default when a key
     * is absent. Note "cbr" defaults to false here, overriding the field's initial true.
     */
    private void updateFromMiscReadVals() {
      mAdNetworkLoadDelayLong = mMiscReadVals.optInt("anldl", 15);
      mAdNetworkLoadDelayShort = mMiscReadVals.optInt("anlds", 5);
      // Vungle-first is true when a random draw is at most "avm", so its probability equals avm.
      // Example: avm 0.8 puts Vungle ahead of AdColony about 80% of the time.
      mAdRotateVungleBeforeAdColony = !(Math.random() > mMiscReadVals.optDouble("avm", 0.5));
      mInMobiFirstAmount = mMiscReadVals.optDouble("imf", 0.5);
      mInMobiRewardedFirstAmount = mMiscReadVals.optDouble("imrf", 0.2);
      mEnableAdMobCPM = mMiscReadVals.optBoolean("amct", true);
      mEnableChartboostBetweenRounds = mMiscReadVals.optBoolean("cbr", false);
      mEnableChartboostDefault = mMiscReadVals.optBoolean("cbd", true);
      mEnableInMobiStandalone = mMiscReadVals.optBoolean("ims", false);
    }
    @Override
    public void miscReadValsChanged() {
      // Re-applies the tuning whenever the base class reports new values, so delays and
      // probabilities change without a restart.
      updateFromMiscReadVals();
    }

    /**
     * Each enable method below is idempotent, guarded by its own flag; the Chartboost ones only
     * set the flag, and _process1 then starts caching for that location.
     */
    private void enableChartboostDefault() {
      if (!mChartboostDefaultEnabled) {
        Log.v("BS", "Enabling Chartboost Default");
        mChartboostDefaultEnabled = true;
      }
    }

    private void enableChartboostBetweenRounds() {
      if (!mChartboostBetweenRoundsEnabled) {
        Log.v("BS", "Enabling Chartboost BetweenRounds");
        mChartboostBetweenRoundsEnabled = true;
      }
    }

    /**
     * Initializes the Vungle SDK on first use, routes its events to this object and turns sound on
     * in the global config; showAd overrides only the incentivized setting per play.
     */
    private void enableVungle() {
      if (!mVungleEnabled) {
        Log.v("BS", "Enabling Vungle");
        vunglePub.init(getActivity(), "YOUR_VUNGLE_APP_ID");
        vunglePub.setEventListeners (this);
        AdConfig globalAdConfig = vunglePub.getGlobalAdConfig();
        globalAdConfig.setSoundEnabled(true);
        mVungleEnabled = true;
      }
    }

    private void enableAdColony() {
      if (!mAdColonyEnabled) {
        Log.v("BS", "Enabling AdColony");
        // Configures both AdColony zones at once and registers availability callbacks; one flag
        // covers both zones.
        AdColony.configure(getActivity(), "version:2.1,store:google", "YOUR_ADCOLONY_APP_ID", AD_COLONY_ZONE_REGULAR, AD_COLONY_ZONE_INCENTIVIZED);
        AdColony.addAdAvailabilityListener(this);
        mAdColonyEnabled = true;
      }
    }

    /**
     * Creates the InMobi regular interstitial and its listener. Loading starts on the next tick
     * through _process1; dismissal reports a completed ad and sets the timestamp to -1 so a
     * replacement loads at once.
     */
    private void enableInMobiRegular() {
      if (!mInMobiRegularEnabled) {
        Log.v("BS", "Enabling InMobi Regular");
        InMobi.initialize(getActivity(), INMOBI_PROPERTY_REGULAR);
        mInMobiInterstitialRegular = new IMInterstitial(getActivity(), INMOBI_PROPERTY_REGULAR);
        mInMobiInterstitialRegular.setIMInterstitialListener(new IMInterstitialListener() {
          @Override
          public void onShowInterstitialScreen(IMInterstitial interstitial) {
            Log.v("BS", "InMobi regular onShowInterstitialScreen()");
          }

          @Override
          public void onLeaveApplication(IMInterstitial interstitial) {
            Log.v("BS", "InMobi regular onLeaveApplication()");
          }

          @Override
          public void onDismissInterstitialScreen(IMInterstitial interstitial) {
            Log.v("BS", "InMobi regular onDismissInterstitialScreen()");
            showAdComplete(true);
            mLastInMobiRegularUpdateTime = -1; // reload now
          }

          @Override
          public void onInterstitialLoaded(IMInterstitial interstitial) {
            Log.v("BS", "InMobi regular onInterstitialLoaded()");
          }

          @Override
          public void onInterstitialInteraction(IMInterstitial interstitial,
                                                Map<String, String> map) {
            Log.v("BS", "InMobi regular onInterstitialInteraction()");
          }

          @Override
          public void onInterstitialFailed(IMInterstitial interstitial,
                                           IMErrorCode errorCode) {
            Log.v("BS", "InMobi regular onInterstitialFailed()");
          }
        });
        mInMobiRegularEnabled = true;
      }
    }

    private void enableInMobiFill() {
      if (!mInMobiFillEnabled) {
        Log.v("BS", "Enabling InMobi Fill");
        InMobi.initialize(getActivity(), INMOBI_PROPERTY_FILL);
        mInMobiInterstitialFill = new IMInterstitial(getActivity(), INMOBI_PROPERTY_FILL);
        mInMobiInterstitialFill.setIMInterstitialListener(new IMInterstitialListener() {
          @Override
          public void onShowInterstitialScreen(IMInterstitial interstitial) {
            Log.v("BS", "InMobi fill onShowInterstitialScreen()");
          }

          @Override
          public void onLeaveApplication(IMInterstitial interstitial) {
            Log.v("BS", "InMobi fill onLeaveApplication()");
          }

          @Override
          public void onDismissInterstitialScreen(IMInterstitial interstitial) {
            Log.v("BS", "InMobi fill onDismissInterstitialScreen()");
            showAdComplete(true);
            mLastInMobiFillUpdateTime = -1; // reload now
          }

          @Override
          public void onInterstitialLoaded(IMInterstitial interstitial) {
            Log.v("BS", "InMobi fill onInterstitialLoaded()");
          }

          @Override
          public void onInterstitialInteraction(IMInterstitial interstitial,
                                                Map<String, String> map) {
            Log.v("BS", "InMobi fill onInterstitialInteraction()");
          }

          @Override
          public void onInterstitialFailed(IMInterstitial interstitial,
                                           IMErrorCode errorCode) {
            Log.v("BS", "InMobi fill onInterstitialFailed()");
          }
        });
        mInMobiFillEnabled = true;
      }
    }

    private void enableInMobiIncentivized() {
      if (!mInMobiIncentivizedEnabled) {
        Log.v("BS", "Enabling InMobi Incentivized");
        InMobi.initialize(getActivity(), INMOBI_PROPERTY_INCENTIVIZED);
        mInMobiInterstitialIncentivized = new IMInterstitial(
                getActivity(), INMOBI_PROPERTY_INCENTIVIZED);
        // For the rewarded InMobi ad, completion with a reward is reported through the incentive
        // callback as true, while the dismiss callback below reports false and sets up a reload.
        mInMobiInterstitialIncentivized.setIMIncentivisedListener(new IMIncentivisedListener() {
          @Override
          public void onIncentCompleted(IMInterstitial interstitial, Map<Object, Object> params) {
            Log.v("BS", "InMobi Incentivised Complete");
            showAdComplete(true);
          }
        });
        mInMobiInterstitialIncentivized.setIMInterstitialListener(new IMInterstitialListener() {
          @Override
          public void onShowInterstitialScreen(IMInterstitial interstitial) {
            Log.v("BS", "InMobi incentivized onShowInterstitialScreen()");
          }

          @Override
          public void onLeaveApplication(IMInterstitial interstitial) {
            Log.v("BS", "InMobi incentivized onLeaveApplication()");
          }

          @Override
          public void onDismissInterstitialScreen(IMInterstitial interstitial) {
            Log.v("BS", "InMobi incentivized onDismissInterstitialScreen()");
            showAdComplete(false);
            mLastInMobiIncentivizedUpdateTime = -1; // reload now
          }

          @Override
          public void onInterstitialLoaded(IMInterstitial interstitial) {
            Log.v("BS", "InMobi incentivized onInterstitialLoaded()");
          }

          @Override
          public void onInterstitialInteraction(IMInterstitial interstitial,
                                                Map<String, String> map) {
            Log.v("BS", "InMobi incentivized onInterstitialInteraction()");
          }

          @Override
          public void onInterstitialFailed(IMInterstitial interstitial,
                                           IMErrorCode errorCode) {
            Log.v("BS", "InMobi incentivized onInterstitialFailed()");
          }
        });
        mInMobiIncentivizedEnabled = true;
      }
    }

    /**
     * Creates the AdMob fill interstitial with one AdRequest built here and reused for every load.
     * The listener clears the loading flag on success or failure, and closing the ad reports
     * completion and asks for a reload on the next tick.
     */
    private void enableAdMobFill() {
      if (!mAdMobFillEnabled) {
        Log.v("BS", "Enabling AdMob Fill");
        mAdMobFillInterstitial = new InterstitialAd(getActivity());
        mAdMobFillInterstitial.setAdUnitId("YOUR_ADMOB_FILL_AD_UNIT_ID");  // admob fill
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        mAdMobFillRequest = adRequestBuilder.build();
        mAdMobFillInterstitial.setAdListener(new AdListener() {
          @Override
          public void onAdLoaded() { Log.v("BS", "AdMob fill ad loaded."); mAdMobFillLoadingAd = false; }
          @Override
          public void onAdFailedToLoad(int errorCode) { Log.v("BS", "AdMob fill ad failed to load."); mAdMobFillLoadingAd = false; }
          @Override
          public void onAdClosed() { showAdComplete(true); mLastAdMobFillUpdateTime = -1; }
        });
        mAdMobFillEnabled = true;
      }
    }

    private void enableAdMobCPM() {
      if (!mAdMobCPMEnabled) {
        Log.v("BS", "Enabling AdMob CPM");
        mAdMobCPMInterstitial = new InterstitialAd(getActivity());
        mAdMobCPMInterstitial.setAdUnitId("YOUR_ADMOB_CPM_AD_UNIT_ID");  // admob cpm
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        mAdMobCPMRequest = adRequestBuilder.build();
        mAdMobCPMInterstitial.setAdListener(new AdListener() {
          @Override
          public void onAdLoaded() { Log.v("BS", "AdMob CPM ad loaded."); mAdMobCPMLoadingAd = false; }
          @Override
          public void onAdFailedToLoad(int errorCode) { Log.v("BS", "AdMob CPM ad failed to load."); mAdMobCPMLoadingAd = false; }
          @Override
          public void onAdClosed() { showAdComplete(true); mLastAdMobCPMUpdateTime = -1; }
        });
        mAdMobCPMEnabled = true;
      }
    }

    /**
     * Startup order: the base onCreate first, then the touchscreen check, server tuning,
     * GameHelper creation with the stored auto sign-in choice, setup with this object as listener,
     * Chartboost start, the first ad network, and finally the launch intent.
     */
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);

      // No ads on devices without a touchscreen.
      if (!getActivity().getPackageManager()
          .hasSystemFeature("android.hardware.touchscreen")) {
        // With ads off, the escalation block in _process1 never runs and AdMob CPM is not turned
        // on below, so no network starts.
        mEnableAds = false;
      }
      // Applied before any network is enabled, so the "amct" flag decides the AdMob CPM step
      // below.
      updateFromMiscReadVals();
      // Create the Google Api Client with access to Plus and Games
      // Note that we *always* create this even if we can't talk to
      // google play services.
      mGameHelper = new GameHelper(getActivity(),
          GameHelper.CLIENT_GAMES | GameHelper.CLIENT_PLUS);

      // Assume the user wants to be auto-signed in unless they've
      // previously signed out or failed to sign in.
      SharedPreferences prefs = BombSquad.this.getSharedPreferences(
              "BSPrefs", Context.MODE_PRIVATE);
      if (prefs != null) {
        boolean doAutoSignIn = prefs.getBoolean("autoSignIn", true);
        if (!doAutoSignIn) {
          Log.v("BS", "Disabling auto sign-in (as per prefs)");
          // Zero attempts stops GameHelper from signing in by itself; the user must then call
          // signIn.
          mGameHelper.setMaxAutoSignInAttempts(0);
        }
      }
      // Registers this object for onSignInSucceeded and onSignInFailed; GameHelper connects when
      // its onStart runs.
      mGameHelper.setup(this);

      Chartboost.startWithAppId(getActivity(),
              "YOUR_CHARTBOOST_APP_ID",
              "YOUR_CHARTBOOST_APP_SIGNATURE");
      Chartboost.setDelegate(mCBDelegate);
      Chartboost.onCreate(getActivity());
      // The only network turned on at startup; the others come through the escalation in
      // _process1.
      if (mEnableAds && mEnableAdMobCPM) {
        enableAdMobCPM();
      }

      // Handles the intent that started the activity, so a deep link or invite referral used to
      // launch the app is not lost.
      this.handleNewIntent(BombSquad.this.getIntent());
    }

    /**
     * Creates the billing helper with the licensing public key and starts its asynchronous setup.
     * mIABSetupComplete is set only when setup succeeds, and _updatePurchaseStuff does no
     * inventory or purchase work until then. Because mAttemptedIABSetup is already true when this
     * runs, a failed setup is not attempted again.
     */
    private void _iabSetup() {
      // Base64-encoded public key of the app's Google Play licensing key.
      String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

      mIABHelper = new IabHelper(getActivity(), base64EncodedPublicKey);

      // Fail out here if the helper has no context.
      if (mIABHelper.mContext == null) {
        // A helper without a context cannot bind to the billing service, so it is dropped;
        // purchase() then shows an error.
        mIABHelper = null;
        LogThread.log("mIABHelper has no app context; not good.");
      }
      if (BombSquad.this.getApplicationContext() == null) {
        LogThread.log("got null context when creating mIABHelper; not good.");
      }

      if (mIABHelper != null) {
        Log.d("BS", "Starting IAB setup.");
        mIABHelper.startSetup(new
            IabHelper.OnIabSetupFinishedListener() {
          public void onIabSetupFinished(IabResult result) {
            Log.d("BS", "Setup finished.");

            if (!result.isSuccess()) {
              complain("Problem setting up in-app billing: " + result);
              return;
            }

            mIABSetupComplete = true;
          }
        });
      }
    }

    public boolean handleNewIntent(Intent intent) {
      try {
        if (AppInviteReferral.hasReferral(intent)) {
          handleReferralDeepLink(intent);
          return true;
        }
      } catch (Exception e) {
        LogThread.log("exc in handleNewIntent", e);
      }

      // Handle new bombsquad:// urls
      if (intent != null && intent.getAction() != null
          && intent.getScheme() != null
          && intent.getAction().equals("android.intent.action.VIEW")
          && intent.getScheme().equals("bombsquad")) {
        SDLActivity.miscCommand2("DEEP_LINK", (intent.getData().toString()));
        return true;
      }
      return false;
    }

    /**
     * Sends the deep link to the game right away, but only records the invitation ID; _process1
     * reports it once the API client connects. Conversion is always recorded, while the install
     * update is recorded only when the app was opened from the Play Store.
     */
    private void handleReferralDeepLink(Intent intent) {
      // For app invites we need to notify google when this gets installed
      // or opened so it knows the invite was accepted.
      try {
        String deepLink = AppInviteReferral.getDeepLink(intent);
        String invitationId = AppInviteReferral.getInvitationId(intent);
        SDLActivity.miscCommand2("DEEP_LINK", deepLink);
        if (AppInviteReferral.isOpenedFromPlayStore(intent)) {
          mAppInviteNeedsUpdateOnInstall = invitationId;
        }
        mAppInviteNeedsConvert = invitationId;
      } catch (Exception e) {
        LogThread.log("exc in handleReferralDeepLink", e);
      }
    }

    /**
     * Billing and purchase problems are only written to the log; no error is shown to the user
     * here.
     */
    public void complain(String message) {
      LogThread.log(message);
    }

    /**
     * Disposing the helper and nulling it makes any billing listener that fires later return early
     * at its null check.
     */
    @Override
    public void onDestroy () {
      super.onDestroy();
      Chartboost.onDestroy(getActivity());
      if (mIABHelper != null) {
        mIABHelper.dispose();
        mIABHelper = null;
        mIABSetupComplete = false;
      }
    }

    /**
     * If Play services are missing or outdated, the system error dialog is shown with
     * RC_UPDATE_GPGS. Vungle and AdColony are resumed only if enabled, since their SDKs are not
     * initialized before that.
     */
    @Override
    public void onResume() {
      super.onResume();
      int result = GooglePlayServicesUtil.
              isGooglePlayServicesAvailable(getActivity());

      if (result != ConnectionResult.SUCCESS) {
        GooglePlayServicesUtil.getErrorDialog(result, getActivity(),
                RC_UPDATE_GPGS).show();
      }
      if (mVungleEnabled) {
        vunglePub.onResume();
      }
      Chartboost.onResume(getActivity());
      if (mAdColonyEnabled) {
        AdColony.resume(getActivity());
      }
    }

    @Override
    public void onPause() {
      super.onPause();
      Chartboost.onPause(getActivity());
      if (mVungleEnabled) {
        vunglePub.onPause();
      }
      if (mAdColonyEnabled) {
        AdColony.pause();
      }
    }

    /**
     * The local deep-link receiver lives from onStartRaw to onStopRaw; a new receiver is created
     * on each start, so the pair must stay balanced.
     */
    @Override
    public void onStartRaw() {
      registerDeepLinkReceiver();
    }

    @Override
    public void onStart() {
      super.onStart();
      if (mGameHelper != null) {
        mGameHelper.onStart(getActivity());
      }
      Chartboost.onStart(getActivity());
    }

    @Override
    public void onStopRaw() {
      unregisterDeepLinkReceiver();
    }

    /**
     * Leaving the room is begun before GameHelper stops, since leave needs the API client. Both
     * flags are then cleared so a later join is not blocked waiting for callbacks from the session
     * just left.
     */
    @Override
    public void onStop() {
      // if we're in a room, leave it
      if (mRoomId != null)
        leaveRoom();

      mLeavingRoom = false;
      mJoiningRoom = false;

      Chartboost.onStop(getActivity());

      if (mGameHelper != null) {
        mGameHelper.onStop();
      }
      super.onStop();
    }

    /**
     * Chartboost gets the back key first so an open interstitial closes instead of the game
     * handling it.
     */
    @Override
    public boolean onBackPressed() {
      // If a Chartboost view exists, close it and return
      if (Chartboost.onBackPressed())
        return true;
      else
        return super.onBackPressed();
    }

    /**
     * Listens for the app's local deep-link broadcast and handles only intents that carry an
     * app-invite referral.
     */
    private void registerDeepLinkReceiver() {
      mDeepLinkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context,
            Intent intent) {
          try {
            Log.v("BS", "Local BroadcastReceiver got intent: " + intent.toString());
            if (AppInviteReferral.hasReferral(intent)) {
              handleReferralDeepLink(intent);
            }
          } catch (Exception e) {
            LogThread.log("exc in onReceive", e);
          }
        }
      };
      // LocalBroadcastManager delivers only broadcasts sent inside this app process.
      IntentFilter f = new IntentFilter("net.brararel.bombsquad.DEEP_LINK_ACTION");
      LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDeepLinkReceiver, f);
    }

    private void unregisterDeepLinkReceiver() {
      if (mDeepLinkReceiver != null) {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDeepLinkReceiver);
      }
    }

    /**
     * Billing tick in three stages: start setup once the Play Store billing service resolves,
     * refresh inventory on a schedule, then consume at most one acked purchase. A watchdog counter
     * follows. Every stage skips while another billing call is in flight.
     */
    protected void _updatePurchaseStuff() {
      // do initial IAB setup, but not until we know the
      // BILLING_SERVICE is installed.
      if (!mAttemptedIABSetup) {
        Intent serviceIntent = new Intent(
            "com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // Each tick where the lookup fails raises mIABSetupAttemptNum, so the log later shows how
        // many ticks setup waited.
        if (getActivity().getPackageManager().queryIntentServices(serviceIntent, 0) != null){
          if (mIABSetupAttemptNum != 0) {
            LogThread.log("IAB Setup delayed for " +
                mIABSetupAttemptNum + " seconds...");
          }
          _iabSetup();
          mAttemptedIABSetup = true;
        } else {
          mIABSetupAttemptNum++;
        }
      }

      if (mIABSetupComplete) {
        long curTime = SystemClock.uptimeMillis();

        // Check for inventory refreshes.
        // The first time we query, perform it immediately;
        // then wait a bit..
        if (!mIABAsyncInProgress
            && (mLastPurchaseUpdateTime == 0
            || (mInventory == null && (curTime - mLastPurchaseUpdateTime) > 60000)
            || (curTime - mLastPurchaseUpdateTime) > 600000)) {
          // Schedule: the first query runs at once (timestamp 0); while inventory is still null,
          // it retries when more than 60 seconds have passed; after that it refreshes when more
          // than 10 minutes have passed. Example: last query at 100,000 with inventory present
          // means the next runs after 700,000.
          mLastPurchaseUpdateTime = curTime;
          List<String> skuList = new ArrayList<String>();
          skuList.add(SKU_TICKETS1);
          skuList.add(SKU_TICKETS2);
          skuList.add(SKU_TICKETS3);
          skuList.add(SKU_TICKETS4);
          skuList.add(SKU_TICKETS5);
          skuList.add(SKU_PRO);
          skuList.add(SKU_PRO_SALE);
          skuList.add(SKU_BUNDLE_BONES);
          skuList.add(SKU_BUNDLE_BERNARD);
          skuList.add(SKU_BUNDLE_FROSTY);
          skuList.add(SKU_BUNDLE_SANTA);
          Log.d("BS", "Querying inventory...");
          // Set before the call because the listener clears it when the query ends; the listener
          // also reports prices and purchases.
          mIABAsyncInProgress = true;
          try {
            mIABHelper.queryInventoryAsync(true,
                skuList, mGotInventoryListener);
          } catch (Exception e) {
            LogThread.log("exc querying inventory",e);
          }
        }
      }

      // An ack waits until inventory is loaded and nothing else is in flight, since consumeAsync
      // must not overlap another billing call.
      if (mInventory != null && !mPurchaseAcks.isEmpty()
          && !mIABAsyncInProgress) {
        // A SKU the inventory does not hold is logged and dropped; the queue head is removed in
        // every case, so one bad entry cannot block the rest.
        Purchase p = mInventory.getPurchase(mPurchaseAcks.get(0));
        if (p == null) {
          complain("Unable to find purchase in inventory for "
              + mPurchaseAcks.get(0));
        } else {
          // Only consumable items get consumed.
          if (!p.getSku().equals(SKU_PRO)
              && !p.getSku().equals(SKU_PRO_SALE)
              && !p.getSku().equals(SKU_BUNDLE_BONES)
              && !p.getSku().equals(SKU_BUNDLE_BERNARD)
              && !p.getSku().equals(SKU_BUNDLE_FROSTY)
              && !p.getSku().equals(SKU_BUNDLE_SANTA)) {
            // Only ticket packs are consumed, so they can be bought again; pro and bundle
            // purchases stay owned and keep being reported on each inventory refresh.
            mIABAsyncInProgress = true;
            try {
              mIABHelper.consumeAsync(p,
                  mConsumeFinishedListener);
            } catch (Exception e) {
              LogThread.log("EXC on consumeAsync",e);
            }
          }
        }
        mPurchaseAcks.remove(0);
      }

      // sanity checks
      if (mIABAsyncInProgress) {
        // Counts consecutive ticks with a billing call in flight; any tick without one resets it.
        mIABAsyncInProgressConsecutiveCount++;
      } else {
        mIABAsyncInProgressConsecutiveCount = 0;
      }
      if (mIABAsyncInProgressConsecutiveCount > 60) {
        complain("mIABAsyncInProgressConsecutiveCount > 60; might be bad.");
      }
    }

    /**
     * Starts a store purchase for a known SKU. It refuses if the helper is missing, another
     * billing call is running, or the helper's service or context is not ready, and most of these
     * refusals show the game an error message. The developer payload ties the purchase to the
     * signed-in player.
     */
    public void purchase(String purchStr) {
      if (mIABHelper == null) {
        SDLActivity.miscCommand("ERROR_MESSAGE");
        LogThread.log("purchase called without mIABHelper");
        return;
      }
      if (mIABAsyncInProgress) {
        SDLActivity.miscCommand("IN_PROGRESS_MESSAGE");
        return;
      }
      if (mMyID == null) {
        complain("purchase called with mMyID null");
        return;
      }
      // Payload is "<uptime>-<player ID>", for example "123456-g987"; verifyDeveloperPayload later
      // splits it on '-'.
      String payload = SystemClock.uptimeMillis() + "-" + mMyID;

      if (mIABHelper.mService == null) {
        SDLActivity.miscCommand("ERROR_MESSAGE");
        LogThread.log("purchase called with mIABHelper.mService null");
        return;
      }
      if (mIABHelper.mContext == null) {
        SDLActivity.miscCommand("ERROR_MESSAGE");
        LogThread.log("purchase called with mIABHelper.mContext null");
        return;
      }
      if (mIABHelper.mContext.getPackageName() == null) {
        SDLActivity.miscCommand("ERROR_MESSAGE");
        LogThread.log("purchase called with mIABHelper.mContext.getPackageName() null");
        return;
      }

      // Only SKUs in the known set are sent to the store; anything else is logged and ignored
      // without messaging the game.
      if (purchStr.equals(SKU_TICKETS1) || purchStr.equals(SKU_TICKETS2)
          || purchStr.equals(SKU_TICKETS3) || purchStr.equals(SKU_TICKETS4)
          || purchStr.equals(SKU_TICKETS5) || purchStr.equals(SKU_PRO)
          || purchStr.equals(SKU_PRO_SALE) || purchStr.equals(SKU_BUNDLE_BONES)
          || purchStr.equals(SKU_BUNDLE_BERNARD) || purchStr.equals(SKU_BUNDLE_FROSTY)
          || purchStr.equals(SKU_BUNDLE_SANTA)) {

        mIsUserInitiatedPurchase = true;
        try {
          // The busy flag is set before launching; mPurchaseFinishedListener clears it when the
          // flow ends.
          mIABAsyncInProgress = true;
          mIABHelper.launchPurchaseFlow(getActivity(),
              purchStr, RC_REQUEST, mPurchaseFinishedListener, payload);
        } catch (Exception e) {
          LogThread.log("EXC on launchPurchaseFlow", e);
        }
      } else {
        complain("Invalid purchase str: '" + purchStr + "'; ignoring.");
      }
    }
    /**
     * Queues the SKU only; consumption happens later in _updatePurchaseStuff.
     */
    public void purchaseAck(String purchase, String orderID) {
      // This just queues it up to action in _updatePurchaseStuff().
      mPurchaseAcks.add(purchase);
    }

    /** Checks the developer payload of a purchase; currently accepts all purchases. */
    boolean verifyDeveloperPayload(Purchase p) {
      // Splits the payload built in purchase(). "123456-g987" gives two parts, uptime and player
      // ID. An ID containing '-' gives more parts and is logged as odd.
      List<String> parts = Arrays.asList(p.getDeveloperPayload().split("-"));
      if (parts.size() != 2) {
        complain("got odd purchase payload: " + p.getDeveloperPayload());
      } else {
        String payloadID = parts.get(1);
        boolean idValid = (mMyID != null && payloadID.equals(mMyID));
      }
      return true;
    }
    /**
     * Tears down the current room. The host reports CLIENT_DISCONNECTED for every known client,
     * while a client reports HOST_DISCONNECTED if it had a host. Then it calls leave, clears the
     * room ID and both client maps, and sets mLeavingRoom until onLeftRoom arrives. With no room,
     * it only logs.
     */
    void leaveRoom() {
      Log.v("BS", "Leaving room.");
      if (mLeavingRoom) {
        LogThread.log("leaveRoom() called when already leaving room; shouldn't happen");
      }
      if (mJoiningRoom) {
        LogThread.log("leaveRoom() called while still joining a room; shouldn't happen");
      }
      if (mRoomId != null) {
        // if we're host, pass along CLIENT_DISCONNECTED messages
        // for everyone
        if (mIsHost) {
          for (Client peer : mClientsByParticipant.values()) {
            if (peer != null) {
              SDLActivity.miscCommand2("CLIENT_DISCONNECTED",
                  Integer.toString(peer.mClientID));
            }
          }
        } else if (mHostParticipantId != null) {
          // invalidate this as soon as we leave
          mHostParticipantId = null;
          // The host ID is cleared before the game hears of the disconnect, so sendDataToHost
          // stops sending at once.
          SDLActivity.miscCommand("HOST_DISCONNECTED");
        }
        // Leaving is asynchronous; the matching onLeftRoom clears mLeavingRoom.
        Games.RealTimeMultiplayer.leave(mGameHelper.getApiClient(), this, mRoomId);
        mRoomId = null;
        mLeavingRoom = true;
        mClientsByParticipant.clear();
        mClientsByID.clear();
      }
    }

    /**
     * Order of handling: the billing helper first, and its claim ends processing; then GameHelper;
     * then a sign-out if Play Games asks for reconnection; then this class's own request codes;
     * anything else goes to the base class.
     */
    public boolean handleActivityResult(int requestCode, int responseCode, Intent intent) {

      // IAB always gets the first crack at results.
      if (mIABHelper != null) {
        try {
          if (mIABHelper.handleActivityResult(requestCode, responseCode, intent)) return true;
        } catch (Exception e) { LogThread.log("EXC on IABHelper.handleActivityResult",e); }
      }
      if (mGameHelper != null) {
        try {
          mGameHelper.onActivityResult(requestCode, responseCode, intent);
        } catch (Exception e) {
          LogThread.log("EXC on mGameHelper.onActivityResult",e); }
      } else {
        // shouldn't be possible..
        LogThread.log("got onActivityResult with no mGameHelper; "
            + requestCode + " " + responseCode);
      }
      // If Play Games says we need to reconnect, sign out.
      if (responseCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
        // A reconnect-required result drops the connection and runs signOut, which also turns off
        // auto sign-in and clears the purchase state.
        try {
          mGameHelper.disconnect();
          signOut();
        } catch (Exception e) {
          LogThread.log("EXC on disconnect after RESULT_RECONNECT_REQUIRED", e);
        }
      }

      switch (requestCode) {
        case RC_SELECT_PLAYERS:
          // we got the result from the "select players" UI -- ready to create the room
          handleSelectPlayersResult(responseCode, intent);
          return true;
        case RC_INVITATION_INBOX:
          // we got the result from the "select invitation" UI (invitation inbox).
          // We're ready to accept the selected invitation:
          handleInvitationInboxResult(responseCode, intent);
          return true;
        case RC_APP_INVITE:
          if (responseCode == Activity.RESULT_OK) {
            // Reports how many app invitations were sent, counted from the IDs in the result.
            SDLActivity.miscCommand2("APP_INVITES_SENT_MESSAGE",
                Integer.toString(AppInviteInvitation.getInvitationIds(responseCode,
                    intent).length));
          }
          return true;
      }
      return super.handleActivityResult(requestCode, responseCode, intent);
    }

    // Called with the result of the select-players UI; creates the room.
    private void handleSelectPlayersResult(int response, Intent data) {
      // Ends the select-players UI. On OK, it creates a room with the chosen players as invitees,
      // with this object as message and status listener. The room ID arrives later through
      // onRoomCreated and _setRoom; mIsHost was already set by invitePlayers.
      if (response != Activity.RESULT_OK) {
        return;
      }

      if (mJoiningRoom) {
        LogThread.log("mJoiningRoom is set in handleSelectPlayersResult; shouldn't happen");
      }
      if (mRoomId != null) {
        LogThread.log("mRoomId is not null in handleSelectPlayersResult; shouldn't happen");
      }

      // It's possible we're still just leaving the room,
      // not a good time to join a new one..
      if (mLeavingRoom) {
        // A leave still in progress blocks a new room, and the user is told to try again.
        SDLActivity.screenMessage("Error: previous session is still ending; please try again in a moment...");
        LogThread.log("got previous-session-still-dying during handleSelectPlayersResult");
        return;
      }
      // Set before the create call; onRoomCreated clears it through _setRoom or its failure
      // branch.
      mJoiningRoom = true;

      // get the invitee list
      final ArrayList<String> invitees =
              data.getStringArrayListExtra(Games.EXTRA_PLAYER_IDS);
      Log.v("BS", "Invitee count: " + invitees.size());

      try {
        // create the room
        Log.d("BS", "Creating room...");
        RoomConfig.Builder rtmConfigBuilder = RoomConfig.builder(this);
        rtmConfigBuilder.addPlayersToInvite(invitees);
        rtmConfigBuilder.setMessageReceivedListener(this);
        rtmConfigBuilder.setRoomStatusUpdateListener(this);
        Games.RealTimeMultiplayer.create(mGameHelper.getApiClient(), rtmConfigBuilder.build());
        Log.d("BS", "Room created, waiting for it to be ready...");
        // The game is told the invitation count as soon as the create request is sent, before any
        // invitee responds.
        SDLActivity.miscCommand2("INVITATIONS_SENT_MESSAGE", Integer.toString(invitees.size()));
      } catch (Exception e) {
        LogThread.log("Error on handleSelectPlayersResult", e);
        SDLActivity.miscCommand("ERROR_MESSAGE");
        return;
      }
    }

    // Called when we get the result from the invitation inbox UI.
    private void handleInvitationInboxResult(int response, Intent data) {
      // Ends the invitation inbox UI; a chosen invitation is joined the same way as one accepted
      // from an in-game prompt.
      if (response != Activity.RESULT_OK) {
        // canceled
        Log.v("BS", "INVITATION CANCELED");
      } else {
        Log.d("BS", "Invitation inbox UI succeeded.");
        Invitation inv = data.getExtras().getParcelable(Multiplayer.EXTRA_INVITATION);
        if (inv != null) {
          // accept invitation
          acceptInviteToRoom(inv.getInvitationId());
        } else {
          LogThread.log("got null invite?...");
        }
      }
    }

    // Accept the given invitation.
    void acceptInviteToRoom(String invId) {
      // Can't accept into a new room while we're still in our previous one.
      if (mRoomId != null || mLeavingRoom || mJoiningRoom) {
        // While in, joining or leaving a room, a new invitation is declined on the server and the
        // user is told they are already in a party.
        SDLActivity.miscCommand("REJECTING_INVITE_ALREADY_IN_PARTY_MESSAGE");
        // Decline the invite.
        try {
          Games.RealTimeMultiplayer.dismissInvitation(mGameHelper.getApiClient(), invId);
        } catch (Exception e) {
          LogThread.log("exc dismissing in acceptInviteToRoom",e);
        }
        return;
      }
      // Resets the client role and handshake state for the new room; the host becomes known only
      // from the first message received.
      mIsHost = false;
      mGotHandshake = false;
      mSentClientResponse = false;
      mJoiningRoom = true;
      if (mHostParticipantId != null) {
        LogThread.log("have non-null mHostParticipantId on acceptInviteToRoom(); shouldn't happen");
        mHostParticipantId = null;
      }
      SDLActivity.miscCommand("CONNECTING_TO_PARTY_MESSAGE");

      try {
        RoomConfig.Builder roomConfigBuilder = RoomConfig.builder(this);
        roomConfigBuilder.setInvitationIdToAccept(invId)
                .setMessageReceivedListener(this)
                .setRoomStatusUpdateListener(this);
        // Join is asynchronous; onJoinedRoom or onConnectedToRoom records the room, or reports
        // failure if the room is null.
        Games.RealTimeMultiplayer.join(mGameHelper.getApiClient(), roomConfigBuilder.build());
      } catch (Exception e) {
        LogThread.log("exc connecting in acceptInviteToRoom",e);
      }
    }

    // Start a screen for inviting players
    @Override
    public void invitePlayers() {
      // Requires sign-in and no join in progress; an existing room is left first, since only one
      // room is kept at a time.
      if (mGameHelper == null || !mGameHelper.isSignedIn()) {
        SDLActivity.miscCommand("GOOGLE_PLAY_NOT_LOGGED_IN_ERROR");
        return;
      }
      if (mJoiningRoom) {
        SDLActivity.screenMessage("Previous session is still launching; please try again in a moment...",1,0,0);
        return;
      }
      if (mRoomId != null) {
        leaveRoom();
      }
      // show list of invitable players
      mIsHost = true;
      // The picker allows 1 to 8 opponents, and the final false turns off auto-matching, so only
      // chosen players are invited.
      int minOpponents = 1;
      int maxOpponents = 8;
      Intent intent = Games.RealTimeMultiplayer.getSelectOpponentsIntent(
        mGameHelper.getApiClient(), minOpponents, maxOpponents,false);
      BombSquad.this.startActivityForResult(intent, RC_SELECT_PLAYERS);

    }

    /**
     * Stores the mode only; the selection order in showAd does not read it.
     */
    public void setAdRotateMode(int mode) {
      mAdRotateMode = mode;
    }
    @Override
    public void showAppInviteUI(String title, String message,
        String code) {
      // Some sanity checking..
      String messageTruncated = message;
      if (message.length() >= 100) {
        messageTruncated = message.substring(0,100);
      }
      String titleTruncated = title;

      if (title.length() >= 100) {
        titleTruncated = title.substring(0,100);
      }
      try {
        Intent intent = new AppInviteInvitation
            .IntentBuilder(titleTruncated)
            .setMessage(messageTruncated)
            .setGoogleAnalyticsTrackingId("YOUR_GA_TRACKING_ID")
            .setDeepLink(Uri.parse("bombsquad://code/" + code))
            .build();
        BombSquad.this.startActivityForResult(intent, RC_APP_INVITE);
      } catch(Exception e) {
        LogThread.log("exc in showAppInviteUI", e);
        SDLActivity.miscCommand("ERROR_MESSAGE");
      }
    }

    /**
     * Reports whether showAd could serve something now. For "between_game", it first checks
     * networks that serve only between-round ads. Rewarded AdColony, Chartboost default and Vungle
     * count for any purpose. InMobi incentivized counts only for other purposes.
     */
    private boolean haveAd(String purpose) {
      if (purpose.equals("between_game")) {
        // first look through plans for 'between rounds' ads
        try {
          if (mAdColonyEnabled && AdColony.statusForZone(
              AD_COLONY_ZONE_REGULAR).equals("active")) {
            return true;
          }
        } catch (Exception e) { LogThread.log("AdColony exc on statusForZone",e); }
        if (mAdMobFillEnabled && mAdMobFillInterstitial.isLoaded()) return true;
        if (mAdMobCPMEnabled && mAdMobCPMInterstitial.isLoaded()) return true;
        if (mInMobiRegularEnabled
            && mInMobiInterstitialRegular.getState() == IMInterstitial.State.READY) return true;
        if (mInMobiFillEnabled
            && mInMobiInterstitialFill.getState() == IMInterstitial.State.READY) return true;
        if (mChartboostBetweenRoundsEnabled
            && Chartboost.hasInterstitial("between_game")) return true;
      }
      // Incentivized ads are acceptable for any purpose.
      try {
        // AdColony reports zone status as a string; "active" means an ad is ready to play.
        if (mAdColonyEnabled && AdColony.statusForZone(AD_COLONY_ZONE_INCENTIVIZED).equals("active")) {
          return true;
        }
      } catch (Exception e) { LogThread.log("AdColony exc 2 on statusForZone",e); }

      // as a last-ditch effort, check for default interstitials and
      // incentivized vids.
      if (mChartboostDefaultEnabled && Chartboost.hasInterstitial("default")) return true;
      if (mVungleEnabled && vunglePub.isAdPlayable()) return true;
      if (!purpose.equals("between_game")) {
        if (mInMobiIncentivizedEnabled && mInMobiInterstitialIncentivized.getState() == IMInterstitial.State.READY) {
          return true;
        }
      }
      return false;
    }

    /**
     * True if any enabled network has an ad in flight; the AdColony zones report "loading".
     * _process1 uses this to choose the longer escalation delay.
     */
    private boolean isAdLoading() {
      try {
        if (mAdColonyEnabled && AdColony.statusForZone(AD_COLONY_ZONE_REGULAR).equals("loading")) return true;
      } catch (Exception e) { LogThread.log("Exc on AdColony.statusForZone 3",e); }
      if (mAdMobCPMEnabled && mAdMobCPMLoadingAd) return true;
      if (mAdMobFillEnabled && mAdMobFillLoadingAd) return true;
      if (mInMobiRegularEnabled && mInMobiInterstitialRegular.getState() == IMInterstitial.State.LOADING) return true;
      if (mInMobiFillEnabled && mInMobiInterstitialFill.getState() == IMInterstitial.State.LOADING) return true;
      if (mInMobiIncentivizedEnabled && mInMobiInterstitialIncentivized.getState() == IMInterstitial.State.LOADING) return true;
      if (mChartboostDefaultEnabled && mChartboostDefaultAdIsLoading) return true;
      if (mChartboostBetweenRoundsEnabled && mChartboostBetweenRoundsAdIsLoading) return true;
      try {
        if (mAdColonyEnabled && AdColony.statusForZone(AD_COLONY_ZONE_INCENTIVIZED).equals("loading")) return true;
      } catch (Exception e) { LogThread.log("Exc on AdColony.statusForZone 4",e); }
      return false;
    }

    /**
     * Tries networks in a fixed priority order and shows the first ready ad. Each branch records
     * the analytics screen and last network, starts playback and returns; the network's callback
     * later reports completion through showAdComplete. If nothing is ready, or an exception
     * occurs, the game gets showAdComplete(false) right away.
     */
    @Override
    public void showAd(String purpose) {
      Log.v("BS", "SHOWING AD FOR PURPOSE '"+purpose+"'");
      try {
        // Records the purpose for the base class before anything can fail.
        mCurrentAdPurpose = purpose;

        // Two independent draws per call. Example with imf 0.5: about half of between_game
        // requests try AdMob CPM and then InMobi regular ahead of Chartboost default; the rest try
        // them right after it. The rewarded draw does the same for InMobi incentivized at the top
        // versus near the end.
        boolean showInMobiFirst = Math.random() < mInMobiFirstAmount;
        boolean showInMobiRewardedFirst = Math.random() < mInMobiRewardedFirstAmount;

        // The mediation adapter name goes into the analytics screen so reports show which network
        // AdMob served; a null name is recorded as "null".
        if (purpose.equals("between_game")
            && mAdMobCPMEnabled && showInMobiFirst
            && mAdMobCPMInterstitial.isLoaded()) {
          String mediationAdapterClassName =
              mAdMobCPMInterstitial.getMediationAdapterClassName();
          if (mediationAdapterClassName == null)
            mediationAdapterClassName = "null";
          setAnalyticsScreen("Ad: cpm " + mediationAdapterClassName);
          setLastAdNetwork("admob_cpm");
          Log.v("BS", "Showing cpm " + mediationAdapterClassName);
          mAdMobCPMInterstitial.show();
          // force an update to get a new ad soon.
          mLastAdMobCPMUpdateTime = -1;
          return;
        }

        if (purpose.equals("between_game")
            && mInMobiRegularEnabled && showInMobiFirst
            && mInMobiInterstitialRegular.getState ()
            == IMInterstitial.State.READY) {
          setAnalyticsScreen("Ad: InMobi regular");
          setLastAdNetwork("inmobi_regular");
          mInMobiInterstitialRegular.show();
          // force an update to get a new ad soon.
          mLastInMobiRegularUpdateTime = -1;
          return;
        }

        if (!purpose.equals("between_game")
            && mInMobiIncentivizedEnabled
            && showInMobiRewardedFirst
            && mInMobiInterstitialIncentivized.getState ()
            == IMInterstitial.State.READY) {
          setAnalyticsScreen("Ad: InMobi incentivized");
          setLastAdNetwork("inmobi_incentivized");
          mInMobiInterstitialIncentivized.show();
          // force an update to get a new ad soon.
          mLastInMobiIncentivizedUpdateTime = -1;
          return;
        }

        // If Chartboost default is loaded, show it.
        // (note that we show this for either between or intra round)
        if (mChartboostDefaultEnabled
            && Chartboost.hasInterstitial("default")) {
          // The default Chartboost location serves every purpose; its delegate's dismiss callback
          // reports completion.
          setAnalyticsScreen("Ad: Chartboost Default");
          setLastAdNetwork("chartboost_default");
          Chartboost.showInterstitial("default");
          // Kick off an update immediately get a new ad loading.
          mLastChartboostUpdateTime = -1;
          // didDismissInterstitial() should be called when done.
          return;
        }

        if (purpose.equals("between_game")
            && mAdMobCPMEnabled && !showInMobiFirst
            && mAdMobCPMInterstitial.isLoaded()) {
          String mediationAdapterClassName =
              mAdMobCPMInterstitial.getMediationAdapterClassName();
          if (mediationAdapterClassName == null)
            mediationAdapterClassName = "null";
          setAnalyticsScreen("Ad: cpm " + mediationAdapterClassName);
          setLastAdNetwork("admob_cpm");
          Log.v("BS", "Showing cpm " + mediationAdapterClassName);
          mAdMobCPMInterstitial.show();
          // force an update to get a new ad soon.
          mLastAdMobCPMUpdateTime = -1;
          return;
        }

        if (purpose.equals("between_game")
            && mInMobiRegularEnabled && !showInMobiFirst
            && mInMobiInterstitialRegular.getState ()
            == IMInterstitial.State.READY) {
          setAnalyticsScreen("Ad: InMobi regular");
          setLastAdNetwork("inmobi_regular");
          mInMobiInterstitialRegular.show();
          // force an update to get a new ad soon.
          mLastInMobiRegularUpdateTime = -1;
          return;
        }

        // Vungle and AdColony alternate through mAdRotateVungleBeforeAdColony. Example: when true,
        // Vungle is tried here and the flag becomes false, so the next request tries AdColony
        // first and Vungle only in the later branch.
        if (mAdRotateVungleBeforeAdColony && mVungleEnabled && vunglePub.isAdPlayable()) {
          AdConfig overrideConfig = new AdConfig();

          // The per-play config marks the ad incentivized for every purpose except between_game,
          // so rewarded requests get rewarded video.
          if (purpose.equals("between_game")) {
            overrideConfig.setIncentivized(false);
          } else {
            overrideConfig.setIncentivized(true);
          }

          setAnalyticsScreen("Ad: Vungle");
          setLastAdNetwork("vungle");
          vunglePub.playAd(overrideConfig); //To override global config
          mAdRotateVungleBeforeAdColony = !mAdRotateVungleBeforeAdColony;
          // onVideoView() should be called when done.
          return;
        }

        // The regular zone is used only between games; the rewarded zone below serves any purpose.
        // Both report through onAdColonyAdAttemptFinished.
        if (purpose.equals("between_game") && mAdColonyEnabled) {
          AdColonyVideoAd ad = new AdColonyVideoAd(AD_COLONY_ZONE_REGULAR)
              .withListener(this);
          if (ad.isReady()) {
            setAnalyticsScreen("Ad: AdColony regular");
            setLastAdNetwork("adcolony_regular");
            ad.show();
            mAdRotateVungleBeforeAdColony = !mAdRotateVungleBeforeAdColony;
            return;
          }
        }

        if (mAdColonyEnabled) {
          AdColonyV4VCAd ad = new AdColonyV4VCAd(AD_COLONY_ZONE_INCENTIVIZED)
              .withListener(this);
          if (ad.isReady()) {
            setAnalyticsScreen("Ad: AdColony incentivized");
            setLastAdNetwork("adcolony_incentivized");
            ad.show();
            mAdRotateVungleBeforeAdColony = !mAdRotateVungleBeforeAdColony;
            return;
          }
        }

        if (!mAdRotateVungleBeforeAdColony && mVungleEnabled && vunglePub.isAdPlayable()) {
          AdConfig overrideConfig = new AdConfig();

          if (purpose.equals("between_game")) {
            overrideConfig.setIncentivized(false);
          } else {
            overrideConfig.setIncentivized(true);
          }

          setAnalyticsScreen("Ad: Vungle");
          setLastAdNetwork("vungle");
          vunglePub.playAd(overrideConfig); //To override global config
          mAdRotateVungleBeforeAdColony = !mAdRotateVungleBeforeAdColony;
          // onVideoView() should be called when done.
          return;
        }

        // The remaining between-game fallbacks come after the Vungle and AdColony rotation:
        // Chartboost between-rounds, then AdMob fill, then InMobi fill.
        if (purpose.equals("between_game")
            && mChartboostBetweenRoundsEnabled
            && Chartboost.hasInterstitial("between_game")) {
          setAnalyticsScreen("Ad: Chartboost BetweenRounds");
          setLastAdNetwork("chartboost_betweenrounds");
          Chartboost.showInterstitial("between_game");
          // Kick off an update immediately to get a new ad loading.
          mLastChartboostUpdateTime = -1;
          // didDismissInterstitial() should be called when done.
          return;
        }

        if (purpose.equals("between_game")
            && mAdMobFillEnabled
            && mAdMobFillInterstitial.isLoaded()) {
          String mediationAdapterClassName =
              mAdMobFillInterstitial.getMediationAdapterClassName();
          if (mediationAdapterClassName == null)
            mediationAdapterClassName = "null";
          setAnalyticsScreen("Ad: fill " + mediationAdapterClassName);
          setLastAdNetwork("admob_fill");
          Log.v("BS", "Showing fill " + mediationAdapterClassName);
          mAdMobFillInterstitial.show();
          // force an update to get a new ad soon.
          mLastAdMobFillUpdateTime = -1;
          return;
        }

        if (purpose.equals("between_game")
            && mInMobiFillEnabled
            && mInMobiInterstitialFill.getState ()
            == IMInterstitial.State.READY) {
          setAnalyticsScreen("Ad: InMobi fill");
          setLastAdNetwork("inmobi_fill");
          mInMobiInterstitialFill.show();
          // force an update to get a new ad soon.
          mLastInMobiFillUpdateTime = -1;
          return;
        }

        if (!purpose.equals("between_game")
            && mInMobiIncentivizedEnabled
            && !showInMobiRewardedFirst
            && mInMobiInterstitialIncentivized.getState ()
            == IMInterstitial.State.READY) {
          setAnalyticsScreen("Ad: InMobi incentivized");
          setLastAdNetwork("inmobi_incentivized");
          mInMobiInterstitialIncentivized.show();
          // force an update to get a new ad soon.
          mLastInMobiIncentivizedUpdateTime = -1;
          return;
        }

        // Between-game ads fail silently; only a requested rewarded ad shows the unavailable
        // message.
        if (!purpose.equals("between_game")) {
          // Only show the error message for incentivized ads.
          SDLActivity.miscCommand("TEMPORARILY_UNAVAILABLE_MESSAGE");
        }
        // Analytics separates failures while an ad is still loading from failures with no fill.
        if (isAdLoading()) {
          setAnalyticsScreen("Ad: unavailable loading " + purpose);
          mAdViewFailedDueToLoading = true;
        } else {
          setAnalyticsScreen("Ad: unavailable nofill " + purpose);
          setLastAdNetwork("unavailable");
        }
      } catch (Exception e) {
        LogThread.log("EXC showing ad", e);
      }
      // Reached when nothing was shown or an exception occurred; every successful branch returns
      // before this line.
      showAdComplete(false);
    }

    /**
     * Sends a Google Analytics screen view through the shared BSApp tracker; showAd uses it to
     * record which network served each ad.
     */
    public void setAnalyticsScreen(String screenName) {
      // Google Analytics:
      BSApp.tracker.setScreenName(screenName);
      BSApp.tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Reported as SET_LAST_AD_NETWORK on every show, and as "unavailable" when no network had
     * fill.
     */
    public void setLastAdNetwork(String name) {
      // Let the game know which network served the last ad.
      SDLActivity.miscCommand2("SET_LAST_AD_NETWORK", name);
    }

    /**
     * Opens the Play Games invitation inbox when signed in; its result returns through
     * RC_INVITATION_INBOX to handleInvitationInboxResult. A missing client or intent shows a
     * generic error.
     */
    public void showInvitesUI() {
      if (mGameHelper != null && mGameHelper.isSignedIn()) {
        boolean success = false;
        final GoogleApiClient apiClient = mGameHelper.getApiClient();
        if (apiClient != null) {
          Intent inboxIntent = Games.Invitations.getInvitationInboxIntent(apiClient);
          if (inboxIntent != null) {
            BombSquad.this.startActivityForResult(inboxIntent, RC_INVITATION_INBOX);
            success = true;
          }
        }
        if (!success) {
          SDLActivity.miscCommand("ERROR_MESSAGE");
        }
      } else {
        SDLActivity.miscCommand("GOOGLE_PLAY_NOT_LOGGED_IN_ERROR");
      }
    }

    // Called when a peer declines the invitation.
    @Override
    public void onPeerDeclined(Room room, List<String> participants) {
      Log.v("BS", "onPeerDeclined()");
    }

    @Override
    public void onInvitationReceived(Invitation invite) {
      // Forwards the inviter's display name and the invitation ID; the game accepts by calling
      // partyInviteAccept with that ID.
      Log.v("BS", "onInvitationReceived()");

      // Pass the invitation along to the game.
      SDLActivity.miscCommand3("GOOGLE_PARTY_INVITE",
              invite.getInviter().getDisplayName(),
              invite.getInvitationId());
    }

    @Override
    public void partyInviteAccept(String inviteID) {
      acceptInviteToRoom(inviteID);
    }

    // Called when an invitation is withdrawn
    @Override
    public void onInvitationRemoved(String inviteID) {
      // Tells the game to drop the invitation with this ID from its list.
      Log.v("BS","onInvitationRemoved()");
      if (mRoomId != null) {
        LogThread.log("got onInvitationRemoved() and have mRoomId; not expected..");
      }

      SDLActivity.miscCommand2("GOOGLE_PARTY_INVITE_REVOKE", inviteID);
    }

    // Called when we are notified that we have successfully joined the room.
    @Override
    public void onJoinedRoom(int statusCode, Room room) {
      // A null room means the join failed and the join flag is cleared. Otherwise the room is
      // recorded only if no other callback has done so already.
      Log.v("BS","onJoinedRoom()");

      if (room == null) {
        SDLActivity.miscCommand("CONNECTION_FAILED_MESSAGE");
        mJoiningRoom = false;
      } else {
        // NOTE: If we wanted to add a waiting room, we'd show it here..
        if (mRoomId == null)
          _setRoom(room);
      }
    }

    // Called when we have left the room.
    @Override
    public void onLeftRoom(int statusCode, String roomId) {
      // Completes the leave begun by leaveRoom, allowing new rooms and invitations again.
      Log.v("BS","onLeftRoom()");
      mLeavingRoom = false;
    }

    // Disconnected.
    @Override
    public void onDisconnectedFromRoom(Room room) {
      // leaveRoom sets mLeavingRoom, which is cleared right away here so later joins are not
      // blocked waiting for onLeftRoom.
      Log.v("BS","onDisconnectedFromRoom()");
      leaveRoom();
      mLeavingRoom = false;
    }

    @Override
    public void onRoomConnected(int statusCode, Room room) {
      // Only a failed status is handled, with a log and a screen message; room state is left as it
      // is.
      Log.v("BS","onRoomConnected()");
      if (statusCode != GamesStatusCodes.STATUS_OK) {
        Log.e("BS", "*** Error: onRoomConnected, status " + statusCode);
        SDLActivity.screenMessage("Error establishing connections");
        return;
      }
    }

    /**
     * The single place mRoomId is set. onRoomCreated, onJoinedRoom and onConnectedToRoom may each
     * call it, but they skip the call once a room is recorded, so the first call wins. Setting
     * mRoomJoinTime starts the 10-second host timeout in _process1.
     */
    private void _setRoom(Room room) {
      if (mRoomId != null)
        LogThread.log("ERROR: _setRoom called but already have room; shouldn't happen");
      if (!mJoiningRoom)
        LogThread.log("mJoiningRoom not set in _setRoom()");
      mJoiningRoom = false;
      mRoomId = room.getRoomId();
      mRoomJoinTime = SystemClock.uptimeMillis();
    }

    @Override
    public void onRoomCreated(int statusCode, Room room) {
      // The host side of room setup: a null room ends the join attempt with a failure message, as
      // in onJoinedRoom.
      Log.v("BS","onRoomCreated()");

      if (room == null) {
        LogThread.log("onRoomCreated() called with null room arg; mJoiningRoom="+mJoiningRoom+"; mRoomId="+mRoomId+"");
        SDLActivity.miscCommand("CONNECTION_FAILED_MESSAGE");
        mJoiningRoom = false;
      } else {
        if (mRoomId == null)
          _setRoom(room);
      }
    }

    @Override
    public void onConnectedToRoom(Room room) {
      // May arrive before or after onRoomCreated or onJoinedRoom; the null check on mRoomId keeps
      // the first recorded room.
      Log.v("BS","onConnectedToRoom()");
      if (room == null) {
        LogThread.log("onConnectedToRoom() called with null room arg; mJoiningRoom="+mJoiningRoom+"; mRoomId="+mRoomId+"");
        SDLActivity.miscCommand("CONNECTION_FAILED_MESSAGE");
        mJoiningRoom = false;
      } else {
        if (mRoomId == null)
          _setRoom(room);
      }
    }

    @Override
    public void onP2PConnected(String participant) {
      // On the host, a newly connected participant gets a game client ID from
      // getPeerForParticipant, and the game learns of it through CLIENT_CONNECTED. Clients take no
      // action here.
      Log.v("BS","onP2PConnected()");
      Log.v("BS", "P2P CONNECTED: " + participant);
      // If we're host, inform the game that a client has connected.
      if (mIsHost) {
        SDLActivity.miscCommand2("CLIENT_CONNECTED",
                Integer.toString(getPeerForParticipant(participant).mClientID));
        byte[] msg = new byte[2];
        msg[0] = '{';
        msg[1] = 8;
      }
    }
    /**
     * On a client, losing the host participant leaves the whole room. Otherwise a known
     * participant is reported as CLIENT_DISCONNECTED and removed from both maps. Unknown
     * participants are ignored, so a repeated notice for the same peer does nothing.
     */
    private void _handleParticipantLeft(String participant) {
      // If we're not host and we've lost connection to the host, just bail.
      if (mRoomId != null && !mIsHost && participant.equals(mHostParticipantId)) {
        leaveRoom();
      } else {
        Client client = getClientByParticipantIDIfExists(participant);
        if (client != null && !mIsHost) {
          LogThread.log("have client while not host; shouldn't happen");
        }
        if (client != null) {
          // inform the game thread
          SDLActivity.miscCommand2("CLIENT_DISCONNECTED",
                  Integer.toString(client.mClientID));
          mClientsByID.remove(client.mClientID);
          mClientsByParticipant.remove(participant);
        }
        // The two maps are always changed together; a size difference means they have drifted and
        // is only logged.
        if (mClientsByID.size() != mClientsByParticipant.size()) {
          LogThread.log("peer map size mismatch");
        }
      }
    }
    @Override
    public void onP2PDisconnected(String participant) {
      Log.v("BS","onP2PDisconnected()");
      Log.v("BS", "P2P DISCONNECTED: " + participant);
      _handleParticipantLeft(participant);
    }
    @Override
    public void onPeerInvitedToRoom(Room room, List<String> participantIDs) {
      Log.v("BS","onPeerInvitedToRoom()");
    }
    @Override
    public void onPeerJoined(Room room, List<String> participantIDs) {
      Log.v("BS","onPeerJoined()");
    }
    @Override
    public void onPeerLeft(Room room, List<String> participantIDs) {
      Log.v("BS","onPeerLeft()");
      // Both leaving and peer disconnection go through _handleParticipantLeft, and a participant
      // already removed becomes a no-op there.
      for (String participant : participantIDs) {
        _handleParticipantLeft(participant);
      }
    }
    @Override
    public void onPeersDisconnected(Room room, List<String> participantIDs) {
      Log.v("BS", "onPeersDisconnected()");
      for (String participant : participantIDs) {
        _handleParticipantLeft(participant);
      }
    }
    @Override
    public void onPeersConnected(Room room, List<String> participantIDs) {
      Log.v("BS","onPeersConnected()");
    }
    @Override
    public void onRoomAutoMatching(Room room) {
      Log.v("BS","onRoomAutoMatching()");
    }
    @Override
    public void onRoomConnecting(Room room) {
      Log.v("BS","onRoomConnecting()");
    }

    @Override
    public void onRealTimeMessageReceived(RealTimeMessage rtm) {
      // if we're a client, get a hold of who the host is
      if (!mIsHost) {
        // On a client, the sender of the first message becomes the host, and HOST_CONNECTED ends
        // the timeout in _process1.
        if (mHostParticipantId == null) {
          mHostParticipantId = rtm.getSenderParticipantId();
          SDLActivity.miscCommand("HOST_CONNECTED");
        }
        // Messages from any other sender are logged but still passed on as host data.
        if (!rtm.getSenderParticipantId().equals(mHostParticipantId)) {
          // some other client is telling us something?...
          LogThread.log("heard from 2 different host-participants!");
        }
        SDLActivity.miscCommandBuffer("DATA_FROM_HOST", "", rtm.getMessageData());
      }
      byte[] msg = rtm.getMessageData();

      // If we're the host, get a hold of this client and relay the message.
      if (mIsHost) {
        // The host forwards only messages from participants that already have a Client entry,
        // created in onP2PConnected; data from a peer not yet connected is dropped.
        Client client = getClientByParticipantIDIfExists(rtm.getSenderParticipantId());
        if (client != null) {
          SDLActivity.miscCommandBuffer("DATA_FROM_CLIENT",
                  Integer.toString(client.mClientID), msg);
        }
      }
    }

    /**
     * Sends game data to one client over the unreliable channel, so packets may be lost or
     * reordered. Nothing is sent for an unknown client ID or when there is no room.
     */
    public void sendDataToClient(int clientID, byte[] data) {
      Client client = getClientByClientIDIfExists(clientID);
      if (client != null && mRoomId != null) {
        if (!mIsHost) {
          LogThread.log("sendDataToClient() called while not host");
        } else {
          try {
            Games.RealTimeMultiplayer.sendUnreliableMessage(mGameHelper.getApiClient(), data,
                    mRoomId, client.mParticipantID);
          } catch (Exception e) {
            LogThread.log("Exc on sendDataToClient", e);
          }
        }
      }

    }
    /**
     * Client-side send to the host over the unreliable channel. The call is skipped and logged
     * when acting as host or before any host message has arrived.
     */
    public void sendDataToHost(byte[] data) {
      if (mIsHost) {
        LogThread.log("sendDataToHost() called while host");
      } else if (mHostParticipantId == null) {
        LogThread.log("sendDataToHost called without mHostParticipantId");
      } else if (mRoomId != null) {
        try {
          Games.RealTimeMultiplayer.sendUnreliableMessage(mGameHelper.getApiClient(), data, mRoomId, mHostParticipantId);
        } catch (Exception e) {
          LogThread.log("Exc on sendDataToHost", e);
        }
      }
    }

    /**
     * Lets the game end a client session; it goes through leaveRoom, which also sends
     * HOST_DISCONNECTED.
     */
    public void disconnectFromHost() {
      if (mIsHost) {
        LogThread.log("disconnectFromHost called but *we* are host");
      } else if (mRoomId != null) {
        leaveRoom();
      }
    }

    /**
     * Joins every event as "name=value;", for example two events give "A=3;B=1;", then closes the
     * buffer and sends the string to the game.
     */
    class AnalyticsCountsCallback implements ResultCallback<Events.LoadEventsResult> {
      @Override
      public void onResult(final Events.LoadEventsResult result) {
        String resultStr = "";
        EventBuffer eBuffer = result.getEvents();
        for(Event event: eBuffer) {
          resultStr += event.getName() + "=" + event.getValue() + ";";
        }
        eBuffer.close();
        SDLActivity.miscCommand2("SUBMIT_ANALYTICS_COUNTS", resultStr);
      }
    }
    /**
     * Submits only when signed in; otherwise the score is dropped without telling the game.
     */
    @Override
    public void submitScore(String name, int score) {
      if (mGameHelper != null && mGameHelper.isSignedIn()) {
        Games.Leaderboards.submitScore(mGameHelper.getApiClient(), name, score);
        Log.v("BS", "SUBMITTED SCORE: " + name + " " + score);
      }
    }

    /**
     * Unlocks only when signed in; achievements earned while signed out are not queued here.
     */
    @Override
    public void submitAchievement(String name) {
      if (mGameHelper != null && mGameHelper.isSignedIn()) {
        Games.Achievements.unlock(mGameHelper.getApiClient(), name);
        Log.v("BS", "SUBMITTED ACH: " + name);
      }
    }

    /**
     * Opens one leaderboard's UI, or tells the game Play Games is not signed in.
     */
    @Override
    public void showLeaderboard(String name)
    {
      if (mGameHelper != null && mGameHelper.isSignedIn()) {
        BombSquad.this.startActivityForResult( Games.Leaderboards.getLeaderboardIntent(
              mGameHelper.getApiClient(), name), RC_LEADERBOARDS_UI);
      } else {
        SDLActivity.miscCommand("GOOGLE_PLAY_NOT_LOGGED_IN_ERROR");
      }
    }

    @Override
    public void showGameService() {
      if (mGameHelper == null || !mGameHelper.isSignedIn()) {
        SDLActivity.miscCommand("GOOGLE_PLAY_NOT_LOGGED_IN_ERROR");
      }
    }

    /**
     * Opens the list of all leaderboards, also checking for a client, since the intent needs one.
     */
    @Override
    public void showLeaderboards() {
      if (mGameHelper != null && mGameHelper.isSignedIn()
              && (mGameHelper.getApiClient() != null)) {
        BombSquad.this.startActivityForResult(Games.Leaderboards
                        .getAllLeaderboardsIntent(mGameHelper.getApiClient()),
                      RC_LEADERBOARDS_UI);
      } else {
        SDLActivity.miscCommand("GOOGLE_PLAY_NOT_LOGGED_IN_ERROR");
      }
    }

    /**
     * Opens the achievements UI when signed in, otherwise the game gets the not-signed-in error.
     */
    @Override
    public void showAchievements() {
      if (mGameHelper != null && mGameHelper.isSignedIn()) {
        BombSquad.this.startActivityForResult(Games.Achievements.getAchievementsIntent(
          mGameHelper.getApiClient()), RC_ACHIEVEMENTS_UI);
      } else {
        SDLActivity.miscCommand("GOOGLE_PLAY_NOT_LOGGED_IN_ERROR");
      }
    }

    /**
     * Always answers through FRIEND_SCORES with the caller's callbackPtr and game echoed back, so
     * the game can match the reply to its request. A first element of "1" means success and is
     * followed by scores; "0" means failure with no entries, sent when not signed in, when loading
     * fails, or on an exception.
     */
    @Override
    public void getFriendScores(final String game, final String callbackPtr) {
      if (mGameHelper != null && mGameHelper.isSignedIn()) {
        // all-time social scores, top 10
        Games.Leaderboards.loadTopScores(mGameHelper.getApiClient(), game, 2, 1, 10)
            .setResultCallback(new ResultCallback<Leaderboards.LoadScoresResult>() {
          @Override
          public void onResult(Leaderboards.LoadScoresResult result) {
            boolean error = false;
            try {
              if (result.getStatus().isSuccess()) {
                LeaderboardScoreBuffer sBuffer = result.getScores();
                Iterator<LeaderboardScore> sIterator = sBuffer.iterator();
                int i = 0;
                int count = sBuffer.getCount();
                // 3 header values followed by score, name and is-us per entry
                String[] strings = new String[count * 3 + 3];
                // Layout: three header values, then score, display name and an is-self flag for
                // each entry. Example: 2 scores give an array of 2 × 3 + 3 = 9 strings.
                strings[0] = "1";
                strings[1] = callbackPtr;
                strings[2] = game;
                String ourID = Games.Players.getCurrentPlayerId(mGameHelper.getApiClient());
                while (sIterator.hasNext()) {
                  LeaderboardScore lScore = sIterator.next();
                  String scorePlayerAlias = lScore.getScoreHolderDisplayName();
                  // Marks the signed-in player's own row by comparing player IDs.
                  boolean isUs = lScore.getScoreHolder().getPlayerId().equals(ourID);
                  strings[i * 3 + 3] = Long.toString(lScore.getRawScore());
                  strings[i * 3 + 3 + 1] = scorePlayerAlias;
                  strings[i * 3 + 3 + 2] = isUs ? "1" : "0";
                  i++;
                }
                sBuffer.close();
                SDLActivity.miscCommandArray("FRIEND_SCORES", strings);
              } else {
                error = true;
              }
            } catch (Exception e) {
              LogThread.log("EXC in ach onResult", e);
              error = true;
            }
            if (error) {
              String[] strings = {"0", callbackPtr, game};
              SDLActivity.miscCommandArray("FRIEND_SCORES", strings);
            }
          }
        });
      } else {
        String[] strings = {"0", callbackPtr, game};
        SDLActivity.miscCommandArray("FRIEND_SCORES", strings);
      }
    }

    @Override
    public void onSignInFailed() {
      Log.v("BS", "SIGN IN FAILED/CANCELLED.");

      // Unless we were just reporting a failure, remember that
      // this user doesn't want to sign in automatically in the future.
      if (!mGameHelper.hasSignInError()) {
        // Turning auto sign-in off here keeps the app from prompting on every launch after the
        // user dismissed sign-in; when the failure came from a real error, the stored choice is
        // kept.
        Context context = SDLActivity.getContext();
        SharedPreferences prefs = context.getSharedPreferences("BSPrefs",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("autoSignIn", false);
        editor.commit();
      }

      SDLActivity.miscCommandArray("SET_ACCOUNT_STATE", new String[]
              { "Google", "SIGNED_OUT", "", "" });

      // Unlike signOut, mMyID and purchase state are kept here.
      mSignedInWithGoogle = false;
      mLastTokenFetchAttemptTime = -1;
      mLastTokenFetchSuccessTime = -1;
      mMyName = "<invalid>";
    }
    /**
     * Signs out of Play Games, turns off auto sign-in, reports SIGNED_OUT and restores the default
     * identity. It also clears inventory and zeroes the purchase timestamp, so the next billing
     * tick queries afresh for whoever signs in next.
     */
    @Override
    public void signOut() {
      if (mGameHelper.isSignedIn()) {
        mGameHelper.signOut();
      }

      // Turn off auto-sign-in for the next run.
      // (otherwise we'll try to log in the instant we create the play helpers)
      Context context = SDLActivity.getContext();
      SharedPreferences prefs = context.getSharedPreferences("BSPrefs",
              Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean("autoSignIn", false);
      editor.commit();

      // Report as signed out.
      SDLActivity.miscCommandArray("SET_ACCOUNT_STATE", new String[] {
              "Google", "SIGNED_OUT", "", "" });

      mSignedInWithGoogle = false;
      mLastTokenFetchAttemptTime = -1;
      mLastTokenFetchSuccessTime = -1;
      mMyName = "<invalid>";
      mMyID = "local";

      // Clear out any purchase info we have so if we fire up again
      // it'll start clean.
      mInventory = null;
      mLastPurchaseUpdateTime = 0;
    }

    /**
     * Reports SIGNING_IN before starting, so the game can show progress; the outcome arrives
     * through onSignInSucceeded or onSignInFailed.
     */
    @Override
    public void signIn()
    {
      SDLActivity.miscCommandArray("SET_ACCOUNT_STATE", new String[] {
              "Google", "SIGNING_IN", "", "" });
      mGameHelper.beginUserInitiatedSignIn();
    }
    /**
     * Pairs the Play Games participant ID, used for sending, with the integer ID the game uses for
     * that peer.
     */
    class Client {
      String mParticipantID;
      int mClientID;

      Client(String participantID, int localID) {
        mParticipantID = participantID;
        mClientID = localID;
      }
    }
    /**
     * Looks up a participant's client, creating one on first sight with the next ID. Example: the
     * first two participants get 0 and 1; after leaving and joining another room, the next new
     * participant gets 2.
     */
    private Client getPeerForParticipant(String participantID) {

      // If we see an as-yet-unknown peer, add it.
      Client peer = mClientsByParticipant.get(participantID);
      if (peer == null) {
        int peerID = mNextPeerId;
        mNextPeerId++;
        peer = new Client(participantID, peerID);
        mClientsByParticipant.put(participantID, peer);
        mClientsByID.put(peerID, peer);
      }
      return peer;
    }

    /**
     * Lookups that never create entries, used where an unknown peer must be ignored instead of
     * registered.
     */
    private Client getClientByParticipantIDIfExists(String participantID) {
      return mClientsByParticipant.get(participantID);
    }
    private Client getClientByClientIDIfExists(int clientID) {
      return mClientsByID.get(clientID);
    }

    /**
     * Passes the activity to the base context; the listener objects are built as field
     * initializers before this body runs.
     */
    BSContextGP(Activity activity) {
      super(activity);
    }

    /**
     * Vungle start and end only log; completion reaches the game through onVideoView.
     */
    public void onAdEnd(boolean wasCallToActionClicked) {
      Log.v("BS", "VUNGLE onAdEnd("+wasCallToActionClicked+")");
    }

    public void onAdStart() {
      Log.v("BS", "VUNGLE onAdStart()");
    }

    /**
     * Vungle callbacks are moved onto the activity's UI thread before reporting. A missing ad
     * counts as a failed show.
     */
    public void onAdUnavailable(final String msg) {
      SDLActivity.getBSContext().getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Log.v("BS", "VUNGLE onAdUnavailable:'" + msg + "'");
          LogThread.log("hit onAdUnavailable; we should not hit this anymore!");
          showAdComplete(false);
        }
      });
    }

    /**
     * A full view reports success to the game; a partial view reports failure, whatever the
     * watched time.
     */
    public void onVideoView(final boolean isCompletedView,
        final int watchedMillis, final int videoDurationMillis) {
      SDLActivity.getBSContext().getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Log.v("BS", "VUNGLE onVideoView" +
              " isCompletedView=" + isCompletedView +
              " watchedMillis=" + watchedMillis +
              " videoDurationMillis=" + videoDurationMillis
          );
          showAdComplete(isCompletedView);
        }
      });
    }

    public void onAdPlayableChanged(boolean isAdPlayable) {
      Log.v("BS", "VUNGLE onAdPlayableChanged() "+isAdPlayable);
    }
    /**
     * AdColony success requires that the ad was shown and not cancelled, which covers both the
     * regular and the rewarded zone.
     */
    public void onAdColonyAdAttemptFinished(AdColonyAd ad) {
      Log.v("BS", "AdColony AttemptFinished");
      showAdComplete(ad.shown() && !ad.canceled());
    }
    public void onAdColonyAdStarted(AdColonyAd ad) {
      Log.v("BS", "AdColony AdStarted");
    }
    /**
     * Availability changes are only logged; haveAd and isAdLoading poll zone status directly.
     */
    public void onAdColonyAdAvailabilityChange(boolean available,
        String zoneId) {
      if (zoneId.equals(AD_COLONY_ZONE_REGULAR) && available) {
        Log.v("BS", "AdColony regular ad loaded");
      }
      if (zoneId.equals(AD_COLONY_ZONE_INCENTIVIZED) && available) {
        Log.v("BS", "AdColony incentivized ad loaded");
      }
    }

  }
}
