/*
 * Downloads a url into a file, using a new thread per call, and reports to one listener on that
 * thread. The listener gets onError with the exception text or onComplete with the url and file
 * name, never both. The transfer has no cancel or retry, and connection timeouts are left as
 * HttpURLConnection sets them.
 */
package file;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Fetches a url into a file, each download on a thread of its own.
 */
public class FileDownloader {
    private final FileDownloadListener listener;

    public FileDownloader(FileDownloadListener listener) {
        this.listener = listener;
    }

    public void download(final String url, final String fileName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    int code = connection.getResponseCode();
                    // Integer division rejects anything outside 200 to 299; for example, 404 / 100
                    // is 4, and the error text reads "java.io.IOException: HTTP 404".
                    if (code / 100 != 2) {
                        throw new java.io.IOException("HTTP " + code);
                    }
                    File file = new File(fileName);
                    File parent = file.getAbsoluteFile().getParentFile();
                    // If the folders cannot be made, createTempFile below throws and the failure
                    // goes to onError.
                    parent.mkdirs();
                    // Written beside the target first, so a failed transfer leaves no half file.
                    File part = File.createTempFile(file.getName(), ".part", parent);
                    try (InputStream in = connection.getInputStream()) {
                        Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    } finally {
                        // After a move the part file is gone and this delete does nothing; after a
                        // failed copy it removes the partial data.
                        part.delete();
                    }
                } catch (Exception e) {
                    listener.onError(url, e.toString());
                    return;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                // Reached only without an exception, because the catch returns, and after the
                // connection was disconnected.
                listener.onComplete(url, fileName);
            }
        }).start();
    }

    public interface FileDownloadListener {
        void onError(String url, String error);

        void onComplete(String url, String fileName);
    }
}
