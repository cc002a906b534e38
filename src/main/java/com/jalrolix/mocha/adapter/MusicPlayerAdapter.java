/*
 * Drives a sectioned list for a music player with a single section. The header is a player panel
 * with play and next buttons and a seek bar, and the rows are the songs in mediaList. The header
 * is filled from the progress, duration and play-state fields plus the song at currentIndex. Each
 * row is highlighted when its id matches the controller's current media. Button clicks and
 * seek-bar releases come back to this adapter and go to the MusicPlayer controller or its
 * MediaPlayer, while row clicks go to an optional OnRowClickListener.
 */
package com.jalrolix.mocha.adapter;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SeekBar;

import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.MediaModel;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.log.TextFormatUtils;
import com.jalrolix.mocha.music.MusicPlayer;
import com.jalrolix.mocha.onmedia.holder.MediaSongHolder;
import com.jalrolix.mocha.onmedia.holder.MusicPlayerHolder;

import java.util.ArrayList;

public class MusicPlayerAdapter extends BaseSectionAdapter implements
		View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	
	private static final String TAG = "aa";
	private MediaPlayer mediaPlayer;
	private ArrayList<MediaModel> mediaList = new ArrayList<MediaModel>();
	private boolean tracking = false;
	private LayoutInflater inflater;
	private Activity activity;
	private MusicPlayer playerController;
	private OnRowClickListener listener;
	private MusicPlayerHolder headerHolder;

	public MusicPlayerAdapter(Activity activity, MusicPlayer playerController, ArrayList<MediaModel> mediaList) {
		this.mediaList = mediaList;
		this.playerController = playerController;
		
		// The player is fetched once, here, and every later seek uses this same instance.
		mediaPlayer = this.playerController.getPlayer();
		this.activity = activity;
		inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
	}

	private int currentIndex = 0;
	private int headerLabelA = 0;
	private int headerLabelB = 0;
	private int headerLabelC = 0;
	private boolean headerSelected;

	/**
	 * Skips binding when currentIndex is past the end. With an empty list, for example, the header
	 * shows no song.
	 */
	private void bindHeader(final MusicPlayerHolder holder) {
		if (currentIndex >= mediaList.size())
			return;
		holder.setMedia(mediaList.get(currentIndex));
	}

	@Override
	public int getSectionCount() {
		return 1;
	}

	@Override
	public int getCountInSection(int section) {
		// Only section 0 has rows, which matches the single section reported by getSectionCount.
		if (section == 0) {
			return mediaList.size();
		}
		return 0;
	}

	@Override
	public Object getRowItem(int section, int position) {
		return null;
	}

	@Override
	public int getRowViewTypeCount() {
		return 2;
	}

	@Override
	public int getRowViewType(int section, int position) {
		return 0;
	}

	@Override
	public View getRowView(int section, int position, View convertView,
			ViewGroup parent) {
		MediaSongHolder holder;
		
		if (convertView == null) {
			holder = new MediaSongHolder(activity);
			holder.createView(parent, convertView, section, inflater);
			convertView = holder.getView();
		} else {
			// A recycled row relies on createView having stored the holder as the view's tag.
			holder = (MediaSongHolder) convertView.getTag();
		}

		AppLogger.warn(TAG, "getRowView" + position + ", datas" + mediaList.size());
		
		MediaModel media = mediaList.get(position);
		MediaModel media2 = playerController.getCurrentMedia();
		// Nothing is highlighted while the controller has no current media.
		holder.setHighlighted(media2 != null && media2.getId() == media.getId());
		holder.bind((Object) media);
		
		return convertView;
	}

	@Override
	public boolean isRowSeparated(int section) {
		return false;
	}

	@Override
	public int getHeaderViewTypeCount() {
		return 2;
	}

	@Override
	public int getSectionHeaderViewType(int section) {
		return 0;
	}

	@Override
	public View getSectionHeaderView(int section, View convertView,
			ViewGroup parent) {
		MusicPlayerHolder holder;
		if (convertView == null) {
			holder = new MusicPlayerHolder(activity);
			holder.setSeekListener(this);
			holder.setClickListener(this);
			holder.createView(parent, convertView, section, inflater);
			// Keeps the most recently created header holder. onStopTrackingTouch seeks only once
			// this is set.
			headerHolder = holder;
			convertView = holder.getView();
		} else {
			holder = (MusicPlayerHolder) convertView.getTag();
		}

		// The progress, duration and play state are applied first, and the song from bindHeader is
		// bound afterwards.
		holder.setProgress(headerLabelA);
		holder.setSecondaryProgress(headerLabelB);
		holder.setDuration(headerLabelC);
		holder.updatePlayState(headerSelected);
		
		bindHeader(holder);
		
		AppLogger.warn(TAG, "getSectionHeaderView");

		return convertView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnplaymusic: {
				// The play button toggles playback through the controller rather than through the
				// MediaPlayer directly.
				playerController.toggleMusic2();
			}
			break;
			case R.id.btnnextmusic: {
				playerController.playNextMusic();
			}
			break;
			default:
			break;
		}
		
	}


	@Override
	public void onRowItemClick(AdapterView<?> parent, View view, int section,
			int position, long id) {
		// The base class handles the click first, and only then is the optional listener told.
		super.onRowItemClick(parent, view, section, position, id);
		AppLogger.info(TAG, "onRowItemClick");
		if (listener != null) {
			listener.onRowClick(parent, view, section, position, id);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		this.tracking = true;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The seek happens only when the finger is released, not on each onProgressChanged.
		this.tracking = false;
		if (mediaPlayer != null && headerHolder != null) {
			// Seek the player to the position chosen on the seek bar
			int duration = mediaPlayer != null ? mediaPlayer.getDuration() : 0;
			// Combines the seek bar progress with the player duration through
			// TextFormatUtils.getPercentValue to get the target position.
			int currenTime = TextFormatUtils.getPercentValue(
					seekBar.getProgress(),
					duration);
			// A negative duration or a negative computed position skips the seek.
			if (duration >= 0 && currenTime >= 0) {
				mediaPlayer.seekTo(currenTime);
			}
		}
		
	}

	public void setListener(OnRowClickListener listener) {
		this.listener = listener;
	}

	public interface OnRowClickListener {
		public void onRowClick(AdapterView<?> parent, View view, int section,
				int position, long id);
	}

}
