/*
 * Per-request callbacks for the download pipeline. Exactly one of complete or failed ends a
 * request, and progress calls may come before it.
 */
package com.jalrolix.mocha.network.transfer;

/**
 * Callbacks for one download, delivered on the main thread by DownloadQueue; onProgress takes the
 * bytes downloaded so far before the total.
 */
public interface DownloadListener {
    void onDownloadComplete(DownloadRequest request);

    /**
     * errorCode is one of the DownloadDispatcher codes, 1001 to 1009.
     */
    void onDownloadFailed(DownloadRequest request, int errorCode, String errorMessage);

    /**
     * progress is a percentage from 0 to 100. It is posted only when the server sends a length and
     * only when the value changes.
     */
    void onProgress(DownloadRequest request, long downloadedBytes, long totalBytes, int progress);
}
