/*
 * Inflates the news feed layout and hands view lookup and data filling to the base holder's
 * initViews and bindData. The constructor passes the application to setContext before any view is
 * created.
 */
package com.jalrolix.mocha.onmedia.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.onmedia.FeedModelOnMedia;

public class FeedNewsHolder extends BaseFeedHolder {

    private ApplicationController app4;
    private FeedModelOnMedia feedModel4;

    public FeedNewsHolder(ApplicationController app4) {
        this.app4 = app4;
        setContext(app4);
    }

    @Override
    public void createView(ViewGroup parent, View convertView, int position, LayoutInflater inflater) {
        convertView = inflater.inflate(R.layout.holder_onmedia_feeds_news, parent, false);
        initViews(convertView);
        convertView.setTag(this);
        setView(convertView);
    }

    @Override
    public void bind(Object data) {
        // The cast model is kept in feedModel4, while bindData receives the raw object.
        feedModel4 = (FeedModelOnMedia) data;
        bindData(data);
    }
}
