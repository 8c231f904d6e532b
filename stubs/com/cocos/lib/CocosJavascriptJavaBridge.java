// Stand-in for the Cocos engine's script bridge: no script engine runs here, so each script the
// engine is asked to evaluate is logged under the tag "CocosJavascriptJavaBridge".
package com.cocos.lib;

import android.util.Log;

public class CocosJavascriptJavaBridge {
    public static final String TAG = "CocosJavascriptJavaBridge";

    public static void evalString(String value) {
        Log.i(TAG, value);
    }
}
