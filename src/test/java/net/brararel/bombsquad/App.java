package net.brararel.bombsquad;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.chartboost.sdk.Chartboost;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.Games;
import com.inmobi.monetization.IMInterstitial;
import com.jirbo.adcolony.AdColony;
import com.vungle.publisher.VunglePub;

import org.libsdl.app.LogThread;
import org.libsdl.app.SDLActivity;
import org.libsdl.app.ShadowSDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Launches the game under Robolectric, as the launcher does, and reads what the engine was told. */
class App {
    /**
     * Set by start; tests drive lifecycle steps and newIntent through it.
     */
    static ActivityController<BombSquad> controller;

    // Stand-ins whose static state a test may have set; cleared before each launch.
    static final Class<?>[] STAND_INS = {InterstitialAd.class, Chartboost.class, IMInterstitial.class,
            AdColony.class, VunglePub.class, Games.class, AppInvite.class, GooglePlayServicesUtil.class};

    /** Creates, starts and resumes the game without waiting for its data install. */
    static BombSquad start(Intent intent) throws Exception {
        // Collections and maps are emptied in place, so final ones reset too. Other non-final
        // statics go back to false, 0 or null. Final fields that hold neither are left as they
        // are.
        for (Class<?> c : STAND_INS) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                Object v = f.get(null);
                if (v instanceof Collection) ((Collection<?>) v).clear();
                else if (v instanceof Map) ((Map<?, ?>) v).clear();
                else if (!Modifier.isFinal(f.getModifiers()))
                    f.set(null, f.getType() == boolean.class ? (Object) false : f.getType().isPrimitive() ? (Object) 0 : null);
            }
        }
        // Emptied at each start, so indices from engine().size() count from this launch. A second
        // start in one test clears the first launch's calls.
        ShadowSDLActivity.calls.clear();
        set(LocalBroadcastManager.class, "mInstance", null); // drops earlier tests' receivers
        set(LogThread.class, "_logFull", "");
        set(LogThread.class, "_lastSendTime", -1L);
        // setup() runs create, start, postCreate, resume and visible. The data install goes on in
        // the background, so the engine may not be running yet on return.
        controller = Robolectric.buildActivity(BombSquad.class, intent).setup();
        return controller.get();
    }

    /** Launches the game and waits until the engine has been started. */
    static BombSquad launch() throws Exception {
        BombSquad a = start(new Intent(Intent.ACTION_MAIN));
        waitFor(() -> called("nativeInit"));
        return a;
    }

    static BombSquad.BSContextGP ctx() {
        return (BombSquad.BSContextGP) SDLActivity.getBSContext();
    }

    /** Lets main-looper time pass, running what falls due. */
    static void seconds(int n) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(n));
    }

    /** Runs what is due on the main looper. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background work may post to it). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s. On timeout it returns without failing, and the
        // caller's assertions report what is missing.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        // One more pass runs what was posted during the last sleep, or anything due when the
        // condition already held.
        idle();
    }

    /** The engine calls so far, e.g. "miscCommand2[DEEP_LINK, bombsquad://x]". */
    static List<String> engine() {
        // Locked while copying because engine calls can come from other threads, as the renderer
        // calls in GLViewTest do. The copy doesn't change as later calls arrive.
        synchronized (ShadowSDLActivity.calls) {
            return new ArrayList<>(ShadowSDLActivity.calls);
        }
    }

    /** The engine calls since the first n. */
    static List<String> since(int n) {
        List<String> e = engine();
        // n must not exceed the current count, or subList throws. Callers take n from
        // engine().size() before acting.
        return new ArrayList<>(e.subList(n, e.size()));
    }

    static boolean called(String prefix) {
        return count(prefix) > 0;
    }

    /**
     * Matches by prefix, so "nativeInit" counts "nativeInit[...]" with any argument.
     */
    static long count(String prefix) {
        return engine().stream().filter(c -> c.startsWith(prefix)).count();
    }

    /** Whether the game logged text under its tag, as LogThread.log does too. */
    static boolean logged(String text) {
        return ShadowLog.getLogsForTag("BS").stream().anyMatch(l -> l.msg.contains(text));
    }

    /**
     * Static fields only: with a null target, an instance field fails.
     */
    static void set(Class<?> c, String field, Object value) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
