/*
 * dispatch runs one DownloadRequest to its end. It checks cancellation, parses the URL, then loops
 * over attempts made by download until one ends the request or the RetryPolicy gives up. Each
 * attempt opens its own connection with the policy's current timeout and streams into the
 * destination file. Progress, success and errors all go to the ResponseDelivery from the
 * constructor.
 */
package com.jalrolix.mocha.network.transfer;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.log.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * Downloads one request at a time over HTTP GET into its destination file, on the queue's thread.
 * Timeouts and I/O failures are retried after the request's RetryPolicy; results go through the
 * queue's ResponseDelivery. Error codes: 1001 destination not writable, 1002 unhandled HTTP
 * response, 1007 bad URL, 1008 cancelled, 1009 retries used up.
 */
class DownloadDispatcher {
    private static final String LOG_TAG = "DownloadDispatcher";
    private static final int BUFFER_SIZE = 4096;

    private final ApplicationController application;
    private final DownloadQueue.ResponseDelivery delivery;
    /**
     * Per-dispatch state, so one dispatcher serves only one request at a time. It is not reset
     * between retries, so a retry posts again only when its percentage differs from the last one
     * posted.
     */
    private int lastProgress;

    DownloadDispatcher(ApplicationController application, DownloadQueue.ResponseDelivery delivery) {
        this.application = application;
        this.delivery = delivery;
    }

    void dispatch(DownloadRequest request) {
        // Reset for each request, so its first percentage is always posted, even 0.
        lastProgress = -1;
        // A request cancelled while queued fails with 1008 before any connection is opened.
        if (request.isCancelled()) {
            delivery.postError(request, 1008, "download cancelled");
            return;
        }
        URL url;
        try {
            url = new URL(request.getUrl());
        } catch (MalformedURLException e) {
            delivery.postError(request, 1007, "MalformedURLException: URI passed is malformed.");
            return;
        }
        // An attempt that returns false or throws is retried. Cancellation is checked first, then
        // retry() either returns to allow another try or throws MaxRetryException to end with
        // 1009.
        while (true) {
            try {
                // True means the attempt already reported success or an error, so nothing more is
                // done here.
                if (download(request, url)) {
                    return;
                }
            } catch (IOException e) {
                AppLogger.warn(LOG_TAG, "download failed: " + request.getUrl() + " " + e);
            }
            if (request.isCancelled()) {
                delivery.postError(request, 1008, "download cancelled");
                return;
            }
            try {
                request.getRetryPolicy().retry();
            } catch (MaxRetryException e) {
                delivery.postError(request, 1009, "Connection time out after maximum retires attempted");
                return;
            }
        }
    }

    /**
     * One attempt. True when the request ended (done or reported), false when it should be tried
     * again.
     */
    private boolean download(DownloadRequest request, URL url) throws IOException {
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        File destination = new File(request.getDestination());
        try {
            connection = (HttpURLConnection) url.openConnection();
            // The timeout is read on every attempt, so a value the RetryPolicy changes in retry()
            // applies to the next connection.
            int timeout = request.getRetryPolicy().getCurrentTimeout();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setInstanceFollowRedirects(true);
            connection.setUseCaches(false);
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            int code = connection.getResponseCode();
            // Both 200 and 206 are accepted and written from the start of the file.
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                // server errors are tried again, any other answer is final
                if (code >= 500) {
                    return false;
                }
                delivery.postError(request, 1002, "Unhandled HTTP response:" + code + " message:"
                        + connection.getResponseMessage());
                return true;
            }
            File parent = destination.getParentFile();
            // Missing parent folders are created. Only a failed mkdirs is an error, and a
            // destination with no parent skips this step.
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                delivery.postError(request, 1001, "Cannot create folder " + parent);
                return true;
            }
            // HttpURLConnection gives -1 when the length is unknown or too large for an int.
            // Progress is then not posted, but the body is still saved.
            long total = connection.getContentLength();
            in = connection.getInputStream();
            try {
                // FileOutputStream truncates an existing destination, so every attempt rewrites
                // the file from its first byte.
                out = new FileOutputStream(destination);
            } catch (IOException e) {
                delivery.postError(request, 1001, "Cannot write " + destination);
                return true;
            }
            byte[] buffer = new byte[BUFFER_SIZE];
            long downloaded = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Cancellation is checked once per buffer read. The partial file is closed and
                // deleted before 1008 is posted, and no retry follows.
                if (request.isCancelled()) {
                    out.close();
                    out = null;
                    destination.delete();
                    delivery.postError(request, 1008, "download cancelled");
                    return true;
                }
                out.write(buffer, 0, read);
                downloaded += read;
                if (total > 0) {
                    // For example, 2048 of 8192 bytes gives 25. Since 4096-byte reads can skip
                    // percentages, listeners should not expect every step from 0 to 100.
                    int progress = (int) (downloaded * 100 / total);
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        delivery.postProgress(request, downloaded, total, progress);
                    }
                }
            }
            out.flush();
            out.close();
            out = null;
            AppLogger.info(LOG_TAG, "downloaded " + downloaded + " bytes to " + destination);
            // Success is posted only after the stream is flushed and closed, so the file is
            // complete when the listener runs.
            delivery.postSuccess(request);
            return true;
        } catch (IOException e) {
            // a partial file is not left behind for a retry or a failure
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
                out = null;
            }
            // The destination is deleted before the exception goes back to dispatch, so neither a
            // retry nor a final failure finds a partial file.
            destination.delete();
            throw e;
        } finally {
            // Runs on every path: streams not yet closed are closed quietly, and the connection is
            // always disconnected.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
