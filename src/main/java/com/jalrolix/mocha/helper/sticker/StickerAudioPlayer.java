/*
 * Plays a sticker's sound on the notification stream and pauses the connection manager's audio
 * while the sticker plays. play or playSticker picks the source, and playAsset or playPath resets
 * the player, sets the source and prepares it. onPrepared then pauses the connection manager's
 * playback if it is running and starts the sound. onCompletion, onError and stop each hand control
 * back through resumeAfterSticker.
 */
package com.jalrolix.mocha.helper.sticker;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.model.StickerItem;
import com.jalrolix.mocha.helper.AppConstants;
import com.jalrolix.mocha.helper.emoticon.HtmlEmoticonParser;
import com.jalrolix.mocha.log.AppLogger;

import java.io.IOException;

public class StickerAudioPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
    private static final String TAG = "b";
    /**
     * Created once in the constructor and reused for every sticker; both play paths call reset
     * first, so a new source can be set whatever state the previous sound left it in.
     */
    private MediaPlayer mediaPlayer;
    private AssetFileDescriptor afd;
    private ApplicationController app;

    public StickerAudioPlayer(ApplicationController app) {
        this.app = app;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    private void playPath(String path) {
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(path);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            // prepare does not start playback; start happens only in onPrepared.
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void playAsset(String fileName, String ext) {
        try {
            afd = app.getAssets().openFd(fileName);
            mediaPlayer.reset();
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            // MediaPlayer allows the caller to close the descriptor once setDataSource returns, so
            // it is closed before prepare.
            afd.close();
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        // Other playback is resumed before stopping, and the stop call is wrapped because
        // MediaPlayer throws when stopped from a state that does not allow it.
        if (app.getConnectionManager() != null)
            app.getConnectionManager().resumeAfterSticker();
        try {
            mediaPlayer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void playSticker(int collectionId, int stickerId) {
        String filePath;
        // Collection id -1 selects a built-in sticker whose sound is an app asset. Any other id is
        // looked up in the database, and unless that sticker is downloaded with a sound path the
        // code falls back to the folder StickerFiles.getStickerDir uses, e.g. collection 5,
        // sticker 12 gives .Sticker/5/12.mp3.
        if (collectionId == -1) {
            StickerItem stickerItem = HtmlEmoticonParser.getDefaultStickerItem(stickerId);
            if (stickerItem != null)
                playAsset(stickerItem.getSoundPath(), "mp3");
        } else {
            StickerItem dbItem = app.getDataManager().findStickerInCollection(collectionId, stickerId);
            if (dbItem != null && dbItem.isDownloaded() && !TextUtils.isEmpty(dbItem.getSoundPath()))
                filePath = dbItem.getSoundPath();
            else
                filePath = AppConstants.StoragePaths.externalDir + "/.Sticker/" + collectionId +
                        "/" + stickerId + ".mp3";
            playPath(filePath);
        }
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        AppLogger.warn(TAG, "onCompletion");
        if (app.getConnectionManager() != null)
            app.getConnectionManager().resumeAfterSticker();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AppLogger.warn(TAG, "onError");
        if (app.getConnectionManager() != null)
            app.getConnectionManager().resumeAfterSticker();
        // Returning false makes MediaPlayer call onCompletion as well, so resumeAfterSticker can
        // run twice for one failure.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        AppLogger.warn(TAG, "onPrepared");
        // pausedBySticker is set only when the connection manager was actually playing, so a
        // sticker marks only a pause it caused.
        if (app.getConnectionManager() != null) {
            if (app.getConnectionManager().isPlaying()) {
                app.getConnectionManager().setPausedBySticker(true);
                app.getConnectionManager().pause();
            }
            app.getConnectionManager().setPlayingSticker(true);
        }
        mediaPlayer.start();
    }

    public void play(int collectionId, int stickerId) {
        playSticker(collectionId, stickerId);
    }
}
