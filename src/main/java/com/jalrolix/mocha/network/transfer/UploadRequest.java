/*
 * Describes one file upload: the target URL, headers, form parameters, file path and name, content
 * type, listener, retry settings, priority and an arbitrary target object. Most setters return the
 * request so calls can be chained. UploadQueue assigns the order number when the request is added,
 * and comparison ranks by priority first and arrival order second.
 */
package com.jalrolix.mocha.network.transfer;

import android.text.TextUtils;

import com.jalrolix.mocha.log.AppLogger;

import java.util.HashMap;

public class UploadRequest implements Comparable {
    private static final String TAG = "n";
    private HashMap<String, String> headers;
    private HashMap<String, String> params;
    private RetryPolicy retryPolicy;
    private boolean cancelled = false;
    private String url;
    private String contentType;
    private String fileName;
    private String checksum;
    private String filePath;
    private UploadListener listener;
    /**
     * Defaults to HIGH.
     */
    private Priority priority = Priority.HIGH;
    private int order;
    private Object target;
    private int retryCount;

    public UploadRequest(String url) {
        // A null or empty URL throws NullPointerException.
        if (TextUtils.isEmpty(url)) {
            throw new NullPointerException();
        }
        if (!url.startsWith("http") && !url.startsWith("https")) {
            AppLogger.error(TAG, "exception");
            throw new IllegalArgumentException("Can only upload HTTP/HTTPS URIs: "
                    + url);
        }

        headers = new HashMap<String, String>();
        params = new HashMap<String, String>();
        // Each request starts with a retry count of 1 and its own RetryPolicy.
        retryCount = 1;
        retryPolicy = new RetryPolicy();
        this.url = url;
    }

    public int compareWith(UploadRequest other) {
        Priority left = this.getPriority();
        Priority right = other.getPriority();
        // With equal priorities, arrival decides: order 3 against order 5 gives -2, so the earlier
        // request sorts first. Otherwise the result is right.ordinal minus left.ordinal, so the
        // priority with the larger ordinal sorts first.
        return left == right ? this.order - other.order : right
                .ordinal() - left.ordinal();
    }

    public UploadRequest setTarget(Object target) {
        this.target = target;
        return this;
    }

    public UploadRequest setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public UploadRequest addParam(String param, String value) {
        // A repeated parameter name replaces the earlier value.
        params.put(param, value);
        return this;
    }

    /**
     * Package-private and final; UploadQueue.add sets it from its counter.
     */
    final void setOrder(int order) {
        this.order = order;
    }

    public RetryPolicy getRetryPolicy() {
        // Recreates the policy if the field is null, so this getter never returns null.
        if (retryPolicy == null) {
            retryPolicy = new RetryPolicy();
        }

        return retryPolicy;
    }

    public UploadRequest setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public UploadListener getListener() {
        return listener;
    }

    public UploadRequest setFilePath(String filePath) {
        this.filePath = filePath;
        return this;
    }

    public UploadRequest setListener(UploadListener listener) {
        this.listener = listener;
        return this;
    }

    public int compareTo(Object another) {

        // Throws ClassCastException when the other object is not an UploadRequest.
        return compareWith((UploadRequest) another);
    }

    public String getUrl() {
        return url;
    }

    public String getContentType() {
        return contentType;
    }

    public String getFileName() {
        return this.fileName;
    }

    public String getChecksum() {
        return this.checksum;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public Object getTarget() {
        return this.target;
    }

    public Priority getPriority() {
        return this.priority;
    }

    public void cancel() {
        // Only sets the flag; nothing here takes the request out of a queue or stops an upload
        // already running.
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Returns the live map, so headers put into it after construction go with the request.
     */
    public HashMap<String, String> getHeaders() {
        return headers;
    }

    public HashMap<String, String> getParams() {
        return this.params;
    }

}
