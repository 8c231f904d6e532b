/*
 * Bridges download requests, keyed by id, to an HTTP downloader and a file downloader, and turns
 * their callbacks into event objects for two sinks. For a given id, createDownload must run before
 * startDownload: it stores the request and a template event. startDownload lazily builds one
 * shared HttpDownloader. Its listener looks up the template by id, works on its copy(), sets the
 * state and forwards the result to eventSink. Each decompress call runs on its own new thread, and
 * file downloads use a separate, lazily built FileDownloader that reports to fileEventSink.
 */
package app.download;

import com.data.js.DownloadCreateDownloadData;
import com.data.js.DownloadEventListenerData;
import com.data.js.DownloadFileEventListenerData;
import com.data.js.ZipDecompressData;

import file.FileDownloader;
import http.HttpDownloader;

import java.util.HashMap;

public class DownloadBridge {
    /**
     * Requests from createDownload keyed by args.id; a second request with the same id replaces
     * the first.
     */
    private HashMap<String, DownloadCreateDownloadData> createRequests = new HashMap<>();

    /**
     * Template events keyed by id; every callback sends what copy() returns, with state and sizes
     * set on it, rather than the stored template.
     */
    private HashMap<String, DownloadEventListenerData> eventListeners = new HashMap<>();

    HttpDownloader httpDownloader ;

    DownloadEventSink eventSink;
    DownloadFileEventSink fileEventSink;

    FileDownloader fileDownloader;

    /**
     * Only registers the request and its template event under the same id; nothing is downloaded
     * until startDownload is called with that id.
     */
    public void createDownload(DownloadCreateDownloadData data) {
        createRequests.put(data.args.id, data);
        DownloadEventListenerData eventData = new DownloadEventListenerData();
        eventData.mClass = "Download";
        eventData.function = "eventListener";
        eventData.args = new DownloadEventListenerData.DownloadEventListenerArgs();
        eventData.args.id = data.args.id;
        putEventData(eventData);
    }

    /**
     * Returns before decompression finishes; the outcome reaches callback through
     * ZipDecompressTask and DecompressCallbackAdapter.
     */
    public void decompress(ZipDecompressData data, DecompressResultCallback callback) {
        new Thread(new ZipDecompressTask(this, data, callback)).start();
    }

    public void downloadFile(String url, String fileName) {
        System.out.println("downloadFile,url:" + url + ",fileName:" + fileName);
        // The listener is fixed on the first call; later calls reuse the same downloader and
        // listener for every url.
        if (fileDownloader == null) {
            fileDownloader = new FileDownloader(new FileDownloader.FileDownloadListener() {
                @Override
                public void onError(String url, String error) {
                    if (fileEventSink != null) {
                        DownloadFileEventListenerData eventData = new DownloadFileEventListenerData();
                        eventData.mClass = "DownloadFile";
                        eventData.function = "eventListener";
                        eventData.args = new DownloadFileEventListenerData.DownloadFileEventListenerArgs();
                        // File events carry no id or url, so a failure is told apart only by state
                        // 4 with status 0, versus status 200 on completion.
                        eventData.args.state = 4;
                        eventData.args.status = 0;
                        fileEventSink.onFileEvent(eventData);
                    }
                }

                @Override
                public void onComplete(String url, String fileName) {
                    if (fileEventSink != null) {
                        DownloadFileEventListenerData eventData = new DownloadFileEventListenerData();
                        eventData.mClass = "DownloadFile";
                        eventData.function = "eventListener";
                        eventData.args = new DownloadFileEventListenerData.DownloadFileEventListenerArgs();
                        eventData.args.state = 4;
                        eventData.args.status = 200;//200表示下载成功
                        fileEventSink.onFileEvent(eventData);
                    }
                }
            });
        }
        fileDownloader.download(url, fileName);
    }

    /**
     * Replaces any template already stored under the same id, so later events for that id copy the
     * new one.
     */
    public void putEventData(DownloadEventListenerData data) {
        eventListeners.put(data.args.id, data);
    }

    public void cancelDownload(String id) {
        // httpDownloader is only created in startHttpDownload; before that there is nothing to
        // cancel.
        if (httpDownloader != null) {
            httpDownloader.cancel(id);
        }
    }
    /**
     * If createDownload was not called for id, no event is sent and nothing starts, though the
     * shared downloader is still built.
     */
    public void startDownload(String id) {
        startHttpDownload(id);
    }
    public void setEventSink(DownloadEventSink eventSink) {
        this.eventSink = eventSink;
    }

    public void setFileEventSink(DownloadFileEventSink fileEventSink) {
        this.fileEventSink = fileEventSink;
    }

    public interface DecompressResultCallback {
        void onResult(String id, boolean success);
    }
    public interface DownloadEventSink {
        void onEvent(DownloadEventListenerData args);
    }

    public interface DownloadFileEventSink {
        void onFileEvent(DownloadFileEventListenerData args);
    }
    private void startHttpDownload(final String id) {
        if (httpDownloader == null) {
            // state: 3 = progress, 4 = finished (status 200 ok, 0 failed), 5 = cancelled
            httpDownloader = new HttpDownloader(new HttpDownloader.HttpDownloadListener() {
                // Example: a call with downloadedSize 512 and size 2048 sends a copy with those
                // sizes and state 3; ids with no template produce no event.
                @Override
                public void onProgress(String id, int downloadedSize, int size) {
                    DownloadEventListenerData data = eventListeners.get(id);
                    if (data != null) {
                        DownloadEventListenerData clone = data.copy();
                        clone.args.downloadedSize = downloadedSize;
                        clone.args.totalSize = size;
                        clone.args.state = 3;
                        // eventSink is called here without a null check, so setEventSink must be
                        // called before any download reports.
                        eventSink.onEvent(clone);
                    }
                }

                @Override
                public void onError(String id, String error) {
                    DownloadEventListenerData data = eventListeners.get(id);
                    if (data != null) {
                        DownloadEventListenerData clone = data.copy();
                        clone.args.state = 4;
                        clone.args.status = 0;
                        eventSink.onEvent(clone);
                    }
                }

                @Override
                public void onComplete(String id) {
                    DownloadEventListenerData data = eventListeners.get(id);
                    if (data != null) {
                        DownloadEventListenerData clone = data.copy();
                        clone.args.state = 4;
                        clone.args.status = 200;
                        eventSink.onEvent(clone);
                    }
                }

                @Override
                public void onCancelled(String id) {
                    DownloadEventListenerData data = eventListeners.get(id);
                    if (data != null) {
                        DownloadEventListenerData clone = data.copy();
                        clone.args.state = 5;
                        eventSink.onEvent(clone);
                    }
                }
            });
        }
        // Runs on every call, whether the downloader was just built or reused.
        notifyDownloadStarted(id);
    }
    /**
     * Looks up the template through the stored request's own args.id and sends state 1 before
     * start is called. Any event that start triggers therefore follows the start event.
     */
    private void notifyDownloadStarted(String id) {
        DownloadCreateDownloadData data = createRequests.get(id);
        if (data != null) {
            DownloadEventListenerData eventData = eventListeners.get(data.args.id);
            if (eventData != null) {
                DownloadEventListenerData clone = eventData.copy();
                clone.args.state = 1;
                eventSink.onEvent(clone);
            }
            // Starts the download whenever the request exists, even when no template is registered
            // and no state-1 event was sent.
            httpDownloader.start(data);
        }
    }
}
