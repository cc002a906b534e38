/*
 * Inflates the video feed layout and relies on the base holder's initViews and bindData to find
 * and fill the views. The constructor passes the application to setContext before that.
 */
package com.jalrolix.mocha.onmedia.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.onmedia.FeedModelOnMedia;

public class FeedVideoHolder extends BaseFeedHolder {

    private ApplicationController app6;
    private FeedModelOnMedia feedModel6;

    public FeedVideoHolder(ApplicationController app) {
        app6 = app;
        setContext(app);
    }

    @Override
    public void createView(ViewGroup parent, View convertView, int position, LayoutInflater inflater) {
        convertView = inflater.inflate(R.layout.holder_onmedia_feeds_video, parent, false);
        initViews(convertView);
        convertView.setTag(this);
        setView(convertView);
    }

    @Override
    public void bind(Object data) {
        // The cast model is stored in feedModel6, and bindData receives the original object.
        feedModel6 = (FeedModelOnMedia) data;
        bindData(data);
    }
}
