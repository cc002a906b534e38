/*
 * Drives a compact player bar: play, close and next buttons, title and singer texts, a buffer seek
 * bar and a loading spinner. bindMedia picks the texts and the next-button icon from the music
 * manager's room and playlist state, then calls setPlayState to swap the spinner and the
 * play/pause icon. setVisible shows or hides the bar and reports each change to the
 * VisibilityListener. On small low-density screens outside a room it starts a three-second timer
 * that hides the bar again. The listener must be set before setVisible is called or the timer
 * finishes.
 */
package com.jalrolix.mocha.log;

import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.MediaModel;
import com.jalrolix.mocha.manager.StrangerMusicManager;

public class MiniPlayerView {
	private static String tag = "b";
    private View view;
    private ImageView playButton, closeButton, nextButton;
    private TextView nameText, singerText;
    private SeekBar bufferBar;
    private ProgressBar loadingBar;
    private VisibilityListener listener;
    private ApplicationController app;
    private StrangerMusicManager settings;
    /**
     * The last visibility set here. It becomes true through setVisible(false) or the timer
     * finishing.
     */
    private boolean hidden = false;
    private final int autoHideDelay = 3 * 1000;
    /**
     * Fires once, 3000 ms after start; onTick does nothing. Calling start again restarts the
     * countdown. onFinish hides the bar and notifies the listener with false.
     */
    private CountDownTimer hideTimer = new CountDownTimer(autoHideDelay, 1000) {
        @Override
        public void onTick(long l) {
        }

        @Override
        public void onFinish() {
            hidden = true;
            view.setVisibility(View.GONE);
            listener.onVisibilityChanged(false);
        }
    };

    /**
     * Looks up each child view by id. settings comes from getCallManager, and bindMedia checks it
     * for null.
     */
    public MiniPlayerView(View v, ApplicationController application) {
        view = v;
        playButton = (ImageView) v.findViewById(R.id.media_play);
        closeButton = (ImageView) v.findViewById(R.id.media_close);
        nextButton = (ImageView) v.findViewById(R.id.media_next);
        nameText = (TextView) v.findViewById(R.id.media_name);
        singerText = (TextView) v.findViewById(R.id.media_singer);
        bufferBar = (SeekBar) v.findViewById(R.id.media_buffer);
        loadingBar = (ProgressBar) v.findViewById(R.id.media_loading);
        hidden = false;
        app = application;
        settings = app.getCallManager();
    }

    public int getVisibility() {
        return view.getVisibility();
    }

    public void setBufferProgress(int progress) {
        bufferBar.setProgress(progress);
    }

    public void setClickListener(View.OnClickListener listener) {
        playButton.setOnClickListener(listener);
        closeButton.setOnClickListener(listener);
        nextButton.setOnClickListener(listener);
    }

    /**
     * A null media returns early and leaves the bar unchanged. There are three cases. A room
     * playlist shows the media's name and singer with next visible. Room chat hides next and fills
     * the singer line with the room title. Outside a room the change-song icon is used with the
     * media's name and singer.
     */
    public void bindMedia(MediaModel media, int state, ChatThread thread) {
        AppLogger.warn(tag, "setInfo " + state);
        if (media == null) {
            return;
        }
        int resId;
        String roomName;
        String singer;

        // multiple play mode
        if (settings != null && settings.isPlayingInRoom()) {
            // from playlist
            if (settings.isPlaylistPlaying()) {
                nextButton.setVisibility(View.VISIBLE);
                roomName = media.getName();
                singer = media.getSinger();
            } else {
            // from room chat
                nextButton.setVisibility(View.GONE);

                // format text room song
                if (thread != null) {
                    String songId = settings.getSongId();
                    // Uses the song id in the room text when it is non-empty, otherwise the thread
                    // name. Both are fed into the desc_song_room format together with the media
                    // name.
                    String threadName = (TextUtils.isEmpty(songId)) ? thread.getName() : songId;
                    String format = app.getResources().getString(R.string.desc_song_room);
                    roomName = String.format(format, threadName, media.getName());
                } else {
                    roomName = media.getName();
                }
                singer = settings.getRoomTitle();
            }
            resId = R.drawable.ic_player_next;
        } else {
        // single play mode
            resId = R.drawable.ic_player_change_song;
            roomName = media.getName();
            singer = media.getSinger();
        }

        nextButton.setImageResource(resId);
        nameText.setText(roomName);
        singerText.setText(singer);
        // TextViews scroll long text as a marquee only while selected.
        nameText.setSelected(true);
        singerText.setSelected(true);
        setPlayState(state);
    }

    public void setListener(VisibilityListener listener) {
        this.listener = listener;
    }

    /**
     * Auto-hide starts only when not playing in a room, density is below 1.5 and the reported
     * screen height is below 400. Hiding cancels a pending timer so it cannot fire onFinish again.
     */
    public void setVisible(boolean visible) {
        if (visible) {
            view.setVisibility(View.VISIBLE);
            int height = app.getScreenHeight();
            double density = app.getDensity();
            boolean autoHideEnable = !app.getCallManager().isPlayingInRoom();
            if (autoHideEnable && density < 1.5 && height < 400) {
                hideTimer.start();
            }
            hidden = false;
        } else {
            view.setVisibility(View.GONE);
            hideTimer.cancel();
            hidden = true;
        }
        listener.onVisibilityChanged(visible);
    }

    /**
     * 5 shows the pause icon and 6 shows the play icon, each with the spinner hidden. Any other
     * value counts as loading: the spinner shows, the play button is hidden and buffer progress
     * resets to 0.
     */
    public void setPlayState(int state) {
        switch (state) {
            case 5: // playing
                loadingBar.setVisibility(View.INVISIBLE);
                playButton.setVisibility(View.VISIBLE);
                playButton.setImageResource(R.drawable.ic_pause_song);
                break;
            case 6: // paused
                loadingBar.setVisibility(View.INVISIBLE);
                playButton.setVisibility(View.VISIBLE);
                playButton.setImageResource(R.drawable.ic_play);
                break;
            default:
                loadingBar.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.INVISIBLE);
                setBufferProgress(0);
                break;
        }
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * Receives true on show and false on hide, whether the hide comes from setVisible or the
     * timer.
     */
    public interface VisibilityListener {
        void onVisibilityChanged(boolean visible);
    }
}
