/*
 * Holds a label, an integer and an object. The error-code, description and object accessors are
 * aliases that write the same three fields as progress, label and payload.
 */
package com.jalrolix.mocha.network.connection;

public class RequestInfo {

    private String label;
    private int progress;
    private Object payload;

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public Object getPayload() {
        return payload;
    }

    // The result code, its text and the result object, under the names the managers use.
    public void setErrorCode(int errorCode) {
        // Shares the progress field, so setErrorCode(404) overwrites any progress and makes
        // getProgress() return 404.
        this.progress = errorCode;
    }

    public int getErrorCode() {
        return progress;
    }

    public void setDescription(String description) {
        this.label = description;
    }

    public void setObject(Object object) {
        this.payload = object;
    }

    public Object getData() {
        return payload;
    }
}
