/*
 * Gson shapes of a device-info message: the outer object names class and function, and args.info
 * holds a second JSON document built from DeviceInfoArgsData. A reader therefore parses twice,
 * first the message and then the info string, as DeviceCallsTest does.
 */
package com.data.js;

import com.google.gson.annotations.SerializedName;

public class DeviceInfoData {
    @SerializedName("class")
    public String mClass;
    public String function;
    public DeviceInfoArgs args;

    public static class DeviceInfoArgs {
        /**
         * The device info as a JSON string made from DeviceInfoArgsData.
         */
        public String info;
    }

    /**
     * Every field is a String, so numeric values such as versionCode or memory travel quoted; the
     * tests expect resolution as digits*digits, as in "1080*1920".
     */
    public static class DeviceInfoArgsData {
        public String platform;
        public String uuid;
        public String network;
        public String systemVersionName;
        public String versionCode;
        public String model;
        public String resolution;
        public String memory;
        public String operator;
        public String packageName;
        public String lang;
        public String version;
        public String androidSdkVersion;
        public String installTime;
        public String safeArea;
        public String nativeVersion;
        public String nativeType;
        public String appVersionCode;
        public String appVersionName;
        /**
         * Snake-case names from here on become JSON keys exactly as written, since no
         * SerializedName renames them.
         */
        public String android_id;
        public String ad_id;
        public String country_code;
        public String brand;
        public String user_agent;
    }
}
