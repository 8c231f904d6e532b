/*
 * Gson shape of a create-download request read by HttpDownloader: retry counts extra tries after
 * the first (2 gives three requests), and retryInterval is their gap in milliseconds.
 */
package com.data.js;

import com.google.gson.annotations.SerializedName;

public class DownloadCreateDownloadData {
    @SerializedName("class")
    public String mClass;
    public String function;
    public DownloadCreateDownloadArgs args;

    public static class DownloadCreateDownloadArgs {
        public String id;
        public String url;
        public String fileName;
        /**
         * Connect and read timeout in milliseconds.
         */
        public int timeout;
        public int priority;
        public int retry;
        public int retryInterval;
    }
}
