/*
 * Adapts decompressor callbacks to the task's result callback: success reports true and an error
 * reports false for the request's args.id, while progress is ignored.
 */
package app.download;

import zip.ZipDecompressor;

class DecompressCallbackAdapter implements ZipDecompressor.DecompressListener {
    final ZipDecompressTask task;

    DecompressCallbackAdapter(ZipDecompressTask task) {
        this.task = task;
    }

    @Override
    public void onProgress(long current, long total) {

    }

    @Override
    public void onSuccess() {
        task.callback.onResult(task.data.args.id, true);
    }

    @Override
    public void onError(String error) {
        task.callback.onResult(task.data.args.id, false);
    }
}
