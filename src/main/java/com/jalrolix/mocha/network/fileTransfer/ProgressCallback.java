/*
 * Reports a progress value tagged with the id of its message.
 */
package com.jalrolix.mocha.network.fileTransfer;

public interface ProgressCallback {
    void onProgress(int progress, long messageId);
}
