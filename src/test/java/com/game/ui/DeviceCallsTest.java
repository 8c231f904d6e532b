/*
 * Robolectric tests that launch AppActivity, call JsbInterface's device methods the way the
 * scripts would, and check the effect on the activity, on system services or on the scripts sent
 * back. Replies are fetched with Scripts.await, given a text and a count, and are then compared as
 * exact strings or parsed with Gson.
 */
package com.game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.WindowManager;

import com.cocos.game.JsbInterface;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceCallsTest {
    private AppActivity activity;

    @Before
    public void launch() {
        // A fresh activity per test; its onCreate hands it to JsbInterface before any call is
        // made.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @Test
    public void clipboardTextReachesScriptsAsJson() throws Exception {
        JsbInterface.setClipboard("hello");
        JsbInterface.getClipboard();

        // The exact string fixes the window.onNativeMessage wrapper from sendObjectToJs and the
        // key order class, function, args.
        assertEquals("window.onNativeMessage({\"class\":\"Device\",\"function\":\"getClipboard\",\"args\":{\"clipboard\":\"hello\"}})",
                Scripts.await("getClipboard", 1).get(0));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Checks that setClipboard wrote the system clipboard too, not just a value echoed back.
        assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void emptyClipboardSendsOneEmptyReply() throws Exception {
        JsbInterface.getClipboard();

        // Passes 2 but asserts a single reply, so a duplicate reply fails the test; the text must
        // be an empty string, not null or absent.
        List<String> replies = Scripts.await("getClipboard", 2);
        assertEquals(1, replies.size());
        assertTrue(replies.get(0).contains("\"clipboard\":\"\""));
    }

    @Test
    public void quitFinishesActivity() {
        JsbInterface.quit();

        // isFinishing turns true as soon as finish is called, so no waiting is needed.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keepScreenOnSetsAndClearsWindowFlag() {
        JsbInterface.setKeepScreenOn(true);
        // Tested bitwise, because other window flags may be set at the same time.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        JsbInterface.setKeepScreenOn(false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void lockOrientationPortraitOrSensorLandscape() {
        // true must lock portrait; false must give sensor landscape, which still turns between
        // both landscape sides.
        JsbInterface.lockOrientation(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        JsbInterface.lockOrientation(false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void openUrlStartsViewIntent() {
        JsbInterface.openURL("https://example.com/page");

        // Robolectric records started intents instead of launching them, so the VIEW intent from
        // openURL can be read back here.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/page", started.getDataString());
    }

    @Test
    public void getInfoSendsDeviceInfo() throws Exception {
        JsbInterface.getInfo();

        // info is a JSON string inside the JSON message, so the script is cut to its argument and
        // parsed, and then args.info is parsed again.
        JsonObject message = JsonParser.parseString(strip(Scripts.await("\"info\"", 1).get(0))).getAsJsonObject();
        assertEquals("Device", message.get("class").getAsString());
        JsonObject info = JsonParser.parseString(message.getAsJsonObject("args").get("info").getAsString()).getAsJsonObject();
        assertEquals("android", info.get("platform").getAsString());
        assertEquals("en-US", info.get("lang").getAsString());
        assertEquals("17.2", info.get("nativeVersion").getAsString());
        assertEquals("", info.get("ad_id").getAsString());
        // Only the form digits*digits is checked, for example "1080*1920", since the real size
        // depends on the test screen.
        assertTrue(info.get("resolution").getAsString().matches("\\d+\\*\\d+"));
    }

    @Test
    public void recordExceptionReachesCrashReporter() {
        JsbInterface.recordException("boom in script");

        // Exactly one report is expected under the CrashReporter tag, and its throwable must carry
        // the script's text as its message.
        List<ShadowLog.LogItem> reports = ShadowLog.getLogsForTag("CrashReporter");
        assertEquals(1, reports.size());
        assertEquals("boom in script", reports.get(0).throwable.getMessage());
    }

    /**
     * The message object inside the script's call.
     */
    static String strip(String script) {
        // Cuts from the first '(' to the last ')', so window.onNativeMessage({"a":"(x)"}) yields
        // {"a":"(x)"}, with inner parentheses kept.
        return script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'));
    }
}
