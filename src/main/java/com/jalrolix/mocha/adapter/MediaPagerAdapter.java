/*
 * Pages through ImageInfo media previews, showing partial-width pages so neighbours stay visible,
 * and builds each page with a holder from VideoItemFactory. Tapping an image toggles it as the
 * only selected item across the list and rebuilds the pages, since getItemPosition returns
 * POSITION_NONE. The send button hands the item to the ImagePreviewPanel listener, as media when
 * it has details and as a plain path otherwise. The play button and touches on the video view
 * switch between the still image and playback.
 */
package com.jalrolix.mocha.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.jalrolix.mocha.helper.image.ImageDisplayManager;
import com.jalrolix.mocha.helper.image.ImageInfo;
import com.jalrolix.mocha.holder.VideoItemFactory;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.ui.VideoView;
import com.jalrolix.mocha.ui.chatfooter.ImagePreviewPanel;

import java.util.ArrayList;

public class MediaPagerAdapter extends PagerAdapter {

	private static final String TAG = "n";

	private ArrayList<ImageInfo> items;
	private ImagePreviewPanel.ImagePreviewListener listener;
	private LayoutInflater inflater;
	private Activity activity;

	public MediaPagerAdapter(Activity activity, ArrayList<ImageInfo> items,
			ImagePreviewPanel.ImagePreviewListener listener) {

		this.activity = activity;
		this.items = items;
		this.listener = listener;

	}

	@Override
	public void destroyItem(ViewGroup collection, int position, Object view) {
		AppLogger.info(TAG, "destroyItem position = " + position);
		collection.removeView((RelativeLayout) view);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes notifyDataSetChanged destroy and recreate the live pages, which is
		// how a selection change reaches the views.
		return POSITION_NONE;
	}

	@Override
	public float getPageWidth(int position) {
		AppLogger.warn(TAG, "getPageWidth : " + position);
		// Page width is a fraction of the pager width: 0.4 in landscape fits two and a half pages,
		// and 0.75 in portrait fits one and a third.
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return 0.400f;
		} else {
			return 0.75f;
		}
	}

	@Override
	public Object instantiateItem(ViewGroup collection, int position) {
		AppLogger.warn(TAG, "instantiateItem position = " + position);
		// The inflater is fetched when the first page is built.
		if (inflater == null) {
			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		final ImageInfo imageInfo = items.get(position);
		final VideoItemFactory.BaseVideoHolder holder = VideoItemFactory.create(activity,
				inflater, collection, imageInfo);
		bindListeners(holder, imageInfo);

		String path = imageInfo.getImagePath();
		// A null or empty path skips image loading, leaving the holder's image view as inflated.
		if (!TextUtils.isEmpty(path)) {
			ImageDisplayManager.getInstance(activity).displayImageOrThumb(path, holder.contentImage,
					imageInfo.hasDetails());
		}

		collection.addView(holder.itemView);
		return holder.itemView;
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}

	private void bindListeners(final VideoItemFactory.BaseVideoHolder holder,
			final ImageInfo imageInfo) {
		holder.contentImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLogger.warn(TAG, "imageContent onClick");
				// Tapping a selected image clears it. Tapping any other image clears every item
				// and selects this one, so after the tap it is the only selected item in the list.
				if (imageInfo.isSelected()) {
					imageInfo.setSelected(false);
				} else {
					for (ImageInfo info : items) {
						info.setSelected(false);
					}
					imageInfo.setSelected(true);
				}
				notifyDataSetChanged();
			}
		});

		holder.sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The send button and mask are hidden before the callback runs; the listener is
				// called without a null check.
				holder.sendButton.setVisibility(View.GONE);
				holder.maskLayout.setVisibility(View.GONE);
				if (imageInfo.hasDetails()) {
					listener.onMediaSelected(imageInfo);
				} else {
					listener.onPathSelected(imageInfo.getImagePath());
				}
			}
		});

		holder.playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When playback ends, the video view is hidden and the still image and play button
				// come back.
				MediaPlayer.OnCompletionListener listener = new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						if (holder.videoView != null) {
							holder.videoView.setVisibility(View.GONE);
						}
						holder.contentImage.setVisibility(View.VISIBLE);
						holder.playButton.setVisibility(View.VISIBLE);
					}
				};
				holder.play(listener);
			}
		});
		if (holder.videoView != null) {
			holder.videoView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// A touch during playback pauses the video, restores the still image and
					// consumes the event, and any other touch is passed on. The cast needs
					// videoView to be the app's VideoView.
					if (((VideoView) holder.videoView).isPlaying()) {
						holder.videoView.setVisibility(View.GONE);
						holder.contentImage.setVisibility(View.VISIBLE);
						holder.playButton.setVisibility(View.VISIBLE);
						holder.pause();
						return true;
					}
					return false;
				}
			});
		}
	}
}
