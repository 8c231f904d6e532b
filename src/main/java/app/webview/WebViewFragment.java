/*
 * Hosts a web view that loads a page path taken from the fragment arguments and passes page
 * messages, load completion and close taps on to a listener set by the host. When the page asks
 * for files, it offers camera capture, a pick intent or a generic content picker, either through a
 * bottom sheet or directly. It then hands the chosen Uris to the stored callback in
 * onActivityResult, using request codes 1, 2 and 3. Full-screen custom views go into an overlay
 * container while the requested orientation is saved and later restored. A global layout listener
 * pads the root view around the soft keyboard and hides the system bars again when the keyboard
 * closes.
 */
package app.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.game.ui.wiget.MyWebView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.vblink777.game.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import com.vblink777.game.databinding.FileChooserSheetBinding;
import com.vblink777.game.databinding.WebViewLayoutBinding;

public class WebViewFragment extends Fragment {

    /**
     * Passed to loadUrl in onCreateView; when null or empty, no page is loaded.
     */
    private String gamePath;
    /**
     * Parsed with Color.parseColor; a string it cannot parse is ignored and the default background
     * stays.
     */
    private String backgroundColor;
    /**
     * Set in onCreateView and set to null in onDestroy; onPause and onResume dereference it
     * without a check.
     */
    private MyWebView webView;
    private WebViewListener listener;
    private boolean showCloseButton = false;

    /**
     * Callback from the page's latest file chooser request; the chooser paths answer it with the
     * picked Uris, or with null when nothing was chosen or launching failed.
     */
    ValueCallback<Uri[]> filePathCallback;
    /**
     * Orientation requested before a custom view went full screen, restored when it hides;
     * unspecified until the first custom view is shown.
     */
    int savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private WebViewLayoutBinding binding;
    /**
     * Absolute path of the file created for the last camera capture; the result for request code 1
     * is built from this path.
     */
    String cameraImagePath;

    /**
     * Creates an empty .jpg in the cache's image folder, named JPEG_ plus a yyyyMMdd_HHmmss
     * timestamp and an underscore; createTempFile adds a random part, so two calls in the same
     * second still give different files.
     */
    private File createImageFile() throws IOException {
        @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";

        File dir = new File(getActivity().getCacheDir().getAbsolutePath() + "/image");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File file = File.createTempFile(
                imageFileName,
                ".jpg",
                dir
        );

        // Stored in a field because the result for request code 1 is built from this path, not
        // from the returned Intent.
        cameraImagePath = file.getAbsolutePath();

        return file;
    }

    private String buildMimeType(String[] mimeTypes) {
        if (mimeTypes == null || mimeTypes.length <= 0) {
            return "*/*";
        }
        if (mimeTypes.length == 1) {
            return mimeTypes[0];
        } else {
            String mimeTypePrefix = "";
            for (String mimeType : mimeTypes) {
                int index = mimeType.indexOf("/");
                // Entries without a slash, such as ".pdf", are skipped and do not affect the
                // shared prefix.
                if (!mimeType.isEmpty() && index != -1) {
                    String prefix = mimeType.substring(0, index);
                    if (prefix == null || prefix.isEmpty()) {
                        continue;
                    } else if (mimeTypePrefix.isEmpty() || mimeTypePrefix.equals(prefix)) {
                        mimeTypePrefix = prefix;
                    } else {
                        // 如果列表中有不同前缀类型的文件类型
                        return "*/*";
                    }
                }
            }
            // All typed entries share one prefix here, so the result is a wildcard within that
            // prefix.
            return mimeTypePrefix + "/*";
        }
    }

    /**
     * Points the camera's output at a FileProvider Uri for a new cache file and starts request
     * code 1; if the file cannot be created, it shows the error and answers the callback with
     * null.
     */
    private void onCameraOptionClick(AtomicBoolean hasValue, BottomSheetDialog bottomSheetDialog, Intent cameraOption, View view) {
        // hasValue has to be set before cancel(), because cancel runs the sheet's cancel listener,
        // which would otherwise answer the callback with null.
        hasValue.set(true);
        bottomSheetDialog.cancel();

        try {
            File photoFile = createImageFile();
            // The authority string has to match a FileProvider declared for the app, and the cache
            // image folder has to be among its configured paths.
            cameraOption.putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(getActivity(),
                            "com.vblink777.game.fileProvider",
                            photoFile));
            startActivityForResult(cameraOption, 1);
        } catch (IOException e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
            }
        }
    }

    /**
     * Starts the ACTION_PICK intent built in openFileChooser as request code 2, with the same
     * order as the camera option: set the flag, then cancel.
     */
    private void onFileOptionClick(AtomicBoolean hasValue, BottomSheetDialog bottomSheetDialog, Intent fileOption, View view) {
        hasValue.set(true);
        bottomSheetDialog.cancel();
        startActivityForResult(fileOption, 2);
    }

    /**
     * Sets the flag and cancels the sheet, then hands over to launchContentPicker, which uses
     * request code 3.
     */
    private void onContentOptionClick(AtomicBoolean hasValue, BottomSheetDialog bottomSheetDialog, String mimeType, String[] mimeTypes, boolean allowMultiple, View view) {
        hasValue.set(true);
        bottomSheetDialog.cancel();
        launchContentPicker(mimeType, mimeTypes, allowMultiple);
    }

    /**
     * Clears any earlier custom view from the overlay, shows the overlay and fills it with the new
     * view, centered; onHideCustomView hides the overlay again.
     */
    private void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        Log.d("webViewLog", "view HardwareAccelerated->" + view.isHardwareAccelerated());

        binding.customViewContainer.removeAllViews();
        binding.customViewContainer.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        binding.customViewContainer.addView(view, layoutParams);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * The argument keys written here have to match the ones read in onCreate.
     */
    public static WebViewFragment newInstance(String gamePath, String backgroundColor, boolean showCloseButton) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString("key_game_file_path", gamePath);
        args.putString("key_web_view_background", backgroundColor);
        args.putBoolean("key_show_close_btn", showCloseButton);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds an ACTION_GET_CONTENT intent limited to openable items; the reduced type goes to
     * setType and the full list to EXTRA_MIME_TYPES. If no activity can handle it, the exception
     * is caught and the callback gets null.
     */
    private void launchContentPicker(String mimeType, String[] mimeTypes, boolean allowMultiple) {
        Intent docOption = new Intent(Intent.ACTION_GET_CONTENT);
        docOption.addCategory(Intent.CATEGORY_OPENABLE);
        docOption.setType(mimeType);
        if (mimeTypes != null && mimeTypes.length > 0) {
            docOption.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }
        if (allowMultiple) {
            docOption.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        try {
            startActivityForResult(docOption, 3);
        } catch (Exception e) {
            e.printStackTrace();
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
            }
        }
    }

    /**
     * Sets immersive sticky full screen: the status and navigation bars are hidden, layout acts as
     * if they were absent, and a swipe brings them back only for a short time.
     */
    @SuppressLint("InlinedApi")
    void hideSystemUi(Window window) {
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY // 沉浸式，可 swipe 和 reopen 手势
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE // navigation 状态为透明，但 Layout 依然处于 full-screen，而不是 non-full-screen 的状态
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION // 过渡动画的水晶幕布
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN // 过渡动画的 status bar
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION //隐藏系统导航栏
                | View.SYSTEM_UI_FLAG_FULLSCREEN); //隐藏状态栏
    }

    /**
     * Routes results by request code: 1 is the camera, 2 the pick intent, 3 the content picker.
     * Any result that is not OK is answered with null, and other codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // The camera writes into the file made by createImageFile, so the result is a file
                // Uri for that path.
                Uri[] results = new Uri[]{Uri.fromFile(new File(cameraImagePath))};
                filePathCallback.onReceiveValue(results);
            } else {
                filePathCallback.onReceiveValue(null);
            }
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri uri = data.getData();
                // With multiple selection every picked item is in ClipData, the first one often
                // also in getData.
                ClipData clipData = data.getClipData();
                // ClipData is used when it has items, so every item of a multiple selection is
                // passed on; a single pick falls back to getData.
                if (clipData != null && clipData.getItemCount() > 0) {
                    Uri[] uris = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < uris.length; i++) {
                        uris[i] = clipData.getItemAt(i).getUri();
                    }
                    filePathCallback.onReceiveValue(uris);
                } else if (uri != null) {
                    Uri[] uris = new Uri[]{uri};
                    filePathCallback.onReceiveValue(uris);
                } else {
                    filePathCallback.onReceiveValue(null);
                }
            } else {
                filePathCallback.onReceiveValue(null);
            }
        } else if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // A picker may return one item in getData, several in ClipData, or both, so both
                // are collected, each Uri once.
                ArrayList<Uri> arrayList = new ArrayList<>();
                Uri uri = data.getData();
                if (uri != null) {
                    arrayList.add(uri);
                }
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        // contains compares Uris with equals, so an item that getData already
                        // returned is not added twice: getData A with clip items A and B gives [A,
                        // B].
                        if (!arrayList.contains(item.getUri())) {
                            arrayList.add(item.getUri());
                        }
                    }
                }
                // An empty selection is reported as null, not as an empty array.
                if (arrayList.isEmpty()) {
                    filePathCallback.onReceiveValue(null);
                } else {
                    Uri[] resultUris = new Uri[arrayList.size()];
                    filePathCallback.onReceiveValue(arrayList.toArray(resultUris));
                }
            } else {
                filePathCallback.onReceiveValue(null);
            }
        }
    }

    /**
     * Without arguments the defaults stay: no page path, no background color and the close button
     * hidden.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            gamePath = getArguments().getString("key_game_file_path");
            backgroundColor = getArguments().getString("key_web_view_background");
            showCloseButton = getArguments().getBoolean("key_show_close_btn");
        }
    }

    /**
     * Inflates the layout, sets up the close button and the web view's event listener, applies the
     * background color and then loads the page. The host listener can be absent at any time, so
     * each forwarded event checks it for null.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = WebViewLayoutBinding.inflate(inflater);
        binding.closeContainer.setVisibility(showCloseButton ? View.VISIBLE : View.GONE);
        binding.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCloseClick();
                }
            }
        });
        webView = binding.webView;
        webView.setOnEventlistener(new MyWebView.EventListener() {
            @Override
            public void onPageMessage(String data) {
                if (listener != null) {
                    listener.onPageMessage(data);
                }
            }

            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                // The current orientation is saved before it is unlocked, so onHideCustomView can
                // restore it; unspecified lets the full-screen view follow the device rotation.
                savedOrientation = getActivity().getRequestedOrientation();
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                showCustomView(view, callback);
            }

            @Override
            public void onHideCustomView() {
                getActivity().setRequestedOrientation(savedOrientation);
                binding.customViewContainer.removeAllViews();
                binding.customViewContainer.setVisibility(View.GONE);
            }

            @Override
            public void onPageLoaded(final String url) {
                // The web view is null after onDestroy; the listener is called 16 ms later, about
                // one frame at 60 frames per second.
                if (webView != null) {
                    webView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onPageLoaded(url);
                            }
                        }
                    }, 16);
                }
            }

            @Override
            public void onShowFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // Stored before the chooser opens, so the sheet, the pickers and onActivityResult
                // all answer this request.
                WebViewFragment.this.filePathCallback = filePathCallback;
                try {
                    openFileChooser(fileChooserParams);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (WebViewFragment.this.filePathCallback != null) {
                        WebViewFragment.this.filePathCallback.onReceiveValue(null);
                    }
                }
            }

            @Override
            public void onReceivedTitle(String title) {
                // Takes the title from webView.getTitle(), not from the title parameter.
                binding.titleText.setText(webView.getTitle());
            }
        });
        // Color.parseColor throws on an unknown string; the exception is only logged, so the
        // default background stays.
        if (backgroundColor != null && !backgroundColor.isEmpty()) {
            try {
                webView.setBackgroundColor(Color.parseColor(backgroundColor));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (gamePath != null && !gamePath.isEmpty()) {
            webView.loadUrl(gamePath);
        }
        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Resets the soft input mode set in onViewCreated and removes the keyboard layout
            // listener from the window's observer, into which the view's own observer is merged
            // once the view is attached.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            treeObserver = getActivity().getWindow().getDecorView().getViewTreeObserver();
            if (treeObserver != null && treeObserver.isAlive()) {
                treeObserver.removeOnGlobalLayoutListener(layoutListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The web view is destroyed and the field is set to null, so later onPageLoaded events
        // skip posting.
        webView.destroy();
        webView = null;
    }

    /**
     * Sends the page a 'pause' DOM event on document, then pauses the web view.
     */
    @Override
    public void onPause() {
        super.onPause();
        webView.evaluateJavascript("javascript:document.dispatchEvent(new Event('pause'))", null);
        webView.onPause();
    }

    /**
     * Resumes the super class, sends the page a 'resume' DOM event, then resumes the web view;
     * evaluateJavascript runs the script asynchronously.
     */
    @Override
    public void onResume() {
        super.onResume();
        webView.evaluateJavascript("javascript:document.dispatchEvent(new Event('resume'))", null);
        webView.onResume();
    }

    /**
     * Observer the keyboard listener is registered on in onViewCreated; onDestroy replaces it with
     * the decor view's observer before removing the listener.
     */
    ViewTreeObserver treeObserver;

    /**
     * ADJUST_PAN lets the window pan for the keyboard; the layout listener added here is removed
     * in onDestroy.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        rootView = view;
        treeObserver = view.getViewTreeObserver();
        treeObserver.addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * On each layout pass, compares the visible display frame with the root view's height.
     * Example: root 2000 px tall with a visible frame of 1100 px, which is below 1500, so the
     * keyboard counts as shown and the padding keeps content inside the frame.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (rootView != null) {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);

                // A visible frame shorter than three quarters of the root view is taken to mean
                // the keyboard is shown.
                float kbHeight = rootView.getHeight() * 0.75F;
                if (r.height() < kbHeight) {//键盘弹出
                    int left = r.left;
                    int top = r.top;
                    // Right and bottom padding are the strips of the root view that lie outside
                    // the visible frame.
                    int right = rootView.getWidth() - r.right;
                    int bottom = rootView.getHeight() - r.bottom;
                    rootView.setPadding(left, top, right, bottom);
                } else {//键盘收起
                    // The system bars are hidden again each time the frame returns to full size.
                    hideSystemUi(getActivity().getWindow());
                    rootView.setPadding(0, 0, 0, 0);
                }
            }
        }
    };

    /**
     * Fragment root saved in onViewCreated; while it is null, the layout listener does nothing.
     */
    View rootView;

    /**
     * Turns the page's accept types into a reduced type and a full list, then checks whether a
     * pick activity and, for image types, a camera can be resolved. If either can, a bottom sheet
     * offers them together with the content picker, which is always shown; otherwise the content
     * picker starts directly.
     */
    public void openFileChooser(WebChromeClient.FileChooserParams fileChooserParams) {
        String[] acceptTypes = fileChooserParams.getAcceptTypes();
        // A file input without accept gives a single empty type, which means any type.
        String[] mimeTypes = acceptTypes.length == 1 && acceptTypes[0].isEmpty() ? new String[0] : acceptTypes;
        String mimeType = buildMimeType(mimeTypes);
        boolean allowMultiple = fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
        boolean hasImage = false, hasVideo = false;

        for (String mType : mimeTypes) {
            if (mType.startsWith("image")) {
                hasImage = true;
            }
            if (mType.startsWith("video")) {
                hasVideo = true;
            }
        }

        Intent fileOption = new Intent(Intent.ACTION_PICK);
        fileOption.setType(mimeType);
        if (mimeTypes.length > 0) {
            fileOption.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }
        if (allowMultiple) {
            fileOption.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        // resolveActivity returns null when no installed app handles the pick intent; the file
        // option is then hidden.
        ComponentName fileComp = fileOption.resolveActivity(getActivity().getPackageManager());

        Intent cameraOption = null;
        ComponentName cameraComp = null;
        if (hasImage) {
            cameraOption = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraComp = cameraOption.resolveActivity(getActivity().getPackageManager());
        }

        if ((cameraOption != null && cameraComp != null) || fileComp != null) {
            // Shared by every option; each one sets it before it cancels the sheet, so the cancel
            // listener answers null only when the sheet is dismissed without a choice.
            AtomicBoolean hasValue = new AtomicBoolean(false);
            BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getActivity(), R.style.File_Chooser_Dialog);
            bottomSheetDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (!hasValue.get()) {
                        if (filePathCallback != null) {
                            filePathCallback.onReceiveValue(null);
                        }
                    }
                }
            });

            FileChooserSheetBinding fileChooserSheetBinding = FileChooserSheetBinding.inflate(getActivity().getLayoutInflater());
            if (cameraComp != null) {
                // Effectively final copy so the lambda can capture it.
                Intent finalCameraOption = cameraOption;
                fileChooserSheetBinding.cameraOption.setOnClickListener(view -> onCameraOptionClick(hasValue, bottomSheetDialog, finalCameraOption, view));
            } else {
                fileChooserSheetBinding.cameraOption.setVisibility(View.GONE);
            }

            if (fileComp != null) {
                fileChooserSheetBinding.fileOption.setOnClickListener(view -> onFileOptionClick(hasValue, bottomSheetDialog, fileOption, view));
            } else {
                fileChooserSheetBinding.fileOption.setVisibility(View.GONE);
            }

            fileChooserSheetBinding.contentOption.setOnClickListener(view -> onContentOptionClick(hasValue, bottomSheetDialog, mimeType, mimeTypes, allowMultiple, view));

            // Opens the sheet fully expanded and not draggable; it can still be cancelled, which
            // runs the cancel listener above.
            bottomSheetDialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
            bottomSheetDialog.getBehavior().setDraggable(false);

            bottomSheetDialog.setContentView(fileChooserSheetBinding.getRoot());
            bottomSheetDialog.show();
        } else {
            launchContentPicker(mimeType, mimeTypes, allowMultiple);
        }
    }

    /**
     * Events that arrive while no listener is set are dropped, because each forwarding site checks
     * for null.
     */
    public void setListener(WebViewListener listener) {
        this.listener = listener;
    }
}
