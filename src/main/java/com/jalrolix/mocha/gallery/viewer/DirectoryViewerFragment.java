/*
 * Shows the device's media albums as a grid in the image browser and passes a tapped album on to
 * the host ImageBrowserActivity. onCreateView builds the grid and its adapter, then connects the
 * adapter and the toolbar back button to this fragment. Each onResume resets the toolbar title and
 * buttons for this screen. The no-media image is updated once, after the view is built.
 */
package com.jalrolix.mocha.gallery.viewer;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrolix.mocha.activity.ImageBrowserActivity;
import com.jalrolix.mocha.adapter.ImageDirectoryAdapter;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.helper.image.MediaAlbum;
import com.jalrolix.mocha.listener.MediaListeners;
import com.jalrolix.mocha.log.AppLogger;

public class DirectoryViewerFragment extends Fragment implements MediaListeners.MediaSingleListener {
	private static String logTag = "b";

	private ImageBrowserActivity activity;
	private GridView gridView;
	private ImageDirectoryAdapter adapter;
	private ImageView noMediaView;
	private Handler handler;
	private View backButton;

	@Override
	public void onAlbumSelected(MediaAlbum album) {
		// The activity is set in onAttach; a selection that arrives before then is dropped.
		if (activity != null) {
			activity.onAlbumSelected(album);
		}
	}

	private void bindBackButton() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.onBackPressed();
			}
		});
	}

	private void initViews(View rootView) {
		// Created on the calling UI thread, so runnables posted to it from the worker thread below
		// run on the UI thread.
		handler = new Handler();

		gridView = (GridView) rootView.findViewById(R.id.gridGallery);
		gridView.setFastScrollEnabled(true);
		ApplicationController app = (ApplicationController) activity.getApplicationContext();
		gridView.setOnScrollListener(app.newPauseOnScrollListener((AbsListView.OnScrollListener) null));
		adapter = new ImageDirectoryAdapter(activity);
		gridView.setAdapter(adapter);
		noMediaView = (ImageView) rootView.findViewById(R.id.imgNoMedia);
		// The worker thread only posts the visibility check back to the handler. That check
		// therefore runs on the UI thread once the current work there, including the rest of
		// onCreateView, is done. It is evaluated once, against whatever the adapter holds at that
		// moment.
		Thread thread = new Thread() {
			@Override
			public void run() {
				Looper.prepare();

				handler.post(new Runnable() {
					@Override
					public void run() {
						updateNoMediaVisibility();
					}
				});

				Looper.myLooper().quit();
				Looper.loop();
			}
		};
		thread.start();
		View toolbar = activity.getToolbar();
		backButton = toolbar.findViewById(R.id.ab_back_btn);
	}

	private void registerListeners() {
		// Must run after initViews, which creates the adapter and finds the back button.
		adapter.setListener(this);
		bindBackButton();
	}

	@Override
	public void onAttach(Activity activity) {
		// Stored before the superclass call so the cast host is available to every later callback.
		this.activity = (ImageBrowserActivity) activity;
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLogger.warn(logTag, "onCreate DirectoryViewerFragment");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_directory_viewer, container, false);
		initViews(rootView);
		registerListeners();
		return rootView;
	}

	@Override
	public void onResume() {
		setupActionBar();
		super.onResume();
	}

	/**
	 * If there are no images, show the no images message
	 */
	private void updateNoMediaVisibility() {
		if (adapter.isEmpty()) {
			noMediaView.setVisibility(View.VISIBLE);
		} else {
			noMediaView.setVisibility(View.GONE);
		}
	}

	private void setupActionBar() {
		View toolbar = activity.getToolbar();
		TextView title = (TextView) toolbar.findViewById(R.id.ab_title);
		title.setText(getString(R.string.browser_title));
		toolbar.findViewById(R.id.ab_gallery_btn).setVisibility(View.GONE);
		// The take button is hidden here only when the flag is 0; other values do not make it
		// visible.
		if (activity.getShowTakeAndGallery() == 0) {
			toolbar.findViewById(R.id.ab_take_btn).setVisibility(View.GONE);
		}
	}
}
