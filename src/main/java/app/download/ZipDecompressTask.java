/*
 * Runs one decompression on the thread DownloadBridge starts: a new ZipDecompressor unpacks
 * args.fileName into args.targetPath, and the adapter reports the outcome to callback under
 * args.id.
 */
package app.download;

import com.data.js.ZipDecompressData;

import zip.ZipDecompressor;

class ZipDecompressTask implements Runnable {
    final DownloadBridge bridge;
    final ZipDecompressData data;
    final DownloadBridge.DecompressResultCallback callback;

    ZipDecompressTask(DownloadBridge bridge, ZipDecompressData data, DownloadBridge.DecompressResultCallback callback) {
        this.bridge = bridge;
        this.data = data;
        this.callback = callback;
    }

    @Override
    public void run() {
        ZipDecompressor decompressor = new ZipDecompressor();
        decompressor.decompress(data.args.fileName, data.args.targetPath, new DecompressCallbackAdapter(this));
    }
}
