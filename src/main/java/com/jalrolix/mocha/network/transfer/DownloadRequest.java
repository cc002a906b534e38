package com.jalrolix.mocha.network.transfer;

import android.text.TextUtils;

import com.jalrolix.mocha.log.AppLogger;

import java.util.HashMap;

/**
 * Raw Comparable: compareTo casts its argument and throws ClassCastException for anything that is
 * not a DownloadRequest.
 */
public class DownloadRequest implements Comparable {

    /**
     * Object to keep track of the number of attempts to make for this file download.
     * Initialised in the constructor.
     */
    private RetryPolicy retryPolicy;

    /**
     * Used by the queue to determine the order of file downloads when sorting
     * each request into place in priority.
     * Invoked by queue and modified by setSequence method.
     */
    private int sequence;

    /**
     * Destination path where the file needs to be saved.
     * Initialised by setter method.
     */
    private String destination;

    /**
     * Url from where the file needs to be downloaded
     * Invoked and initialised in the constructor.
     */
    private String url;

    /**
     * Indicates whether the requested file has been cancelled.
     */
    private boolean cancelled;

    /**
     * Informs whether notifications are required after subsequent attempts to transfer
     * the same target
     * Initialised in the constructor, invoked by getters.
     */
    private boolean notifiable;

    /**
     * Debug tag
     * Initialised by setter method, invoked by getters.
     */
    private Object tag;

    /**
     * Listener reference for notifications of progress and errors
     * Initialised by setter & getters
     */
    private DownloadListener listener;


    /**
     * Headers for the request
     */
    private HashMap<String, String> headers;

    /**
     * Dictates how many times the request needs to be attempted
     */
    private int attempts;
    /**
     * Priority of request.
     */
    private Priority priority;

    public DownloadRequest(String url) {
        this.cancelled = false;
        this.notifiable = true;
        // New requests default to HIGH priority.
        this.priority = Priority.HIGH;

        // Null or empty URLs are rejected with NullPointerException, not IllegalArgumentException.
        if (TextUtils.isEmpty(url)) {
            throw new NullPointerException();
        }

        // Any URL whose text begins with "http" passes, which already covers "https".
        if (!url.startsWith("http") && !url.startsWith("https")) {
            AppLogger.error(LOG_TAG, "exception");
            throw new IllegalArgumentException("Can only download HTTP/HTTPS URIs: " + url);
        }

        headers = new HashMap();
        // attempts starts at 1; the retry budget itself lives in RetryPolicy.
        this.attempts = 1;
        retryPolicy = new RetryPolicy();
        this.url = url;
    }

    /**
     * Higher priority sorts first; equal priority falls back to sequence, lower first. Example:
     * this HIGH (2) against LOW (0) gives 0 - 2 = -2, so this comes first.
     */
    public int compareRequests(DownloadRequest other) {
        Priority myPriority = getPriority();
        Priority theirPriority = other.getPriority();
        return myPriority == theirPriority ? sequence - other.sequence : theirPriority.ordinal() - myPriority.ordinal();
    }

    public DownloadRequest setListener(DownloadListener listener) {
        this.listener = listener;
        return this;
    }

    public DownloadRequest setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    public DownloadRequest setDestination(String destination) {
        this.destination = destination;
        return this;
    }

    public Priority getPriority() {
        return priority;
    }

    /**
     * Package-private; DownloadQueue.add assigns it just before queueing.
     */
    final void setSequence(int sequence) {
        this.sequence = sequence;
    }

    /**
     * Recreates a default policy if the field is null, so callers always get a policy.
     */
    public RetryPolicy getRetryPolicy() {
        if (retryPolicy == null) {
            this.retryPolicy = new RetryPolicy();
        }
        return retryPolicy;
    }

    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    public final int getSequence() {
        return this.sequence;
    }

    @Override
    public int compareTo(Object other) {
        return this.compareRequests((DownloadRequest) other);
    }

    public DownloadListener getListener() {
        return this.listener;
    }

    public String getUrl() {
        return this.url;
    }

    public String getDestination() {
        return this.destination;
    }

    /**
     * Gets debug tag
     *
     * @return Object
     */
    public Object getTag() {
        return this.tag;
    }

    /**
     * Gets the notifiable value
     *
     * @return boolean
     */
    public boolean isNotifiable() {
        return notifiable;
    }

    /**
     * Gets the cancelled value
     *
     * @return boolean
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Gets the header params
     *
     * @return HashMap<String, String>
     */

    HashMap<String, String> getHeaders() {
        return headers;
    }

    /* Class variables */
    private static final String LOG_TAG = "f";
}
