/*
 * Holds the controls of the music player strip: play and next buttons, a seek bar and a timer
 * label. createView attaches whichever click and seek listeners are stored at that moment, so
 * setClickListener and setSeekListener must be called first. Later calls only change the fields
 * and do not reach the views. setProgress, setSecondaryProgress and updatePlayState write to views
 * made in createView, so they need it to have run. bind only stores the MediaModel.
 */
package com.jalrolix.mocha.onmedia.holder;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.MediaModel;
import com.jalrolix.mocha.holder.BaseHolder;

public class MusicPlayerHolder extends BaseHolder {

    private MediaModel media;
    private ImageView playButton;
    private ImageView nextButton;
    private SeekBar seekBar;
    private TextView timerView;
    private Activity activity;
    /**
     * One listener serves both play and next, so it has to tell them apart by the clicked view.
     */
    private View.OnClickListener clickListener;
    private SeekBar.OnSeekBarChangeListener seekListener;

    public MusicPlayerHolder(Activity applicationController) {
        activity = applicationController;
    }

    public void setMedia(MediaModel media) {
        this.media = media;
    }

    public void setProgress(int progress) {
        seekBar.setProgress(progress);
    }

    public void setSecondaryProgress(int progress) {
        seekBar.setSecondaryProgress(progress);
    }

    public void setDuration(int time) {
    }

    /**
     * Shows the pause icon while playing and the play icon otherwise.
     */
    public void updatePlayState(boolean isPlaying) {
        if (isPlaying) {
            playButton.setImageResource(R.drawable.ic_om_video_pause_dark);
        } else {
            playButton.setImageResource(R.drawable.ic_om_video_play_dark);
        }
    }

    public void setClickListener(View.OnClickListener clickL) {
        clickListener = clickL;
    }

    @Override
    public void createView(ViewGroup parent, View convertView, int position, LayoutInflater inflater) {
        // The layout comes from getLayoutId, so a subclass can swap layouts, but the new layout
        // must still contain all four ids looked up below.
        convertView = inflater.inflate(getLayoutId(), null);
        playButton = (ImageView) convertView.findViewById(R.id.btnplaymusic);
        nextButton = (ImageView) convertView.findViewById(R.id.btnnextmusic);
        seekBar = (SeekBar) convertView.findViewById(R.id.seekbar_timer);
        timerView = (TextView) convertView.findViewById(R.id.timer_Seek);
        playButton.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);
        seekBar.setOnSeekBarChangeListener(seekListener);
        convertView.setTag(this);
        setView(convertView);

    }

    public void setSeekListener(SeekBar.OnSeekBarChangeListener seekListener) {
        this.seekListener = seekListener;
    }

    @Override
    public void bind(Object data) {
        setMedia((MediaModel) data);
    }

    /**
     * Overridable layout hook used by createView.
     */
    protected int getLayoutId() {
        return R.layout.item_onmedia_playmusic;
    }

}
