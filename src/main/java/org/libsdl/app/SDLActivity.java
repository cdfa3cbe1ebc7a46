/*
 * Base activity that starts the native engine and feeds it input, while passing each lifecycle
 * step to a BSContext the subclass creates. onCreate stores the instance and the context in static
 * fields, which the static engine callbacks depend on, then starts an asset sync on its own
 * thread. Only after the sync succeeds does the engine get its data directory and a GL view become
 * the content. While the activity is resumed, a self-reposting tick drives the context's
 * one-second and ten-second hooks.
 */
package org.libsdl.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;

/**
 * Base activity of the game: hands input, GL and lifecycle to the native engine and to the
 * BSContext, and installs the bundled data before the engine starts.
 */
public abstract class SDLActivity extends Activity implements AssetSyncer.AssetSyncTarget {

    /**
     * Set in onCreate, so the static callbacks below need an activity to have been created first.
     * A later instance replaces it.
     */
    private static SDLActivity mSingleton;
    private static BSContext mBSContext;
    private final Handler mHandler = new Handler();
    private final OuyaControllerFilter mOuyaFilter = new OuyaControllerFilter();
    private ProgressDialog mInstallDialog;
    private GameGLView mGLView;
    /**
     * Counts every tick since creation and is never reset on resume, so the ten-second hook
     * follows the total tick count.
     */
    private int mTicks;

    // Joystick axes passed to the engine.
    private static final int[] JOYSTICK_AXES = {MotionEvent.AXIS_X, MotionEvent.AXIS_Y,
            MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ, MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y,
            MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER};

    static {
        // Runs when the class loads, before any native method below can be called.
        System.loadLibrary("main");
    }

    // Calls into the native engine.
    public static native void nativeInit(String dataDir);
    public static native void miscCommand(String command);
    public static native void miscCommand2(String command, String arg);
    public static native void miscCommand3(String command, String arg1, String arg2);
    public static native void miscCommandArray(String command, String[] args);
    public static native void miscCommandBuffer(String command, String arg, byte[] buffer);
    public static native void screenMessage(String message);
    public static native void screenMessage(String message, float r, float g, float b);
    public static native void nativeOnSurfaceCreated();
    public static native void nativeOnSurfaceChanged(int width, int height);
    public static native void nativeOnDrawFrame();
    public static native void onNativeTouch(int touchDevId, int pointerFingerId, int action,
                                            float x, float y, float p);
    public static native void onNativeKey(int deviceId, int keyCode, boolean down);
    public static native void onNativeJoy(int deviceId, int axis, float value);

    public static SDLActivity getContext() {
        return mSingleton;
    }

    public static BSContext getBSContext() {
        return mBSContext;
    }

    // Called by the engine when it can't go on.
    public static void showFatalError() {
        // Fragments must be shown on the UI thread, so the dialog is posted there; runOnUiThread
        // runs it at once if already on that thread.
        mSingleton.runOnUiThread(new Runnable() {
            public void run() {
                new FatalErrorDialogFragment().show(mSingleton.getFragmentManager(), "fatal_error");
            }
        });
    }

    // Called by the engine to have the user enter a string.
    public static void showStringEdit(final String name, final String initialValue, final int maxLength) {
        mSingleton.runOnUiThread(new Runnable() {
            public void run() {
                new StringEditDialogFragment(name, initialValue, maxLength)
                        .show(mSingleton.getFragmentManager(), "string_edit");
            }
        });
    }

    // Texts, from the app's resources.
    public abstract String getInstallDiskSpaceErrorText();
    public abstract String getAppNameText();
    public abstract String getFinishingInstallText();
    public abstract String getRetryText();
    public abstract String getFatalErrorText();
    public abstract String getOkText();
    public abstract String getDoneText();
    public abstract String getCancelText();

    public boolean isAlibabaBuild() {
        return false;
    }

    protected abstract BSContext createBSContext();

    public static class BSContextSDLBase extends BSContext {
        public BSContextSDLBase(Activity activity) {
            super(activity);
        }
    }

    /**
     * Fires each second while resumed. _process1 runs every time and _process10 when the count is
     * a multiple of ten, for example on ticks 10 and 20. The runnable then reposts itself.
     */
    private final Runnable mTick = new Runnable() {
        public void run() {
            mTicks++;
            mBSContext._process1();
            if (mTicks % 10 == 0) {
                mBSContext._process10();
            }
            LogThread.process();
            mHandler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The context is stored before its own onCreate and before the sync thread starts, so the
        // lifecycle calls that follow find it set.
        mSingleton = this;
        mBSContext = createBSContext();
        mBSContext.onCreate(savedInstanceState);
        syncAssets();
    }

    public void syncAssets() {
        // The sync works on its own thread and is given this activity as its AssetSyncTarget.
        new Thread(new AssetSyncer(this), "AssetSync").start();
    }

    public void createGLView() {
        mGLView = new GameGLView(this);
        setContentView(mGLView);
    }

    public void assetSyncTargetShowInstallDialog() {
        // The dialog has an indeterminate spinner and cannot be cancelled by the user.
        mInstallDialog = ProgressDialog.show(this, getAppNameText(), getFinishingInstallText(), true, false);
    }

    public void assetSyncTargetDismissInstallDialog() {
        // The null check makes a dismiss without a prior show, or a repeated dismiss, do nothing.
        if (mInstallDialog != null) {
            mInstallDialog.dismiss();
            mInstallDialog = null;
        }
    }

    public void assetSyncTargetOnFailure() {
        new InstallErrorDialogFragment().show(getFragmentManager(), "install_error");
    }

    public void assetSyncTargetOnSuccess() {
        // The engine is given its data directory under the app's private files before the GL view
        // is created and set as content.
        nativeInit(new File(getFilesDir(), "bombsquad_files").getAbsolutePath());
        createGLView();
    }

    public Activity assetSyncTargetGetActivity() {
        // None once destroyed, so a sync that outlives the activity posts nothing to it.
        return isDestroyed() ? null : this;
    }

    public boolean handleGenericMotion(MotionEvent event) {
        InputDevice device = event.getDevice();
        // Events with no device, or not from a joystick-class source, return false so other
        // handling can take them. Otherwise all eight axes are sent, unchanged ones included.
        if (device == null || (event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) == 0) {
            return false;
        }
        for (int axis : JOYSTICK_AXES) {
            onNativeJoy(event.getDeviceId(), axis,
                    mOuyaFilter.getFilteredAxisValue(device, axis, event.getAxisValue(axis)));
        }
        return true;
    }

    public boolean handleKey(int keyCode, KeyEvent event) {
        // Back is left to the activity, so it reaches onBackPressed, and the volume keys to the system.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            return false;
        }
        // Only ACTION_DOWN counts as pressed; ACTION_UP and any other action are sent as released.
        onNativeKey(event.getDeviceId(), keyCode, event.getAction() == KeyEvent.ACTION_DOWN);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Raw comes before plain on start, and onStop reverses the order, so the pairs nest.
        mBSContext.onStartRaw();
        mBSContext.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mBSContext.onResume();
        // The GL view stays null until the asset sync succeeds, so resume and pause before then
        // skip it.
        if (mGLView != null) {
            mGLView.onResume();
        }
        // The first tick comes one second after resume.
        mHandler.postDelayed(mTick, 1000);
    }

    @Override
    protected void onPause() {
        // Removed first, so no tick runs once pausing has begun.
        mHandler.removeCallbacks(mTick);
        mBSContext.onPause();
        if (mGLView != null) {
            mGLView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        mBSContext.onStop();
        mBSContext.onStopRaw();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mBSContext.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The context's return value is ignored here.
        mBSContext.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that later getIntent calls return the newest intent.
        setIntent(intent);
        mBSContext.handleNewIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // Back reaches the context first; the default handling, which closes the activity, runs
        // only when the context did not handle it.
        if (!mBSContext.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
