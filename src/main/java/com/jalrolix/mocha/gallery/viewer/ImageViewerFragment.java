/*
 * Shows the images of the album chosen in the image browser as a grid and reports each picked
 * image to a listener set by the host. initViews creates the adapter and finds the toolbar
 * buttons, hiding the gallery and take buttons when the host's flag is 0. bindClickListeners then
 * sends grid picks to this fragment and toolbar taps to the host.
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

import com.jalrolix.mocha.activity.ImageBrowserActivity;
import com.jalrolix.mocha.adapter.ImageBrowserAdapter;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.helper.image.ImageInfo;
import com.jalrolix.mocha.helper.image.MediaAlbum;
import com.jalrolix.mocha.listener.MediaListeners;
import com.jalrolix.mocha.log.AppLogger;

public class ImageViewerFragment extends Fragment implements MediaListeners.MediaPairListener {
	private static String logTag = "c";
	private ImageBrowserActivity activity;
	private GridView gridView;
	private ImageBrowserAdapter adapter;
	private ImageView noMediaView;
	private Handler handler;
	private View backButton;
	private View takeButton;
	private View galleryButton;
	/**
	 * Optional receiver of picks; with none set, a pick only redraws the grid.
	 */
	private MediaListeners.MediaPairListener listener;

	public void setListener(MediaListeners.MediaPairListener listener) {
		this.listener = listener;
	}

	@Override
	public void onImageSelected(MediaAlbum album, ImageInfo image) {
		if (listener != null) {
			// The album passed in by the adapter is replaced with the host's openRegisterVip()
			// result before the pick is forwarded.
			listener.onImageSelected(activity.openRegisterVip(), image);
		}
		if (adapter != null) {
			// Every cell is redrawn after each pick, whether or not a listener was set.
			adapter.notifyDataSetChanged();
		}
	}

	private void bindClickListeners() {
		adapter.setListener(this);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.onBackPressed();
			}
		});
		// The gallery and take buttons call the host directly; their visibility was already set in
		// initViews.
		galleryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.addNewContact();
			}
		});

		takeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.onInviteClicked2();
			}
		});
	}

	private void initViews(View rootView) {
		handler = new Handler();
		gridView = (GridView) rootView.findViewById(R.id.gridGallery);
		gridView.setFastScrollEnabled(true);
		ApplicationController app = (ApplicationController) activity.getApplicationContext();
		gridView.setOnScrollListener(app.newPauseOnScrollListener((AbsListView.OnScrollListener) null));
		adapter = new ImageBrowserAdapter(activity);
		gridView.setAdapter(adapter);
		noMediaView = (ImageView) rootView.findViewById(R.id.imgNoMedia);
		// The posted check runs on the UI thread, where the handler was created, once the current
		// work there is done. It is skipped entirely when the host's openRegisterVip() returns
		// null, which leaves the no-media image as inflated.
		Thread thread = new Thread() {
			@Override
			public void run() {
				Looper.prepare();

				handler.post(new Runnable() {
					@Override
					public void run() {
						if (activity.openRegisterVip() != null) {
							updateNoMediaVisibility();
						}
					}
				});

				Looper.myLooper().quit();
				Looper.loop();
			}
		};
		thread.start();
		View toolbar = activity.getToolbar();
		backButton = toolbar.findViewById(R.id.ab_back_btn);
		galleryButton = toolbar.findViewById(R.id.ab_gallery_btn);
		takeButton = toolbar.findViewById(R.id.ab_take_btn);
		// A flag of 0 hides both optional buttons; other values leave them as the layout or an
		// earlier screen left them.
		if (activity.getShowTakeAndGallery() == 0) {
			galleryButton.setVisibility(View.GONE);
			takeButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		// Stored before the superclass call; initViews and every click handler rely on it being an
		// ImageBrowserActivity.
		this.activity = (ImageBrowserActivity) activity;
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLogger.warn(logTag, "onCreate ImageViewerFragment");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_image_viewer, container, false);
		initViews(rootView);
		// Listeners are bound after initViews because they use the adapter and buttons it assigns.
		bindClickListeners();
		return rootView;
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
}
