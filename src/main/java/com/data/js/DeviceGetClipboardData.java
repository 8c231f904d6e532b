/*
 * Gson shape of a clipboard message: the JSON key "class" fills mClass, and args carries the
 * clipboard text.
 */
package com.data.js;

import com.google.gson.annotations.SerializedName;

public class DeviceGetClipboardData {
    @SerializedName("class")
    public String mClass;
    public String function;
    public DeviceGetClipboardArgsData args;

    public static class DeviceGetClipboardArgsData {
        public String clipboard;
    }
}
