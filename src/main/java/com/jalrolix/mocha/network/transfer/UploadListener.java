/*
 * Callbacks for an upload request's start, failure, progress (total before uploaded bytes) and
 * server response text.
 */
package com.jalrolix.mocha.network.transfer;

public interface UploadListener {
    void onStart(UploadRequest request);

    void onError(UploadRequest request, int errorCode, String message);

    void onProgress(UploadRequest request, long totalBytes, long uploadedBytes, int progress);

    void onSuccess(UploadRequest request, String response);

}
