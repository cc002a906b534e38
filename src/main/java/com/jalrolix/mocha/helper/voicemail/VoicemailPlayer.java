/*
 * Plays a chat voicemail's audio file through one MediaPlayer and mirrors its progress onto that
 * message's row in the chat list. playVoicemail stores the message, reads the speaker preference
 * and prepares the file synchronously. Playback begins in onPrepared, which pauses the connection
 * manager's playback, routes audio, starts the player and begins a 200 ms polling loop that
 * updates the row. A repeated tap or onCompletion stops the player, resumes the connection manager
 * and restores the message's playing flag and duration, then posts an adapter refresh. The adapter
 * and activity come from playVoicemail or bindChat and must be set before any screen update.
 */
package com.jalrolix.mocha.helper.voicemail;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrolix.mocha.adapter.MessageAdapter2;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.helper.PlaybackHelper;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.StrangerMusicManager;
import com.jalrolix.mocha.network.MessageSender;

import java.io.IOException;

public class VoicemailPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener {

    private String tag = "AudioVoicemailPlayerImpl2";
    private ChatMessage voicemail;
    /**
     * The message's duration as captured in setVoicemail. Each progress tick overwrites the
     * message's duration with the player's length in seconds, and this value is written back when
     * playback stops or the UI resets.
     */
    private int position;
    private MediaPlayer mediaPlayer = null;
    private MessageAdapter2 chatAdapter;
    private SharedPreferences preferences;
    private AudioManager audioManager;
    private Handler handler;
    private Activity activity;
    private PlaybackHelper playbackHelper;
    private boolean switching = false;
    private ApplicationController app;
    private StrangerMusicManager settings;
    /**
     * Defaults to true. Each playVoicemail call replaces it with the "pref_speaker" preference,
     * and onPrepared applies it.
     */
    private boolean speakerOn = true;

    /**
     * The no-argument Handler binds to the Looper of the constructing thread. The progress loop
     * and the adapter refresh run on that thread and touch views, so the player must be built on
     * the main thread.
     */
    public VoicemailPlayer() {
        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setOnCompletionListener(this);
        this.mediaPlayer.setOnPreparedListener(this);
        this.mediaPlayer.setVolume(1, 1);
        this.handler = new Handler();
        app = ApplicationController.getInstance();
        settings = app.getCallManager();
    }

    /**
     * Saves the message's current duration into position before playback changes it, so it can be
     * restored later.
     */
    private void setVoicemail(ChatMessage voicemail) {
        this.voicemail = voicemail;
        position = this.voicemail.getDuration();
    }

    /**
     * Stops the helper, marks the message as not playing, restores its saved duration and clears
     * keep-screen-on. The adapter refresh is posted rather than run inline, so the list redraws
     * from the updated model after the current callback returns.
     */
    private void resetUI2() {
        AppLogger.warn(tag, "resetUI()");
        stopHelper();
        if (voicemail != null) {
            voicemail.setPlaying(false);
            voicemail.setDuration(position);
        }
        if (activity != null) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (chatAdapter != null) {
                    chatAdapter.notifyDataSetChanged();
                    AppLogger.warn(tag, "chatAdapter.notifyDataSetChanged()");
                }
            }
        });
    }

    private void stopHelper() {
        if (playbackHelper != null) {
            playbackHelper.stop();
        }
    }

    /**
     * Schedules the first tick 200 ms ahead. The runnable reposts itself only while the player is
     * playing, so the loop ends on the first tick after playback stops.
     */
    public void startProgress() {
        handler.postDelayed(progressRunnable, 200);
    }

    /**
     * Attaches a new adapter and activity, then runs the same reset as resetUI2. A message still
     * flagged as playing therefore shows as stopped in the newly bound list.
     */
    public void bindChat(MessageAdapter2 adapter, Activity act){
        AppLogger.warn(tag, "resetUI()");
        this.chatAdapter = adapter;
        this.activity = act;
        stopHelper();
        if (voicemail != null) {
            voicemail.setPlaying(false);
            voicemail.setDuration(position);
        }
        if (activity != null) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (chatAdapter != null) {
                    chatAdapter.notifyDataSetChanged();
                    AppLogger.warn(tag, "chatAdapter.notifyDataSetChanged()");
                }
            }
        });
    }

    public void playVoicemail(ChatMessage voicemail, MessageAdapter2 adapter, final Activity act) {
        this.chatAdapter = adapter;
        // When something is playing, it is reset and stopped first. If the tapped message has the
        // same id as the current one, the call ends there and the tap acts as a stop. A different
        // message falls through and starts.
        if (mediaPlayer.isPlaying()) {
            resetUI2();
            stopPlayback(true);
            if (voicemail != null && voicemail.getId() == this.voicemail.getId()) {
                switching = true;
                return;
            }
        }
        this.activity = act;
        // The audio service and preferences are fetched from the first activity that plays a
        // voicemail and are kept for later calls.
        if (this.audioManager == null) {
            this.audioManager = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);
        }
        if (this.preferences == null) {
            this.preferences = act.getSharedPreferences("com.jalrolix.reeng.app", 0);
        }
        AppLogger.warn(tag, " playVoicemail externalSpeakerEnabled " + speakerOn);
        speakerOn = this.preferences.getBoolean("pref_speaker", true);
        switching = true;
        setVoicemail(voicemail);

        switching = false;
        // Errors from preparePlayer are logged and swallowed. In that case onPrepared does not run
        // and nothing plays.
        preparePlayer();
    }

    /**
     * true selects MODE_NORMAL with the speaker on. false selects MODE_IN_CALL with the speaker
     * off, which routes sound to the earpiece. The choice is stored even when audioManager is
     * still null, and onPrepared applies it once the manager exists.
     */
    public void setSpeakerphone(boolean useExternal) {
        speakerOn = useExternal;
        if (this.audioManager == null) {
            return;
        }
        if (useExternal) {
            this.audioManager.setMode(AudioManager.MODE_NORMAL);
            this.audioManager.setSpeakerphoneOn(true);
        } else {
            this.audioManager.setMode(AudioManager.MODE_IN_CALL);
            this.audioManager.setSpeakerphoneOn(false);
        }
    }

    public void preparePlayer() {
        try {
            // reset returns the player to its idle state so a new data source can be set after
            // earlier playback. voicemail must already be set.
            this.mediaPlayer.reset();
            this.mediaPlayer.setDataSource(voicemail.getFilePath());
            this.mediaPlayer.prepare();
        } catch (IllegalArgumentException e) {
            AppLogger.error(tag, "" + e.toString());
        } catch (IllegalStateException e) {
            AppLogger.error(tag, "" + e.toString());
        } catch (IOException e) {
            AppLogger.error(tag, "" + e.toString());
        }
    }

    /**
     * The message state is restored only if the player was actually playing. The audio mode
     * returns to normal in every case, which ends the earpiece routing. When release is true, the
     * connection manager's playback that onPrepared paused is resumed.
     */
    public void stopPlayback(boolean release) {
        if (this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.stop();
            voicemail.setPlaying(false);
            voicemail.setDuration(position);
        }
        if (this.audioManager != null) {
            this.audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        if (app.getConnectionManager() != null && release) {
            app.getConnectionManager().resume();
        }
    }

    /**
     * Percent is current*100/duration, computed in double; for example 4500 ms of 18000 ms gives
     * 25. The row is updated only when the view found for the id still reports that same id. This
     * guards against a view that now shows another message. The time text is whole elapsed
     * seconds, so 4500 ms shows 4 s.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer.isPlaying()) {
                long duration = mediaPlayer.getDuration();
                long current = mediaPlayer.getCurrentPosition();
                double time = current;
                View v = MessageSender.findMessageView(voicemail.getId());
                if (v != null && MessageSender.getMessageId(v) == voicemail.getId()) {
                    TextView voicemail_detail_length = v.findViewById(R.id.voicemail_detail_length);
                    ImageView volumeButton = v.findViewById(R.id.voicemail_detail_button_play);
                    volumeButton.setImageResource(R.drawable.ic_pause);
                    int percent = (int) ((time * 100) / duration);
                    ProgressBar seekBar = v.findViewById(R.id.voicemail_seekbar);
                    seekBar.setMax(100);
                    seekBar.setProgress(percent);
                    voicemail.setProgress(percent);
                    voicemail.setDuration(mediaPlayer.getDuration() / 1000);
                    voicemail_detail_length.setText(PlaybackHelper
                            .formatTime(false, (int) current / 1000));
                }
                handler.postDelayed(this, 200);
            }
        }
    };

    @Override
    public void onCompletion(MediaPlayer play) {
        // Removes any pending tick first so no update runs after playback has ended. resetUI2 is
        // wrapped so that an exception from the UI reset does not escape the player callback.
        handler.removeCallbacks(progressRunnable);
        stopPlayback(true);
        try {
            resetUI2();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onError(MediaPlayer play, int w1, int w2) {
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer play) {
        AppLogger.info(tag, "onPrepared(MediaPlayer play)");
        if (app.getConnectionManager() != null) {
            if (app.getConnectionManager().isPlaying()) {
                app.getConnectionManager().setPaused(true);
                app.getConnectionManager().pause();
            }
            app.getConnectionManager().setInterrupted(true);
        }
        setSpeakerphone(speakerOn);
        play.start();
        voicemail.setPlaying(true);
        startProgress();
    }

    /**
     * Passes visible straight to the connection manager's setPaused.
     */
    public void setControlsVisible(boolean visible) {
        if (app.getConnectionManager() != null) {
            app.getConnectionManager().setPaused(visible);
        }
    }
}
