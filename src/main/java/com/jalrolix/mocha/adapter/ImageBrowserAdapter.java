/*
 * Shows the images or videos of ImageBrowserActivity, reading the activity's current list on every
 * call instead of holding a copy, so count and items follow whatever getCurrentImages returns at
 * that moment. Each cell shows a thumbnail and a selection marker chosen by the activity's pick
 * action, and may also show file size and duration. Taps on the cell or its checkbox go to a
 * MediaPairListener set through setListener, and the adapter itself never changes an item's
 * selection.
 */
package com.jalrolix.mocha.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrolix.mocha.activity.ImageBrowserActivity;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.helper.TimeHelper;
import com.jalrolix.mocha.helper.image.ImageDisplayManager;
import com.jalrolix.mocha.helper.image.ImageInfo;
import com.jalrolix.mocha.listener.MediaListeners;
import com.jalrolix.mocha.ui.CustomImageView;

public class ImageBrowserAdapter extends BaseAdapter {

	private ImageBrowserActivity activity;
	private LayoutInflater inflater;
	private String pickAction;
	private boolean showMediaInfo = false;

	public ImageBrowserAdapter(ImageBrowserActivity activity) {
		this.activity = activity;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The pick action and the media-info flag are read once here, so later changes on the
		// activity are not seen by this adapter.
		this.pickAction = activity.getAction();
		this.showMediaInfo = activity.isShowAllVideo();
	}

	public class ImageViewHolder {
		CustomImageView image;
		CheckBox checkBox;
		ImageView selectedIcon;
		RelativeLayout infoLayout;
		TextView sizeText;
		TextView durationText;
	}

	public ImageInfo getItemAt(int i) {
		return (ImageInfo) activity.getCurrentImages().get(i);
	}

	private MediaListeners.MediaPairListener listener;

	public void setListener(MediaListeners.MediaPairListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return activity.getCurrentImages().size();
	}

	@Override
	public Object getItem(int arg0) {
		return getItemAt(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		final int position = pos;
		final ImageInfo imageInfo = (ImageInfo) activity.getCurrentImages()
				.get(position);
		final ImageViewHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.item_image_viewer, null);
			holder = new ImageViewHolder();
			holder.image = (CustomImageView) view
					.findViewById(R.id.img_image);
			holder.checkBox = (CheckBox) view
					.findViewById(R.id.cbx_selected_img);
			holder.selectedIcon = (ImageView) view
					.findViewById(R.id.img_selected_simple_img);
			holder.infoLayout = (RelativeLayout) view
					.findViewById(R.id.info_media);
			holder.sizeText = (TextView) view
					.findViewById(R.id.txt_media_size);
			holder.durationText = (TextView) view
					.findViewById(R.id.txt_media_duration);
			view.setTag(holder);
		} else {
			holder = (ImageViewHolder) view.getTag();
		}
		// Defaults are reset first so a recycled cell does not keep the visibility it had for
		// another item.
		holder.checkBox.setVisibility(View.VISIBLE);
		holder.selectedIcon.setVisibility(View.GONE);

		// In simple pick mode the checkbox is hidden and only a selected icon marks chosen items,
		// while other actions show the checkbox. The action from the activity must be non-null for
		// this equals call.
		if (pickAction.equals("action.SIMPLE_PICK")) {
			holder.checkBox.setVisibility(View.GONE);
			if (imageInfo.isSelected()) {
				holder.selectedIcon.setVisibility(View.VISIBLE);
			} else {
				holder.selectedIcon.setVisibility(View.GONE);
			}
		}

		// The checked state is set even when the checkbox is hidden, so it matches the item if the
		// cell is reused.
		holder.checkBox.setChecked(imageInfo.isSelected());
		bindImage(imageInfo, holder);
		// Listeners are set again on each bind so they capture this position's ImageInfo rather
		// than the one the recycled view held.
		setClickListeners(view, imageInfo, holder);

		if (showMediaInfo) {
			holder.infoLayout.setVisibility(View.VISIBLE);
			// Bytes become megabytes through two divisions by 1024 in double, e.g. 3,145,728 bytes
			// gives 3.0 for the format string.
			holder.sizeText.setText(String.format(
					activity.getString(R.string.file_size_in_mb),
					(((double) imageInfo.getFileSize() / 1024) / 1024)));
			long duration = imageInfo.getDurationInSecond();
			holder.durationText.setText(TimeHelper.formatDuration(duration));
		} else {
			holder.infoLayout.setVisibility(View.GONE);
		}

		return view;
	}

	private void setClickListeners(View parent, final ImageInfo imageInfo,
			final ImageViewHolder holder) {
		parent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onItemClick(imageInfo, holder);
			}
		});

		holder.checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onItemClick(imageInfo, holder);
			}
		});
	}

	private void onItemClick(final ImageInfo imageInfo,
			final ImageViewHolder holder) {
		// Nothing happens if no listener has been set; the first argument is passed as null.
		if (listener != null) {
			listener.onImageSelected(null,
					imageInfo);
		}
	}

	private void bindImage(final ImageInfo imageInfo,
			final ImageViewHolder holder) {
		String path = imageInfo.getImagePath();
		// An item with a non-empty video content URI shows a video thumbnail, and any other item
		// loads its image path directly.
		if (imageInfo.getVideoContentUri() != null
				&& !TextUtils.isEmpty(imageInfo.getVideoContentUri())) {
			ImageDisplayManager.getInstance(activity).displayVideoThumb(
					imageInfo.getVideoContentUri(), holder.image);
		} else {
			ImageDisplayManager.getInstance(activity).displayImage(path,
					holder.image);
		}
	}
}
