/*
 * start registers a Transfer under its id and runs it on a new thread, which fetches and retries
 * until it succeeds, fails for good or sees its cancelled flag. A second start with the same id
 * replaces the map entry and flags the old transfer. That old transfer then ends with no final
 * callback, because its remove(id, this) no longer matches. Progress and end callbacks arrive on
 * transfer threads, but onCancelled arrives on the thread that called cancel.
 */
package http;

import com.data.js.DownloadCreateDownloadData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads urls into files, each transfer on a thread of its own, with timeouts and retries as
 * the request gives them. A transfer ends with exactly one of onComplete, onError or onCancelled.
 */
public class HttpDownloader {
    private final HttpDownloadListener listener;
    /**
     * Running transfers by id; whoever removes a transfer from here reports its end.
     */
    private final Map<String, Transfer> transfers = new ConcurrentHashMap<>();

    public HttpDownloader(HttpDownloadListener listener) {
        this.listener = listener;
    }

    public void start(DownloadCreateDownloadData data) {
        Transfer transfer = new Transfer(data.args);
        Transfer earlier = transfers.put(data.args.id, transfer);
        if (earlier != null) {
            earlier.cancelled = true;
        }
        new Thread(transfer, "download-" + data.args.id).start();
    }

    public void cancel(String id) {
        Transfer transfer = transfers.remove(id);
        if (transfer != null) {
            transfer.cancelled = true;
            // Reported at once, while the transfer thread may still be reading; it sees the flag
            // at its next chunk or loop check and reports nothing more.
            listener.onCancelled(id);
        }
    }

    private class Transfer implements Runnable {
        final DownloadCreateDownloadData.DownloadCreateDownloadArgs args;
        /**
         * volatile so that the transfer thread sees a flag set by start or cancel on another
         * thread.
         */
        volatile boolean cancelled;

        Transfer(DownloadCreateDownloadData.DownloadCreateDownloadArgs args) {
            this.args = args;
        }

        @Override
        public void run() {
            // The cancel check runs before each try. tries counts failures: with retry 2, tries 0
            // and 1 retry, and the failure at tries 2 ends in onError, so there are three requests
            // in all.
            for (int tries = 0; !cancelled; tries++) {
                try {
                    // false from fetch means cancelled mid-read, and cancel or start already dealt
                    // with it, so nothing is reported.
                    if (fetch() && transfers.remove(args.id, this)) {
                        listener.onComplete(args.id);
                    }
                    return;
                } catch (Exception e) {
                    if (tries >= args.retry) {
                        if (transfers.remove(args.id, this)) {
                            listener.onError(args.id, e.toString());
                        }
                        return;
                    }
                }
                try {
                    // A retryInterval of 0 retries at once; an interrupt ends the loop with no
                    // callback.
                    Thread.sleep(args.retryInterval);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        /**
         * One try: false when the transfer was cancelled on the way.
         */
        private boolean fetch() throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(args.url).openConnection();
            // The same timeout bounds the connection and each read wait; 0 means wait without
            // limit.
            connection.setConnectTimeout(args.timeout);
            connection.setReadTimeout(args.timeout);
            File part = null;
            try {
                int code = connection.getResponseCode();
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code);
                }
                // This is -1 when the server sends no length, and onProgress then gets -1 as size.
                int size = connection.getContentLength();
                File file = new File(args.fileName);
                File parent = file.getAbsoluteFile().getParentFile();
                parent.mkdirs();
                // Written beside the target first, so a failed or cancelled try leaves no half file.
                part = File.createTempFile(file.getName(), ".part", parent);
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    int downloadedSize = 0;
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        // Checked once per read, so a cancel takes effect after at most one more
                        // blocking read, which is bounded by the read timeout.
                        if (cancelled) {
                            return false;
                        }
                        out.write(buffer, 0, n);
                        downloadedSize += n;
                        // Called per read: a 100000-byte body needs at least 13 reads of up to
                        // 8192 bytes, so onProgress is called at least 13 times.
                        listener.onProgress(args.id, downloadedSize, size);
                    }
                }
                // Moved only after both streams are closed, so the target never holds a partial
                // body; an existing file is replaced.
                Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return true;
            } finally {
                if (part != null) {
                    part.delete();
                }
                connection.disconnect();
            }
        }
    }

    public interface HttpDownloadListener {
        void onProgress(String id, int downloadedSize, int size);

        void onError(String id, String error);

        void onComplete(String id);

        void onCancelled(String id);
    }
}
