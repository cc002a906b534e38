/*
 * Inflates the album feed row and hands all view lookup and data binding to BaseFeedHolder.
 */
package com.jalrolix.mocha.onmedia.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.onmedia.FeedModelOnMedia;

public class AlbumFeedHolder extends BaseFeedHolder {

	private ApplicationController app;
	private FeedModelOnMedia feedModel;

	public AlbumFeedHolder(ApplicationController app) {
		this.app = app;
		// Setting the application as context lets bindData cast getContext() back to
		// ApplicationController.
		setContext(app);
	}

	@Override
	public void createView(ViewGroup viewGroup, View convertView, int type, LayoutInflater inflater) {
		// The passed convertView is ignored: each call inflates a fresh row. createView must run
		// before bind so that initViews has filled the view fields bindData uses.
		convertView = inflater.inflate(R.layout.holder_onmedia_feeds_album, viewGroup, false);
		initViews(convertView);
		convertView.setTag(this);
		setView(convertView);
	}

	@Override
	public void bind(Object item) {
		this.feedModel = (FeedModelOnMedia) item;
		bindData(item);
	}
}
