/*
 * Passes the system's memory-trim callbacks to native code as MEMORY_WARNING commands and ignores
 * the levels sent once the app is hidden or in the background.
 */
package org.libsdl.app;

import android.app.Application;
import android.util.Log;

public class BSAppBase extends Application {
	protected static final String TAG = "BS";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // Only the three levels sent while the app is still running are forwarded, with MODERATE,
        // LOW and CRITICAL mapped to MEDIUM, LOW and HIGH.
        switch(level) {
            case TRIM_MEMORY_RUNNING_MODERATE:
                Log.v(TAG, "HANDLING TRIM MEMORY (MODERATE)");
                SDLActivity.miscCommand2("MEMORY_WARNING", "MEDIUM");
                break;
            case TRIM_MEMORY_RUNNING_LOW:
                Log.v(TAG, "HANDLING TRIM MEMORY (LOW)");
                SDLActivity.miscCommand2("MEMORY_WARNING", "LOW");
                break;
            case TRIM_MEMORY_RUNNING_CRITICAL:
                Log.v(TAG, "HANDLING TRIM MEMORY (CRITICAL)");
                SDLActivity.miscCommand2("MEMORY_WARNING", "HIGH");
                break;
            case TRIM_MEMORY_UI_HIDDEN:
            case TRIM_MEMORY_BACKGROUND:
            case TRIM_MEMORY_MODERATE:
            case TRIM_MEMORY_COMPLETE:
                // let's ignore these
                break;
            default:
                // Besides going to logcat, this text lands in LogThread's buffer, which process()
                // later uploads.
                LogThread.log("Got unknown trim memory command: " + level);
                break;
        }
    }
}
