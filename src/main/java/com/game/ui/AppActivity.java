/*
 * Hosts the game, keeps itself in a static field and hands itself to JsbInterface at creation. It
 * also relays web view events back to the scripts as "WebView" messages through sendObjectToJs,
 * which evaluates a window.onNativeMessage call on the game thread. A web view goes through
 * addWebViewFragment, then showWebView, then a close. Each step posts to the UI thread, so the
 * fragment field and its transactions are only touched there.
 */
package com.game.ui;

import android.os.Bundle;

import com.cocos.game.JsbInterface;
import com.cocos.lib.CocosActivity;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import app.webview.WebViewFragment;
import app.webview.WebViewListener;

/**
 * The game's activity: the engine runs the game, JsbInterface serves its scripts, and a
 * WebViewFragment can be laid over the game.
 */
public class AppActivity extends CocosActivity implements WebViewListener {
    /**
     * Set in onCreate; static showWebView reaches the activity only through this field, so it must
     * not run before onCreate.
     */
    private static AppActivity instance;
    private WebViewFragment webViewFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        JsbInterface.init(this);
    }

    /**
     * Sends the object to the game's scripts as JSON, on the game thread.
     */
    public static void sendObjectToJs(Object object) {
        final String script = "window.onNativeMessage(" + new Gson().toJson(object) + ")";
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                CocosJavascriptJavaBridge.evalString(script);
            }
        });
    }

    /**
     * Lays the web view over the game, in place of an earlier one, hidden until showWebView.
     */
    public void addWebViewFragment(String url, String title, boolean needClose) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webViewFragment = WebViewFragment.newInstance(url, title, needClose);
                webViewFragment.setListener(AppActivity.this);
                // replace drops whatever fragment fills the content area, and hide keeps the page
                // loading out of sight; commitAllowingStateLoss lets this run after the state was
                // saved, but then the change is not restored.
                getFragmentManager().beginTransaction()
                        .replace(android.R.id.content, webViewFragment)
                        .hide(webViewFragment)
                        .commitAllowingStateLoss();
            }
        });
    }

    public static void showWebView() {
        final AppActivity activity = instance;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Does nothing if no fragment was added or it was already closed.
                if (activity.webViewFragment != null) {
                    activity.getFragmentManager().beginTransaction().show(activity.webViewFragment).commitAllowingStateLoss();
                }
            }
        });
    }

    public void closeWebViewFragment() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webViewFragment != null) {
                    getFragmentManager().beginTransaction().remove(webViewFragment).commitAllowingStateLoss();
                    // Cleared so that a later show or close finds nothing and does nothing.
                    webViewFragment = null;
                }
            }
        });
    }

    @Override
    public void onPageMessage(String str) {
        sendWebViewEvent("onPageMessage", "data", str);
    }

    @Override
    public void onCloseClick() {
        // The event is queued for the scripts first, then the removal is posted to the UI thread.
        sendWebViewEvent("onCloseClick", null, null);
        closeWebViewFragment();
    }

    @Override
    public void onPageLoaded(String str) {
        sendWebViewEvent("onPageLoaded", "url", str);
    }

    /**
     * LinkedHashMap keeps the JSON keys in the order class, function, args; a null key sends args
     * as {}. For example, onPageLoaded("u") sends
     * {"class":"WebView","function":"onPageLoaded","args":{"url":"u"}}.
     */
    private static void sendWebViewEvent(String function, String key, String value) {
        Map<String, Object> args = new HashMap<>();
        if (key != null) {
            args.put(key, value);
        }
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("class", "WebView");
        message.put("function", function);
        message.put("args", args);
        sendObjectToJs(message);
    }
}
