// Stand-in for the Cocos engine's helper: only the calls this project makes. No game thread runs
// here, so game-thread work runs at once on the caller's thread.
package com.cocos.lib;

import android.app.Activity;
import android.view.WindowManager;

public class CocosHelper {
    private static Activity sActivity;

    public static void init(Activity activity) {
        sActivity = activity;
    }

    public static void runOnGameThread(Runnable runnable) {
        runnable.run();
    }

    /**
     * Sets or clears the window's keep-screen-on flag; called on the UI thread.
     */
    public static void setKeepScreenOn(boolean keepScreenOn) {
        if (keepScreenOn) {
            sActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            sActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
