/*
 * Drives the web-view screen through the static JsbInterface calls and the WebView's client
 * callbacks, and checks three things: the WebViewFragment placed in the activity's content frame,
 * the scripts sent to the game (read back through Scripts), and the file-chooser replies. Each
 * test starts from a new, fully set-up AppActivity built in launch, and most open and show the
 * screen with openWebView before acting on it. Every JsbInterface call is followed by idle, so
 * work posted to the main looper has run before the assertions. File-chooser tests register fake
 * handler apps with handle, pass a FileChooserParams from params, and collect each callback value
 * into answers.
 */
package com.game.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cocos.game.JsbInterface;
import com.game.ui.wiget.MyWebView;
import com.vblink777.game.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.webview.WebViewFragment;

@RunWith(RobolectricTestRunner.class)
public class WebViewScreenTest {
    /**
     * Base page address; tests compare it with the WebView's last loaded URL and with the url sent
     * in the onPageLoaded script.
     */
    private static final String URL = "https://game.example/page.html";

    /**
     * One test rebuilds the controller and activity itself, so that it can open the screen before
     * the window is resumed and visible.
     */
    private ActivityController<AppActivity> controller;
    private AppActivity activity;
    /**
     * Every answer the page's file chooser got.
     */
    private final List<Uri[]> answers = new ArrayList<>();

    /**
     * setup takes the activity through create, start, resume and visible, so the fragment manager
     * and content frame exist before JsbInterface opens the screen.
     */
    @Before
    public void launch() {
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void openLoadsHiddenUntilShownAndCloseRemovesIt() throws Exception {
        // The three-argument form takes the URL, a background colour string and whether the close
        // bar is shown.
        JsbInterface.openWebView(URL, "#FF102030", true);
        idle();
        WebViewFragment fragment = fragment();
        MyWebView webView = webView();
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals(Color.parseColor("#FF102030"), shadowOf(webView).getBackgroundColor());
        assertEquals(View.VISIBLE, view(R.id.close_container).getVisibility());
        // The screen is added hidden, and stays hidden until showWebView is called.
        assertTrue(fragment.isHidden());

        // Calling onPageFinished directly plays the part of a finished load, and no script may be
        // sent at that moment.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, URL);
        assertTrue(Scripts.all().isEmpty());
        // The load report only arrives after the main looper's clock moves on, so 16 ms is
        // advanced before waiting for the JSON naming onPageLoaded with the url in its args.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        assertEquals(1, Scripts.await("\"onPageLoaded\",\"args\":{\"url\":\"" + URL + "\"}", 1).size());

        JsbInterface.showWebView();
        idle();
        assertFalse(fragment.isHidden());
        assertEquals(View.VISIBLE, fragment.getView().getVisibility());

        JsbInterface.closeWebView();
        idle();
        // After close, the content frame holds no fragment and the old instance reports that it is
        // no longer added.
        assertNull(fragment());
        assertFalse(fragment.isAdded());
    }

    @Test
    public void openingAgainReplacesAndHidesCloseBarAndIgnoresBadColour() {
        // The one-argument form leaves the close bar GONE.
        JsbInterface.openWebView(URL);
        idle();
        WebViewFragment first = fragment();
        assertEquals(View.GONE, view(R.id.close_container).getVisibility());

        // A second open with an unparsable colour must not throw, and it replaces the first
        // fragment rather than stacking, so the content frame keeps exactly one child.
        JsbInterface.openWebView(URL + "?again", "not a colour", false);
        idle();
        assertFalse(first.isAdded());
        assertEquals(URL + "?again", shadowOf(webView()).getLastLoadedUrl());
        assertEquals(1, ((FrameLayout) activity.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void closeButtonTellsScriptsAndRemovesScreen() throws Exception {
        JsbInterface.openWebView(URL, "", true);
        idle();

        // One click must both send onCloseClick to the scripts and remove the fragment.
        view(R.id.close_button).performClick();
        idle();

        // await polls the logged scripts for up to 10 s, so a reply sent later still counts.
        assertEquals(1, Scripts.await("\"onCloseClick\"", 1).size());
        assertNull(fragment());
    }

    @Test
    public void screenOpenedBeforeWindowShowsStopsKeyboardListenerWhenClosed() {
        // The activity only reaches start, so the screen opens before the window is visible. After
        // close, a global layout dispatched on the decor view must not act on the removed screen,
        // and the test passes as long as this does not throw and no fragment returns.
        controller = Robolectric.buildActivity(AppActivity.class).create().start();
        activity = controller.get();
        JsbInterface.openWebView(URL, "", true);
        idle();
        controller.resume().visible();

        JsbInterface.closeWebView();
        idle();
        activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        assertNull(fragment());
    }

    @Test
    public void pageMessageReachesScriptsAndTitleShows() throws Exception {
        openWebView();
        // The object registered under NativeBridge is reached by reflection, and setAccessible
        // lets postMessage be invoked even if its class is not public.
        Object bridge = shadowOf(webView()).getJavascriptInterface("NativeBridge");
        java.lang.reflect.Method postMessage = bridge.getClass().getMethod("postMessage", String.class);
        postMessage.setAccessible(true);
        postMessage.invoke(bridge, "{\"score\":3}");

        // The message is embedded as a JSON string in the data field, so its quotes arrive
        // escaped: {"score":3} becomes "{\"score\":3}".
        assertTrue(Scripts.await("onPageMessage", 1).get(0).contains("\"data\":\"{\\\"score\\\":3}\""));

        chrome().onReceivedTitle(webView(), "Page");
        // The title bar is compared with whatever title the WebView reports, not with the literal
        // passed in.
        assertEquals(webView().getTitle(), ((TextView) view(R.id.title_text)).getText().toString());
    }

    @Test
    public void fullScreenFillsContainerThenRestoresOrientation() {
        openWebView();
        // Portrait is requested first so the test can see it put back after full screen ends.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        FrameLayout container = (FrameLayout) view(R.id.custom_view_container);
        View video = new View(activity);

        // Showing a custom view puts it in the container and clears the orientation lock; hiding
        // it empties and hides the container and restores the earlier orientation.
        chrome().onShowCustomView(video, null);
        assertSame(video, container.getChildAt(0));
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        chrome().onHideCustomView();
        assertEquals(0, container.getChildCount());
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void pauseAndResumeTellThePage() {
        openWebView();

        // Pausing and resuming the activity must dispatch matching DOM events into the page
        // through evaluated JavaScript.
        controller.pause();
        assertTrue(shadowOf(webView()).getLastEvaluatedJavascript().contains("new Event('pause')"));
        controller.resume();
        assertTrue(shadowOf(webView()).getLastEvaluatedJavascript().contains("new Event('resume')"));
    }

    @Test
    public void keyboardPadsRootThenImmersiveAgain() {
        openWebView();
        View root = fragment().getView();
        // Laying the root out twice as tall as the visible frame's bottom mimics a keyboard
        // covering the rest. If the frame bottom is 800, the root is 1600 tall and the expected
        // bottom padding is 1600 - 800 = 800.
        android.graphics.Rect frame = new android.graphics.Rect();
        root.getWindowVisibleDisplayFrame(frame);

        root.layout(0, 0, frame.width(), frame.bottom * 2);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(frame.bottom, root.getPaddingBottom());

        // Back at the frame's height, the padding drops to 0 and the decor view regains the
        // immersive sticky flag.
        root.layout(0, 0, frame.width(), frame.bottom);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(0, root.getPaddingBottom());
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
    }

    @Test
    public void withoutOtherAppsDocumentsPickerStartsAndClipDataUrisComeBack() {
        openWebView();
        // With no camera or gallery app registered, no option sheet appears, and a documents
        // picker is started directly.
        assertTrue(chrome().onShowFileChooser(webView(), this::answer, params(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "image/png", "image/jpeg")));

        assertNull(ShadowDialog.getLatestDialog());
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        assertEquals("image/*", started.intent.getType());
        assertTrue(started.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        Uri a = Uri.parse("content://docs/a");
        Uri b = Uri.parse("content://docs/b");
        Intent result = new Intent();
        // A multiple selection comes back as ClipData, and both URIs are delivered in one answer,
        // in order.
        ClipData clip = ClipData.newRawUri("", a);
        clip.addItem(new ClipData.Item(b));
        result.setClipData(clip);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);

        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[]{a, b}, answers.get(0));
    }

    @Test
    public void sheetCameraOptionSendsPhotoFileUri() {
        // Registering apps for image capture and pick makes the chooser show the option sheet
        // instead of starting a picker straight away.
        handle(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "camera");
        handle(new Intent(Intent.ACTION_PICK), "gallery");
        openWebView();
        chrome().onShowFileChooser(webView(), this::answer, params(WebChromeClient.FileChooserParams.MODE_OPEN, "image/*"));
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.file_option).getVisibility());

        // The camera option closes the sheet and starts image capture with an output URI from the
        // app's file provider, and nothing is answered until the result arrives.
        sheet.findViewById(R.id.camera_option).performClick();
        idle();

        assertFalse(sheet.isShowing());
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.vblink777.game.fileProvider", output.getAuthority());
        assertTrue(answers.isEmpty());

        // The camera result carries no data, yet the answer is a file URI under the cache's image
        // folder, so it comes from the file the screen set up itself.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(1, answers.size());
        assertEquals("file", answers.get(0)[0].getScheme());
        assertTrue(answers.get(0)[0].getPath().startsWith(activity.getCacheDir().getAbsolutePath() + "/image/"));
    }

    @Test
    public void sheetOffersNoCameraForOtherTypesAndCancelAnswersNull() {
        handle(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "camera");
        handle(new Intent(Intent.ACTION_PICK), "gallery");
        openWebView();
        // A PDF accept type hides the camera option; cancelling the sheet then answers null
        // exactly once, so the page's callback is not left waiting.
        chrome().onShowFileChooser(webView(), this::answer, params(WebChromeClient.FileChooserParams.MODE_OPEN, "application/pdf"));
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, sheet.findViewById(R.id.camera_option).getVisibility());

        sheet.cancel();
        idle();

        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }

    @Test
    public void galleryWithoutAcceptTypesTakesAnyTypeAndReturnsEverySelection() {
        handle(new Intent(Intent.ACTION_PICK), "gallery");
        openWebView();
        chrome().onShowFileChooser(webView(), this::answer, params(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, ""));
        ShadowDialog.getLatestDialog().findViewById(R.id.file_option).performClick();
        idle();

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("*/*", started.intent.getType());
        assertFalse(started.intent.hasExtra(Intent.EXTRA_MIME_TYPES));
        Uri a = Uri.parse("content://media/a");
        Uri b = Uri.parse("content://media/b");
        // The result carries both data and ClipData starting with the same URI, and the expected
        // answer a, b shows that a appears once, not twice.
        Intent result = new Intent().setData(a);
        ClipData clip = ClipData.newRawUri("", a);
        clip.addItem(new ClipData.Item(b));
        result.setClipData(clip);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);

        assertArrayEquals(new Uri[]{a, b}, answers.get(0));
    }

    @Test
    public void cancelledGalleryResultAnswersNull() {
        handle(new Intent(Intent.ACTION_PICK), "gallery");
        openWebView();
        chrome().onShowFileChooser(webView(), this::answer, params(WebChromeClient.FileChooserParams.MODE_OPEN, "image/*"));
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, sheet.findViewById(R.id.camera_option).getVisibility());
        sheet.findViewById(R.id.file_option).performClick();
        idle();

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);

        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }

    /**
     * Records every callback value, null included, so tests can count the replies.
     */
    private void answer(Uri[] uris) {
        answers.add(uris);
    }

    /**
     * Makes the package manager resolve the intent to a made-up app, which decides which options
     * the sheet offers.
     */
    private void handle(Intent intent, String app) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.other." + app;
        info.activityInfo.name = "com.other." + app + ".Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /**
     * Only mode and accept types carry meaning here: capture is off, there is no title or hint,
     * and createIntent returns null, so the intents checked come from the screen itself.
     */
    private static WebChromeClient.FileChooserParams params(int mode, String... acceptTypes) {
        return new WebChromeClient.FileChooserParams() {
            @Override
            public int getMode() {
                return mode;
            }

            @Override
            public String[] getAcceptTypes() {
                return acceptTypes;
            }

            @Override
            public boolean isCaptureEnabled() {
                return false;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }

            @Override
            public Intent createIntent() {
                return null;
            }
        };
    }

    /**
     * Opens the screen with the close bar and an empty colour, then shows it, idling after each
     * step so the fragment is visible before a test touches it.
     */
    private void openWebView() {
        JsbInterface.openWebView(URL, "", true);
        idle();
        JsbInterface.showWebView();
        idle();
    }

    /**
     * Yields null when no screen is open, which the close tests rely on.
     */
    private WebViewFragment fragment() {
        return (WebViewFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Looks ids up inside the fragment's own view, so a screen must be open.
     */
    private View view(int id) {
        return fragment().getView().findViewById(id);
    }

    private MyWebView webView() {
        return (MyWebView) view(R.id.web_view);
    }

    private WebChromeClient chrome() {
        return shadowOf(webView()).getWebChromeClient();
    }

    /**
     * Runs everything already queued on the main looper without advancing its clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
