/*
 * Checks that touches, keys and joystick axes on the game's view reach the engine as
 * onNativeTouch, onNativeKey and onNativeJoy calls. view launches the game and lays its GL view
 * out at 200 by 100, so touch values can be checked as fractions of that size. event builds a
 * MotionEvent for a given device id and source, with pointer ids 0, 1 and so on.
 */
package net.brararel.bombsquad;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputTest {
    static View view() throws Exception {
        View v = shadowOf(App.launch()).getContentView();
        assertEquals("GameGLView", v.getClass().getSimpleName());
        // Lays the view out at a known size because the touch values the engine gets are divided
        // by the view's width and height.
        v.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 200, 100);
        return v;
    }

    static PointerCoords c(float x, float y) { PointerCoords c = new PointerCoords(); c.x = x; c.y = y; c.pressure = 1; return c; }

    static MotionEvent event(int action, int device, int source, PointerCoords... cs) {
        PointerProperties[] ps = new PointerProperties[cs.length];
        for (int i = 0; i < cs.length; i++) { ps[i] = new PointerProperties(); ps[i].id = i; }
        return obtain(0, 0, action, cs.length, ps, cs, 0, 0, 1, 1, device, 0, source, 0);
    }

    @Test
    public void touchesReachEngineScaledHistoryFirst() throws Exception {
        View v = view();
        int n = App.engine().size();
        v.dispatchTouchEvent(event(ACTION_DOWN, 3, InputDevice.SOURCE_TOUCHSCREEN, c(50, 25)));
        MotionEvent move = event(ACTION_MOVE, 3, InputDevice.SOURCE_TOUCHSCREEN, c(20, 10), c(100, 50));
        // addBatch moves the first positions into history and makes these the current ones.
        move.addBatch(5, new PointerCoords[] {c(40, 20), c(120, 60)}, 0);
        v.dispatchTouchEvent(move);
        // Each call reads device, pointer, action, x over width, y over height and pressure. For
        // the down event, 50/200 and 25/100 give 0.25. History points (20, 10) and (100, 50) come
        // before the current (40, 20) and (120, 60), giving 0.1 and 0.5, then 0.2 and 0.6.
        assertEquals(List.of("onNativeTouch[3, 0, 0, 0.25, 0.25, 1.0]",
                "onNativeTouch[3, 0, 2, 0.1, 0.1, 1.0]", "onNativeTouch[3, 1, 2, 0.5, 0.5, 1.0]",
                "onNativeTouch[3, 0, 2, 0.2, 0.2, 1.0]", "onNativeTouch[3, 1, 2, 0.6, 0.6, 1.0]"), App.since(n));
    }

    @Test
    public void keysReachEngineButBackAndVolumeAreLeftToTheSystem() throws Exception {
        View v = view();
        BombSquad a = App.controller.get();
        int n = App.engine().size();
        for (int code : new int[] {KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN,
                KeyEvent.KEYCODE_VOLUME_MUTE, KeyEvent.KEYCODE_BACK}) {
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        assertTrue(v.isFocused());
        // Only BUTTON_A reaches the engine, as keycode 96 on device -1, the id a KeyEvent built
        // without a device gets. The volume keys add nothing, and Back finishes the activity.
        assertEquals(List.of("onNativeKey[-1, 96, true]", "onNativeKey[-1, 96, false]"), App.since(n));
        assertTrue(a.isFinishing());
    }

    @Test
    public void joystickAxesReachEngine() throws Exception {
        View v = view();
        shadowOf(App.controller.get().getSystemService(InputManager.class)).addInputDevice(
                new InputDevice.Builder().setId(7).setName("Pad").setSources(InputDevice.SOURCE_JOYSTICK).build());
        PointerCoords c = c(0, 0);
        // Only X and the right trigger are set, so the other reported axes arrive as 0.0.
        c.setAxisValue(AXIS_X, 0.5f);
        c.setAxisValue(AXIS_RTRIGGER, 0.25f);
        MotionEvent e = event(ACTION_MOVE, 7, InputDevice.SOURCE_JOYSTICK, c);
        shadowOf(e).setDevice(InputDevice.getDevice(7)); // the shadow's getDevice() answers only this
        int n = App.engine().size();
        assertTrue(v.dispatchGenericMotionEvent(e));
        // The second value is the MotionEvent axis constant: AXIS_X is 0 and AXIS_RTRIGGER is 18.
        // Here axes 0, 1, 11 and 14 to 18 are all sent for one event.
        assertEquals(List.of("onNativeJoy[7, 0, 0.5]", "onNativeJoy[7, 1, 0.0]", "onNativeJoy[7, 11, 0.0]",
                "onNativeJoy[7, 14, 0.0]", "onNativeJoy[7, 15, 0.0]", "onNativeJoy[7, 16, 0.0]",
                "onNativeJoy[7, 17, 0.0]", "onNativeJoy[7, 18, 0.25]"), App.since(n));
    }

    @Test
    public void ouyaStickPushedNegativeScalesToFullDeflection() throws Exception {
        View v = view();
        shadowOf(App.controller.get().getSystemService(InputManager.class)).addInputDevice(new InputDevice.Builder()
                .setId(8).setName("OUYA Game Controller").setSources(InputDevice.SOURCE_JOYSTICK).build());
        int n = App.engine().size();
        // For the device name given on the builder, -0.8 is passed on unchanged, while -0.83
        // becomes -1.0, full deflection on the negative side.
        for (float x : new float[] {-0.8f, -0.83f}) {
            PointerCoords c = c(0, 0);
            c.setAxisValue(AXIS_X, x);
            MotionEvent e = event(ACTION_MOVE, 8, InputDevice.SOURCE_JOYSTICK, c);
            shadowOf(e).setDevice(InputDevice.getDevice(8));
            v.dispatchGenericMotionEvent(e);
        }
        assertEquals(List.of("onNativeJoy[8, 0, -0.8]", "onNativeJoy[8, 0, -1.0]"),
                App.since(n).stream().filter(s -> s.startsWith("onNativeJoy[8, 0,")).toList());
    }
}
