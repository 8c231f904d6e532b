package com.game.ui;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cocos.lib.CocosJavascriptJavaBridge;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * What reached the game's scripts: the scripts the engine was asked to evaluate.
 */
final class Scripts {

    /**
     * Each logged message is one evaluated script, kept in the order it was evaluated.
     */
    static List<String> all() {
        List<String> scripts = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(CocosJavascriptJavaBridge.TAG)) {
            scripts.add(item.msg);
        }
        return scripts;
    }

    /**
     * Runs the main looper until the count-th script holding text has arrived, for at most 10 s,
     * and returns the scripts holding it.
     */
    static List<String> await(String text, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Runs tasks queued on the main thread, so the scripts they evaluate are logged before
            // the scan.
            shadowOf(Looper.getMainLooper()).idle();
            List<String> found = new ArrayList<>();
            for (String script : all()) {
                if (script.contains(text)) {
                    found.add(script);
                }
            }
            // On timeout the shorter list is returned, so callers must check its size.
            if (found.size() >= count || System.currentTimeMillis() > end) {
                return found;
            }
            Thread.sleep(20);
        }
    }
}
