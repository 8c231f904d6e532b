/*
 * Gson shape of a DownloadFile event; the tests expect state 4 with status 200 on success or 0 on
 * failure.
 */
package com.data.js;

import com.google.gson.annotations.SerializedName;

public class DownloadFileEventListenerData {
    @SerializedName("class")
    public String mClass;
    public String function;
    public DownloadFileEventListenerArgs args;

    public static class DownloadFileEventListenerArgs {
        public int state;
        public int status;
    }
}
