/*
 * Gson shape of a download event sent to the scripts, naming the download by id and carrying its
 * state, status and byte counts.
 */
package com.data.js;

import com.google.gson.annotations.SerializedName;

public class DownloadEventListenerData {
    @SerializedName("class")
    public String mClass;
    public String function;
    public DownloadEventListenerArgs args;

    /**
     * A deep copy: the args are copied too, so changing the copy leaves this one as it was.
     */
    public DownloadEventListenerData copy() {
        DownloadEventListenerData copy = new DownloadEventListenerData();
        copy.mClass = mClass;
        copy.function = function;
        // A null args stays null in the copy.
        if (args != null) {
            copy.args = new DownloadEventListenerArgs();
            copy.args.id = args.id;
            copy.args.state = args.state;
            copy.args.status = args.status;
            copy.args.downloadedSize = args.downloadedSize;
            copy.args.totalSize = args.totalSize;
        }
        return copy;
    }

    /**
     * The tests expect state 1 at the start, 3 for progress, 4 at the end with status 200 or 0,
     * and 5 after an abort.
     */
    public static class DownloadEventListenerArgs {
        public String id;
        public int state;
        public int status;
        public int downloadedSize;
        public int totalSize;
    }
}
