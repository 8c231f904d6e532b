/*
 * Inflates web_view_layout without a parent and looks up its close bar, close button, web view,
 * full-screen container and title once. The web_view element must be a MyWebView, or the
 * assignment fails with a cast error.
 */
package com.vblink777.game.databinding;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.game.ui.wiget.MyWebView;
import com.vblink777.game.R;

/**
 * View binding for layout web_view_layout.
 */
public final class WebViewLayoutBinding {
    private final FrameLayout rootView;
    public final LinearLayout closeContainer;
    public final Button closeButton;
    public final MyWebView webView;
    public final FrameLayout customViewContainer;
    public final TextView titleText;

    private WebViewLayoutBinding(FrameLayout rootView) {
        this.rootView = rootView;
        closeContainer = rootView.findViewById(R.id.close_container);
        closeButton = rootView.findViewById(R.id.close_button);
        webView = rootView.findViewById(R.id.web_view);
        customViewContainer = rootView.findViewById(R.id.custom_view_container);
        titleText = rootView.findViewById(R.id.title_text);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static WebViewLayoutBinding inflate(LayoutInflater inflater) {
        // With a null parent and attachToRoot false, the layout's own root is returned, and its
        // layout_width and layout_height only apply once a caller adds it to a container.
        return new WebViewLayoutBinding((FrameLayout) inflater.inflate(R.layout.web_view_layout, null, false));
    }
}
