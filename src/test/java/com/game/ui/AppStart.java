package com.game.ui;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cocos.game.JsbInterface;
import com.cocos.lib.CocosJavascriptJavaBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

/**
 * Starts the app as Android does and plays the engine's part: launches AppActivity, calls the
 * JsbInterface methods named in -Dcalls ("name arg arg;name ..."), converting each argument to
 * its parameter's type as the engine's bridge does, lets the work settle, and prints every script
 * the engine was asked to evaluate. Run it with: mvn test -Dtest=AppStart -Dcalls="..."
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Robolectric.buildActivity(AppActivity.class).setup();
        String calls = System.getProperty("calls", "");
        // An empty -Dcalls yields one empty word, and no call is made.
        for (String call : calls.split(";")) {
            String[] words = call.trim().split(" +");
            if (!words[0].isEmpty()) {
                invoke(words);
                // Settled after each call, so one call's scripts arrive before the next call
                // begins.
                settle();
            }
        }
        settle();
        // Every evaluated script is expected in the log under the bridge's tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(CocosJavascriptJavaBridge.TAG)) {
            System.out.println("evalString: " + item.msg);
        }
    }

    private static void invoke(String[] words) throws Exception {
        for (Method method : JsbInterface.class.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            // Only static methods with one parameter per word match. The first match wins, so
            // overloads with the same arity are picked in getMethods order.
            if (method.getName().equals(words[0]) && Modifier.isStatic(method.getModifiers()) && types.length == words.length - 1) {
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    String word = words[i + 1];
                    // Only int and boolean are converted; every other parameter gets the word as a
                    // String. Boolean.valueOf gives false for anything but "true", ignoring case.
                    args[i] = types[i] == int.class ? Integer.valueOf(word)
                            : types[i] == boolean.class ? Boolean.valueOf(word) : word;
                }
                System.out.println("call: " + String.join(" ", words));
                method.invoke(null, args);
                return;
            }
        }
        throw new IllegalArgumentException("JsbInterface has no " + words[0] + " with " + (words.length - 1) + " arguments");
    }

    /**
     * Runs the main looper until no script has been evaluated for a second, for at most a minute.
     */
    private static void settle() throws InterruptedException {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(CocosJavascriptJavaBridge.TAG);
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 60_000;
        int seen = logs.size();
        // Ends after one second with no new script; a steady stream is cut off after a minute.
        while (System.currentTimeMillis() - quietSince < 1000 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Gives worker threads time to post to the main looper.
            Thread.sleep(50);
            int now = ShadowLog.getLogsForTag(CocosJavascriptJavaBridge.TAG).size();
            if (now != seen) {
                seen = now;
                quietSince = System.currentTimeMillis();
            }
        }
    }
}
