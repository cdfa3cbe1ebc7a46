/*
 * Robolectric tests of the ad logic in BombSquad.BSContextGP, driven through App. Each test
 * launches the activity, makes ads available from given networks, advances time with App.seconds
 * so the tick runs, and calls showAd. The tests check the engine calls recorded as text: mostly
 * SET_LAST_AD_NETWORK followed by AD_COMPLETE, with 1 for seen or 0 for unseen. They also check
 * the last analytics screen name, which networks are on, and the HAVE_INCENTIVIZED_AD values sent.
 * Misc values sent as JSON set load delays, switches and the odds between networks.
 */
package net.brararel.bombsquad;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.List;

import com.chartboost.sdk.Chartboost;
import com.google.android.gms.ads.InterstitialAd;
import com.inmobi.monetization.IMInterstitial;
import com.jirbo.adcolony.AdColony;
import com.vungle.publisher.VunglePub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * SET and END are prefixes of the recorded call text. A network, or a purpose followed by 0 or
     * 1, plus "]" completes them, as in END + "tickets, 0]".
     */
    static final String CPM = "YOUR_ADMOB_CPM_AD_UNIT_ID", REG = BombSquad.BSContextGP.AD_COLONY_ZONE_REGULAR,
            INC = BombSquad.BSContextGP.AD_COLONY_ZONE_INCENTIVIZED, IMI = BombSquad.BSContextGP.INMOBI_PROPERTY_INCENTIVIZED,
            SET = "miscCommand2[SET_LAST_AD_NETWORK, ", END = "miscCommand3[AD_COMPLETE, ";

    @Test
    public void showAdShowsAnAdAndTellsTheEngineWhenItEnds() throws Exception {
        App.launch();
        InterstitialAd.offerAd(CPM);
        App.seconds(4); // the first tick starts its load, which takes 3 s
        int n = App.engine().size();
        App.ctx().showAd("between_game");
        // Right after showAd only the network choice is recorded. The AD_COMPLETE call, with 1,
        // appears one entry later, once the ad closes during idle.
        assertEquals(asList(SET + "admob_cpm]"), App.since(n));
        assertEquals("Ad: cpm null", screen());
        App.idle(); // the ad closes
        assertEquals(END + "between_game, 1]", App.engine().get(n + 1));
    }

    @Test
    public void noAdEndsUnseenAndOnlyIncentivisedPurposesSayWhy() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
        App.launch();
        InterstitialAd.offerAd(CPM);
        AdColony.offerAd(INC);
        Chartboost.offerAd("default");
        VunglePub.offerAd();
        App.seconds(30); // no touchscreen: no network switches on
        assertEquals("", on());
        // With nothing switched on, between_game gets network "unavailable" and ends unseen with
        // 0, and "nofill" goes into the screen name.
        assertEquals(asList(SET + "unavailable]", END + "between_game, 0]"), show("between_game"));
        assertEquals("Ad: unavailable nofill between_game", screen());
        // tickets gets the same two calls, preceded by TEMPORARILY_UNAVAILABLE_MESSAGE.
        assertEquals(asList("miscCommand[TEMPORARILY_UNAVAILABLE_MESSAGE]", SET + "unavailable]",
                END + "tickets, 0]"), show("tickets"));
    }

    @Test
    public void availabilityIsSentAndNetworksSwitchOnWhileAdsAreMissing() throws Exception {
        App.launch();
        AdColony.offerAd(INC);
        // Checks that AdColony comes on after 5 s and that nothing more follows in the next 5 s.
        switchesOn(5, "ac");
        App.seconds(10); // an ad for all purposes: no more switching
        assertEquals("cpm ac", on());
        // These are the HAVE_INCENTIVIZED_AD values sent so far: first 0, then 1 once AdColony's
        // incentivized ad is present.
        assertEquals(asList("0", "1"), have());
        shows("tickets", "adcolony_incentivized");
        // Showing the only ad used it up, so switching resumes every 5 s in the order listed, and
        // the availability value goes back to 0.
        switchesOn(5, "cbd", "vu", "fill", "imi");
        assertEquals(asList("0", "1", "0"), have());
    }

    @Test
    public void adMobLoadsOnItsSchedule() throws Exception {
        App.launch();
        App.seconds(1); // the first load starts: nothing ready, something loading
        // A load is running but nothing is ready, so tickets ends unseen, and no
        // SET_LAST_AD_NETWORK call is recorded here.
        assertEquals(asList("miscCommand[TEMPORARILY_UNAVAILABLE_MESSAGE]", END + "tickets, 0]"), show("tickets"));
        assertEquals("Ad: unavailable loading tickets", screen());
        App.seconds(3); // it ends finding no ad
        InterstitialAd.offerAd(CPM);
        App.seconds(58);
        // At 62 s the ad offered at 4 s has still not been loaded, so none can be shown.
        assertEquals(SET + "unavailable]", show("between_game").get(0));
        App.seconds(4); // a load starts more than 61 s after the last, and ends
        shows("between_game", "admob_cpm");
        InterstitialAd.offerAd(CPM);
        App.seconds(4); // a shown ad is replaced at once
        shows("between_game", "admob_cpm");
    }

    @Test
    public void miscValuesSetTheDelayAndTheNetworks() throws Exception {
        App.launch();
        vals("{\"anlds\":2,\"anldl\":3,\"ims\":true}");
        App.seconds(2);
        assertEquals("cpm", on()); // AdMob's first load (1 s to 4 s) runs: anldl, not anlds
        App.seconds(1);
        assertEquals("cpm imr", on());
    }

    @Test
    public void inMobiFirstOddsPutAdMobAndInMobiAroundChartboost() throws Exception {
        App.launch();
        vals("{\"anlds\":1,\"anldl\":1}");
        InterstitialAd.offerAd(CPM);
        IMInterstitial.offerAd(IMI);
        App.seconds(4); // networks on, AdMob loaded
        Chartboost.offerAd("default");
        App.seconds(3); // Chartboost's cache and InMobi's load end
        // With imf and imrf at 1, between_game goes to AdMob and tickets to InMobi's incentivized
        // ad, even though Chartboost has an ad cached.
        vals("{\"imf\":1,\"imrf\":1}");
        shows("between_game", "admob_cpm");
        shows("tickets", "inmobi_incentivized");
        InterstitialAd.offerAd(CPM);
        IMInterstitial.offerAd(IMI);
        App.seconds(1);
        // At 0, Chartboost's cached ad serves between_game, although fresh AdMob and InMobi ads
        // are loaded.
        vals("{\"imf\":0,\"imrf\":0}");
        shows("between_game", "chartboost_default");
        Chartboost.offerAd("default");
        App.seconds(4); // the next tick caches it; all three have loaded
        // With all three loaded and the odds at 0, tickets takes Chartboost first, then AdMob
        // serves between_game and InMobi serves tickets.
        shows("tickets", "chartboost_default");
        shows("between_game", "admob_cpm");
        shows("tickets", "inmobi_incentivized");
        vals("{\"anlds\":1,\"anldl\":1,\"imf\":1,\"ims\":true}");
        IMInterstitial.offerAd(BombSquad.BSContextGP.INMOBI_PROPERTY_FILL);
        App.seconds(10); // InMobi switches on; only its fill unit finds an ad
        shows("between_game", "inmobi_fill");
    }

    @Test
    public void vungleAndAdColonyTakeTurns() throws Exception {
        App.launch();
        vals("{\"anlds\":1,\"anldl\":1,\"avm\":1}");
        App.seconds(3); // AdColony, Chartboost default, Vungle on
        // Three Vungle ads, one regular AdColony ad and two incentivized AdColony ads are offered.
        for (int i = 0; i < 3; i++) VunglePub.offerAd();
        AdColony.offerAd(REG);
        AdColony.offerAd(INC);
        AdColony.offerAd(INC);
        // With avm at 1 the two networks alternate for each purpose, Vungle first.
        shows("between_game", "vungle");
        shows("between_game", "adcolony_regular");
        shows("tickets", "vungle");
        shows("tickets", "adcolony_incentivized");
        vals("{\"avm\":0}");
        // With avm at 0 the remaining incentivized AdColony ad is chosen, although one Vungle ad
        // is still offered.
        shows("tickets", "adcolony_incentivized");
    }

    @Test
    public void networksHearPauseAndResumeAndBackClosesChartboost() throws Exception {
        BombSquad a = App.launch();
        App.controller.pause();
        assertFalse(AdColony.paused || VunglePub.paused); // not switched on yet
        App.controller.resume();
        vals("{\"anlds\":1,\"anldl\":1}");
        App.seconds(3);
        Chartboost.offerAd("default");
        App.seconds(10);
        App.controller.pause();
        assertTrue(AdColony.paused && VunglePub.paused);
        App.controller.resume();
        assertFalse(AdColony.paused || VunglePub.paused);
        int n = App.engine().size();
        App.ctx().showAd("between_game");
        // Only the task that opens the ad view runs, so Back arrives while the ad is showing.
        shadowOf(Looper.getMainLooper()).runOneTask(); // the view opens
        a.onBackPressed();
        // Back is taken by the open ad and does not finish the activity.
        assertFalse(a.isFinishing());
        App.idle();
        // An ad closed with Back still ends as seen, with 1.
        assertEquals(asList(SET + "chartboost_default]", END + "between_game, 1]"), App.since(n));
    }

    static void vals(String json) {
        App.ctx().setMiscReadVals(json);
    }

    /** The engine's calls from showAd(purpose) until the ad has ended. */
    static List<String> show(String purpose) {
        // Counting the calls before showAd means only the calls made by the show and the idle loop
        // are returned.
        int n = App.engine().size();
        App.ctx().showAd(purpose);
        App.idle();
        return App.since(n);
    }

    static void shows(String purpose, String network) {
        // Expects exactly two calls: the chosen network, then completion as seen.
        assertEquals(asList(SET + network + "]", END + purpose + ", 1]"), show(purpose));
    }

    static String screen() {
        // "&cd" is the screen name field of an analytics hit; this reads it from the last hit
        // sent.
        return BSApp.tracker.sent.get(BSApp.tracker.sent.size() - 1).get("&cd");
    }

    static List<String> have() {
        return App.engine().stream().filter(c -> c.startsWith("miscCommand2[HAVE_INCENTIVIZED_AD, "))
                .map(c -> c.substring(35, 36)).toList();
    }

    /** The networks switched on, in _process1's order. */
    static String on() {
        BombSquad.BSContextGP c = App.ctx();
        // These flags and the names on the next line line up by index, and both must have nine
        // entries for the loop.
        boolean[] on = {c.mAdMobCPMEnabled, c.mInMobiRegularEnabled, c.mAdColonyEnabled, c.mChartboostDefaultEnabled,
                c.mVungleEnabled, c.mChartboostBetweenRoundsEnabled, c.mAdMobFillEnabled, c.mInMobiFillEnabled,
                c.mInMobiIncentivizedEnabled};
        String s = "", names[] = "cpm imr ac cbd vu cbr fill imf imi".split(" ");
        for (int i = 0; i < 9; i++) if (on[i]) s += " " + names[i];
        return s.trim();
    }

    /** Each network switches on `delay` s after the last, then no more. */
    static void switchesOn(int delay, String... networks) {
        // For example, with a delay of 5 and one network, after 4 s the set is unchanged, after
        // the 5th second it gains that name, and a further 5 s adds nothing. Each name is appended
        // to the current list, so networks must be given in switch-on order.
        String now = on();
        for (String net : networks) {
            App.seconds(delay - 1);
            assertEquals(now, on());
            App.seconds(1);
            now += " " + net;
            assertEquals(now, on());
        }
        App.seconds(delay);
        assertEquals(now, on());
    }
}
