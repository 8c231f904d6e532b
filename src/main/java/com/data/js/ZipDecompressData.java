/*
 * Gson shape of a zip request; the reply echoes the same id with status "suc" or "fail", as the
 * tests check.
 */
package com.data.js;

import com.google.gson.annotations.SerializedName;

public class ZipDecompressData {
    @SerializedName("class")
    public String mClass;
    public String function;
    public ZipDecompressArgs args;

    public static class ZipDecompressArgs {
        public String id;
        public String fileName;
        public String targetPath;
    }
}
