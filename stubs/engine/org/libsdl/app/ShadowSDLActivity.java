/*
 * Stand-in for the native game engine (a Robolectric shadow of SDLActivity's natives): it keeps
 * every call the Java side makes into the engine, in order, and prints each one as it comes.
 */
package org.libsdl.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(SDLActivity.class)
public class ShadowSDLActivity extends ShadowActivity {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Unlike the real natives, nothing runs in an engine here: each call is only recorded and
     * printed.
     */
    private static void call(String name, Object... args) {
        String c = name + Arrays.deepToString(args);
        calls.add(c);
        System.out.println("engine <- " + c);
    }

    @Implementation protected static void nativeInit(String dataDir) { call("nativeInit", dataDir); }
    @Implementation protected static void miscCommand(String a) { call("miscCommand", a); }
    @Implementation protected static void miscCommand2(String a, String b) { call("miscCommand2", a, b); }
    @Implementation protected static void miscCommand3(String a, String b, String c) { call("miscCommand3", a, b, c); }
    @Implementation protected static void miscCommandArray(String a, String[] b) { call("miscCommandArray", a, b); }
    @Implementation protected static void miscCommandBuffer(String a, String b, byte[] c) { call("miscCommandBuffer", a, b, c); }
    @Implementation protected static void screenMessage(String a) { call("screenMessage", a); }
    @Implementation protected static void screenMessage(String a, float r, float g, float b) { call("screenMessage", a, r, g, b); }
    @Implementation protected static void nativeOnSurfaceCreated() { call("nativeOnSurfaceCreated"); }
    @Implementation protected static void nativeOnSurfaceChanged(int w, int h) { call("nativeOnSurfaceChanged", w, h); }
    @Implementation protected static void nativeOnDrawFrame() { call("nativeOnDrawFrame"); }
    @Implementation protected static void onNativeTouch(int dev, int finger, int action, float x, float y, float p) {
        call("onNativeTouch", dev, finger, action, x, y, p);
    }
    @Implementation protected static void onNativeKey(int dev, int keyCode, boolean down) { call("onNativeKey", dev, keyCode, down); }
    @Implementation protected static void onNativeJoy(int dev, int axis, float value) { call("onNativeJoy", dev, axis, value); }
}
