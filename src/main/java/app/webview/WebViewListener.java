/*
 * Callbacks the fragment uses for page messages, page loads and close taps.
 */
package app.webview;

public interface WebViewListener {

    void onPageMessage(String str);

    void onCloseClick();

    void onPageLoaded(String str);
}
