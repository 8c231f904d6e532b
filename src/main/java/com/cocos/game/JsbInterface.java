/*
 * Bridges calls from the game's script layer to Android. Each public static method either acts on
 * the stored AppActivity (web view, clipboard, orientation, screen, URLs) or forwards to one
 * shared DownloadBridge. Results travel back as data objects handed to AppActivity.sendObjectToJs.
 * init must run first, because every other method dereferences the appActivity and downloadBridge
 * fields it sets. UI work is posted with runOnUiThread, while device info is gathered on a new
 * thread and returned as the JSON string built by getDeviceInfo. The replies built in getClipboard
 * and getInfo set an mClass and function pair naming the call they answer.
 */
package com.cocos.game;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.cocos.lib.CocosHelper;
import com.data.js.DeviceGetClipboardData;
import com.data.js.DeviceInfoData;
import com.data.js.DownloadCreateDownloadData;
import com.data.js.DownloadEventListenerData;
import com.data.js.DownloadFileEventListenerData;
import com.data.js.ZipDecompressCallbackData;
import com.data.js.ZipDecompressData;
import com.game.ui.AppActivity;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;

import app.download.DownloadBridge;
import crash.CrashReporter;

public class JsbInterface {
    /**
     * Set only by init, and read by every method that reaches the activity.
     */
    static AppActivity appActivity;
    /**
     * One bridge shared by all download, cancel and unzip calls; its two sinks are wired in init.
     */
    static DownloadBridge downloadBridge;
    /**
     * Copied unchanged into the nativeType field of each device info reply.
     */
    static String nativeType = "1";

    /**
     * Stores the activity and creates a fresh bridge whose event sink and file event sink both
     * pass their data straight to AppActivity.sendObjectToJs. Calling it again replaces both
     * fields, so later calls reach only the new bridge.
     */
    public static void init(AppActivity activity) {
        appActivity = activity;
        downloadBridge = new DownloadBridge();
        downloadBridge.setEventSink(new DownloadBridge.DownloadEventSink() {
            @Override
            public void onEvent(DownloadEventListenerData data) {
                AppActivity.sendObjectToJs(data);
            }
        });

        downloadBridge.setFileEventSink(new DownloadBridge.DownloadFileEventSink() {
            @Override
            public void onFileEvent(DownloadFileEventListenerData data) {
                AppActivity.sendObjectToJs(data);
            }
        });
    }

    /**
     * Uses an empty title and needClose set to false.
     */
    public static void openWebView(String url) {
        openWebView(url, "", false);
    }

    public static void openWebView(String url, String title, boolean needClose) {
        appActivity.addWebViewFragment(url, title, needClose);
    }

    public static void closeWebView() {
        appActivity.closeWebViewFragment();
    }

    public static void showWebView() {
        AppActivity.showWebView();
    }

    public static void quit() {
        appActivity.finish();
    }

    /**
     * Reads on the UI thread and answers asynchronously through sendObjectToJs instead of a return
     * value, so the caller must wait for the Device/getClipboard reply.
     */
    public static void getClipboard() {
        appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String clipboard = "";
                try {
                    ClipboardManager clipboardManager = (ClipboardManager) appActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                    // Each link of the chain is checked because a missing clip, or an empty one,
                    // has no item 0 to read.
                    if (clipboardManager != null && clipboardManager.getPrimaryClip() != null && clipboardManager.getPrimaryClip().getItemCount() > 0 && clipboardManager.getPrimaryClip().getItemAt(0) != null) {
                        clipboard = clipboardManager.getPrimaryClip().getItemAt(0).getText().toString();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Because this runs in finally, a reply is sent on every path: an empty
                    // clipboard, a missing service or an exception while reading all give the
                    // empty string.
                    DeviceGetClipboardData getClipboardData = new DeviceGetClipboardData();
                    getClipboardData.mClass = "Device";
                    getClipboardData.function = "getClipboard";
                    getClipboardData.args = new DeviceGetClipboardData.DeviceGetClipboardArgsData();
                    getClipboardData.args.clipboard = clipboard;
                    AppActivity.sendObjectToJs(getClipboardData);
                }
            }
        });
    }

    public static void setClipboard(String text) {
        appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ClipboardManager clipboardManager = (ClipboardManager) appActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                    // "jsToNative" is only the clip's label; the text argument is the content
                    // other apps paste.
                    clipboardManager.setPrimaryClip(ClipData.newPlainText("jsToNative", text));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void setKeepScreenOn(boolean isON) {
        appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CocosHelper.setKeepScreenOn(isON);
            }
        });
    }

    public static void lockOrientation(boolean isPortal) {
        appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Portrait is fixed, while landscape uses the sensor variant, so the screen can
                // follow the device between the two landscape directions.
                appActivity.setRequestedOrientation(isPortal ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        });
    }

    public static void downloadFile(String url, String filePath) {
        downloadBridge.downloadFile(url, filePath);
    }

    public static void downloadAbort(String id) {
        downloadBridge.cancelDownload(id);
    }

    public static void downloadPause(String id) {
        // Pausing goes through the same cancelDownload call as an abort.
        downloadAbort(id);
    }

    public static void downloadResume(String id) {
        // Resuming is the same startDownload call used for a first start with this id.
        startDownload(id);
    }
    public static void openURL(String url) {
        appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Whatever app handles ACTION_VIEW for the parsed URI opens it; if none
                    // exists, startActivity throws ActivityNotFoundException, which the catch
                    // swallows, so no reply reaches the script.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    appActivity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void getInfo() {
        // A worker thread is needed because getDeviceInfo asks AdvertisingIdClient for the
        // advertising ID, a blocking call that must not run on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DeviceInfoData deviceInfoData = new DeviceInfoData();
                deviceInfoData.mClass = "Device";
                deviceInfoData.function = "info";
                deviceInfoData.args = new DeviceInfoData.DeviceInfoArgs();
                deviceInfoData.args.info = getDeviceInfo(appActivity);
                Log.d("deviceInfo", deviceInfoData.args.info + "");
                AppActivity.sendObjectToJs(deviceInfoData);
            }
        }).start();
    }

    /**
     * Packs the arguments into a Download/create request for the bridge; the path argument travels
     * as fileName.
     */
    public static void createDownload(String id, String url, String path, int timeout, int priority, int retry, int retryInterval) {
        DownloadCreateDownloadData data = new DownloadCreateDownloadData();
        data.mClass = "Download";
        data.function = "create";
        data.args = new DownloadCreateDownloadData.DownloadCreateDownloadArgs();
        data.args.id = id;
        data.args.url = url;
        data.args.fileName = path;
        data.args.timeout = timeout;
        data.args.priority = priority;
        data.args.retry = retry;
        data.args.retryInterval = retryInterval;
        downloadBridge.createDownload(data);
    }

    public static void startDownload(String id) {
        downloadBridge.startDownload(id);
    }

    public static void zipDecompress(String id, String sourcePath, String targetPath) {
        ZipDecompressData data = new ZipDecompressData();
        data.mClass = "Zip";
        data.function = "decompress";
        data.args = new ZipDecompressData.ZipDecompressArgs();
        data.args.id = id;
        data.args.fileName = sourcePath;
        data.args.targetPath = targetPath;
        // The callback sends a reply whose status is "suc" when success is true and "fail"
        // otherwise. Its data variable is a new object, separate from the request above.
        downloadBridge.decompress(data, new DownloadBridge.DecompressResultCallback() {
            @Override
            public void onResult(String id, boolean success) {
                ZipDecompressCallbackData data = new ZipDecompressCallbackData();
                data.args.id = id;
                data.args.status = success ? "suc"  : "fail";
                AppActivity.sendObjectToJs(data);
            }
        });
    }

    public static void recordException(String str) {
        Log.d("CrashReportInfo", "js call native exception->" + str);
        // Wrapping the text in a new Exception gives the reporter a throwable whose stack trace
        // points at this bridge call.
        CrashReporter.report(new Exception(str));
    }

    /**
     * Fills one DeviceInfoArgsData field by field and returns it serialized by Gson. The logged
     * time cost covers the whole method, including the advertising ID lookup.
     */
    private static String getDeviceInfo(Activity activity) {
        long curTime = System.currentTimeMillis();
        DeviceInfoData.DeviceInfoArgsData deviceInfoArgsData = new DeviceInfoData.DeviceInfoArgsData();
        deviceInfoArgsData.platform = "android";

        // The ID is cached. The first call reads ANDROID_ID and saves it under k_uuid, and later
        // calls return the saved value without asking the system again. apply writes to disk
        // asynchronously.
        SharedPreferences sharedPreferences = activity.getSharedPreferences("my_sp", Context.MODE_PRIVATE);
        String uuid = sharedPreferences.getString("k_uuid", "");
        if (uuid.isEmpty()) {
            uuid = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putString("k_uuid", uuid);
            edit.apply();
        }
        deviceInfoArgsData.uuid = uuid;
        // network
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // network keeps the data class's default when no network is active or connecting. Every
        // connected type other than WiFi, such as mobile or Ethernet, is reported as Cell.
        if (null != activeNetworkInfo && activeNetworkInfo.isConnectedOrConnecting()) {
            if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                deviceInfoArgsData.network = "WiFi";
            } else {
                deviceInfoArgsData.network = "Cell";
            }
        }
        // osversion
        String releaseVersion = android.os.Build.VERSION.RELEASE;
        deviceInfoArgsData.systemVersionName = releaseVersion;
        // osversioncode
        int versionCode = android.os.Build.VERSION.SDK_INT;
        // versionCode and androidSdkVersion both hold SDK_INT, for example "33" on API level 33.
        deviceInfoArgsData.versionCode = String.valueOf(versionCode);
        String model = android.os.Build.MODEL;
        deviceInfoArgsData.model = model;
        // android resolution
        WindowManager manager = activity.getWindow().getWindowManager();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = manager.getDefaultDisplay();
        // getRealMetrics includes the system bar areas, so a 1080 by 2400 panel reports
        // "1080*2400" whatever bars are shown.
        display.getRealMetrics(displayMetrics);
        deviceInfoArgsData.resolution = displayMetrics.widthPixels + "*" + displayMetrics.heightPixels;
        // memory
        ActivityManager am = (ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        long totalMemory = mi.totalMem;
        // totalMem is in bytes, so two divisions by 1024 give mebibytes: 4294967296 bytes becomes
        // "4096".
        deviceInfoArgsData.memory = String.valueOf(totalMemory / 1024 / 1024);
        // operator
        String networkOperatorName = ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
        deviceInfoArgsData.operator = networkOperatorName;
        String packageName = "com.example.game";
        deviceInfoArgsData.packageName = packageName;

        Configuration config = activity.getResources().getConfiguration();
        String language = config.locale.getLanguage();
        String country = config.locale.getCountry();
        // Language "en" with country "US" gives "en-US", and an empty country leaves just "en".
        String lang = language + (country.isEmpty() ? "" : "-" + country);
        deviceInfoArgsData.lang = lang;

        String appVersionName = releaseVersion;
        deviceInfoArgsData.version = appVersionName;
        deviceInfoArgsData.androidSdkVersion = String.valueOf(versionCode);

        long installSecondTime = 0;
        try {
            Context mContext = activity.getApplicationContext();
            PackageManager pm = mContext.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(activity.getPackageName(), 0);
            long firstInstallTime = pi.firstInstallTime;
            // Stores the first install time in seconds and leaves 0 when the package lookup fails.
            installSecondTime = firstInstallTime / 1000;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        deviceInfoArgsData.installTime = String.valueOf(installSecondTime);
        // Stays 0 below API 28, or when the window has no insets or no cutout.
        int safeArea = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowInsets windowInsets = activity.getWindow().getDecorView().getRootWindowInsets();
            // getRootWindowInsets is null until the decor view is attached to a window.
            if (windowInsets != null) {
                DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                if (displayCutout != null) {
                    // Each nonzero inset overwrites the previous one in the order left, top,
                    // right, bottom, so the last nonzero side wins: top 80 with bottom 40 gives
                    // "40".
                    if (displayCutout.getSafeInsetLeft() > 0) {
                        safeArea = displayCutout.getSafeInsetLeft();
                    }
                    if (displayCutout.getSafeInsetTop() > 0) {
                        safeArea = displayCutout.getSafeInsetTop();
                    }
                    if (displayCutout.getSafeInsetRight() > 0) {
                        safeArea = displayCutout.getSafeInsetRight();
                    }
                    if (displayCutout.getSafeInsetBottom() > 0) {
                        safeArea = displayCutout.getSafeInsetBottom();
                    }
                }
            }
        }
        deviceInfoArgsData.safeArea = String.valueOf(safeArea);

        try {
            // substring(9) keeps everything after the first nine characters, here "17.2". The
            // catch covers the StringIndexOutOfBoundsException a shorter literal would raise.
            String version = "8.1.0.12_17.2".substring(9);
            if (version != null && !version.isEmpty()) {
                deviceInfoArgsData.nativeVersion = version;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        deviceInfoArgsData.nativeType = nativeType;
        deviceInfoArgsData.appVersionCode = String.valueOf(37);

        try {
            deviceInfoArgsData.appVersionName = "8.1.0.12";
        } catch (Exception e) {
            e.printStackTrace();
        }

        String advID = "";
        // The advertising ID is read only when Play services report SUCCESS; otherwise, or if the
        // lookup throws, ad_id is sent as an empty string.
        int gmsResult = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        if (gmsResult == ConnectionResult.SUCCESS) {
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                advID = adInfo.getId();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A fresh read, unlike uuid, which can hold the value cached by an earlier call.
        String android_id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        deviceInfoArgsData.android_id = android_id;
        deviceInfoArgsData.ad_id = advID;
        deviceInfoArgsData.country_code = country;
        deviceInfoArgsData.brand = android.os.Build.BRAND;
        // http.agent is the system's default HTTP user agent property, and is null if that
        // property is unset.
        deviceInfoArgsData.user_agent = System.getProperty("http.agent");

        long finishTime = System.currentTimeMillis();
        Log.d("deviceInfo", "time cost->" + (finishTime - curTime));
        return new Gson().toJson(deviceInfoArgsData);
    }
}
