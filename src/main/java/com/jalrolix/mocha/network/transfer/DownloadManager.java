/*
 * Public entry point for downloads. It checks each request and hands it to the DownloadQueue this
 * manager owns, which works through requests one at a time.
 */
package com.jalrolix.mocha.network.transfer;

import com.jalrolix.mocha.app.ApplicationController;

/**
 * Front end that hands download requests to a DownloadQueue, which fetches them over HTTP one at
 * a time and reports to each request's listener.
 */
public class DownloadManager {

    private DownloadQueue queue;

    public DownloadManager(ApplicationController application) {
        // Each DownloadManager builds its own queue, so two managers download in parallel with
        // each other.
        this.queue = new DownloadQueue(application);
    }

    public void download(DownloadRequest request) {
        // A null request fails here at once instead of later on the queue's thread.
        if (request == null) {
            throw new IllegalArgumentException("DownloadRequest cannot be null");
        }
        queue.add(request);
    }
}
