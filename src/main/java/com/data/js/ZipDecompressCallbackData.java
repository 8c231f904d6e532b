package com.data.js;

import com.google.gson.annotations.SerializedName;

/**
 * The answer to a ZipDecompressData request, named by the same class and function.
 */
public class ZipDecompressCallbackData {
    @SerializedName("class")
    public String mClass = "Zip";
    public String function = "decompress";
    /**
     * Created with its args, so a caller only fills in id and status.
     */
    public ZipDecompressCallbackArgs args = new ZipDecompressCallbackArgs();

    public static class ZipDecompressCallbackArgs {
        public String id;
        /**
         * "suc" or "fail".
         */
        public String status;
    }
}
