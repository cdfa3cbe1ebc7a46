/*
 * Adds input handling to the GL view. It takes focus and registers itself for key, generic motion
 * and touch events. Keys and generic motion go to the activity, and touches become per-pointer
 * native calls with view-relative coordinates.
 */
package org.libsdl.app;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

// GL view that also forwards touch, key and generic motion input.

class GameGLView extends GLES3JNIView
        implements View.OnGenericMotionListener, View.OnKeyListener, View.OnTouchListener {

    public GameGLView(Context context) {
        super(context);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.requestFocus();
        this.setOnKeyListener(this);
        this.setOnGenericMotionListener(this);
        this.setOnTouchListener(this);
    }

    // Generic Motion
    // Joystick and mouse events are handled by the activity.
    @Override
    public boolean onGenericMotion(View v, MotionEvent event) {
        return SDLActivity.getContext().handleGenericMotion(event);
    }


    // Touch
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int touchDevId = event.getDeviceId();
        final int pointerCount = event.getPointerCount();
        int action = event.getActionIndex();
        int pointerFingerId = event.getPointerId(action);
        // The index is saved here because action is reused next for the masked action code.
        int actionPointerIndex = action;
        action = event.getActionMasked();

        // Dividing by these gives 0-to-1 coordinates, so x 540 on a 1080-wide view becomes 0.5.
        int width = v.getWidth();
        int height = v.getHeight();

        int historySize = event.getHistorySize();
        // Batched historical samples go out first, for every pointer and tagged with the current
        // action code, so intermediate positions are not lost.
        for (int i = 0; i < historySize; i++) {
            for (int j = 0; j < pointerCount; j++) {
                pointerFingerId = event.getPointerId(j);
                SDLActivity.onNativeTouch(touchDevId, pointerFingerId, action,
                        event.getHistoricalX(j,i) / width,
                        event.getHistoricalY(j,i) / height,
                        event.getHistoricalPressure(j,i));
            }
        }

        // A multi-pointer move reports every pointer; otherwise only the coordinates at the action
        // index are sent, which for a pointer down or up is the pointer that changed.
        if ((action == MotionEvent.ACTION_MOVE) && (pointerCount > 1)) {
            for (int i = 0; i < pointerCount; i++) {
                pointerFingerId = event.getPointerId(i);
                SDLActivity.onNativeTouch(touchDevId, pointerFingerId, action, event.getX(i) / width, event.getY(i) / height, event.getPressure(i));
            }
        } else {
            SDLActivity.onNativeTouch(touchDevId, pointerFingerId, action, event.getX(actionPointerIndex) / width, event.getY(actionPointerIndex) / height, event.getPressure(actionPointerIndex));
        }

        // The event is always consumed.
        return true;
    }


    // Keyboard
    @Override
    public boolean onKey(View  v, int keyCode, KeyEvent event) {
        return SDLActivity.getContext().handleKey(keyCode, event);
    }

}
