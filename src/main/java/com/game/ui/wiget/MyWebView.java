/*
 * Sets the view up once in its constructor: scripts and DOM storage on, a bridge object for page
 * messages, and page and chrome clients that forward loading, full-screen custom views, file
 * requests and titles to one EventListener. The listener can be set or replaced at any time, and
 * each forward checks it for null first. Without a listener, events are dropped, except a file
 * request, which is answered with null so the page is not left waiting.
 */
package com.game.ui.wiget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The game's WebView: runs the page's scripts, lets the page post messages through the JavaScript
 * object "NativeBridge" (NativeBridge.postMessage(text)) and hands page events to its
 * EventListener.
 */
public class MyWebView extends WebView {
    private EventListener eventListener;

    @SuppressLint("SetJavaScriptEnabled")
    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        // Methods marked JavascriptInterface run on a WebView background thread, not the UI
        // thread, so onPageMessage must not touch views directly.
        addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void postMessage(String data) {
                if (eventListener != null) {
                    eventListener.onPageMessage(data);
                }
            }
        }, "NativeBridge");
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (eventListener != null) {
                    eventListener.onPageLoaded(url);
                }
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                if (eventListener != null) {
                    eventListener.onShowCustomView(view, callback);
                }
            }

            @Override
            public void onHideCustomView() {
                if (eventListener != null) {
                    eventListener.onHideCustomView();
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                if (eventListener != null) {
                    eventListener.onShowFileChooser(filePathCallback, fileChooserParams);
                } else {
                    filePathCallback.onReceiveValue(null);
                }
                return true;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (eventListener != null) {
                    eventListener.onReceivedTitle(title);
                }
            }
        });
    }

    /**
     * Replaces any earlier listener; null stops all forwarding.
     */
    public void setOnEventlistener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    public interface EventListener {
        void onPageMessage(String data);

        void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);

        void onHideCustomView();

        void onPageLoaded(String url);

        void onShowFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);

        void onReceivedTitle(String title);
    }
}
