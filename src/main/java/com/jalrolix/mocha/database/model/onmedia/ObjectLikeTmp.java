/*
 * Pairs a feed row id, already held as text, with an ActionLogApp value; both are set only in the
 * constructor and can only be read afterwards.
 */
package com.jalrolix.mocha.database.model.onmedia;

public class ObjectLikeTmp {
    private FeedModelOnMedia.ActionLogApp actionLogApp;
    private String rowId;

    public ObjectLikeTmp(String rowId, FeedModelOnMedia.ActionLogApp actionLogApp) {
        this.rowId = rowId;
        this.actionLogApp = actionLogApp;
    }

    public FeedModelOnMedia.ActionLogApp getActionLogApp() {
        return actionLogApp;
    }

    public String getRowId() {
        return rowId;
    }
}
