/*
 * Plays a queue of songs through one Android MediaPlayer, shows a notification with playback
 * buttons, and reports state changes to a static list of listeners. A song is started from its own
 * link, or, when the link is empty, after SongService returns the song or album, whose song list
 * then becomes the playlist. playAt resets the player, sets the source and prepares it
 * asynchronously, and onPrepared then starts it or leaves it paused. A one-second Handler timer
 * sends progress while playing. Completion, player errors and audio-focus changes move to the
 * next, a random or the same song, as repeatMode and the error counters decide. The int playState,
 * read through isPlaying and isPaused, is the shared state that most entry points check before
 * they touch the player.
 */
package com.jalrolix.mocha.music;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalrolix.mocha.activity.ChatActivity;
import com.jalrolix.mocha.activity.HomeActivity;
import com.jalrolix.mocha.activity.OnMediaActivityNew;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.IMService;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.MediaModel;
import com.jalrolix.mocha.helper.TimeHelper;
import com.jalrolix.mocha.helper.VolleyRequestManager;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.restful.RestModel;
import com.jalrolix.mocha.restful.SongService;

import java.util.ArrayList;
import java.util.Random;

/**
 * Implements the player and audio-focus callbacks itself: initPlayer registers this object on the
 * MediaPlayer, and startMusic2 passes it as the focus listener.
 */
public class MusicPlayer implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener {
    private static final String TAG = "c";
    private ApplicationController app;

    /**
     * Static, so listeners added through addListener are shared by every MusicPlayer instance and
     * stay until removeListener is called; notifyListeners walks them in insertion order.
     */
    private static ArrayList<PlayerListener> listeners = new ArrayList<>();

    private AudioManager audioManager;
    /**
     * Created by initPlayer and set to null by releasePlayer; playAt and the focus-gain branch
     * call initPlayer when it is null.
     */
    private MediaPlayer player;

    /**
     * The queue that currentIndex points into; playMedia, forcePlay and setPlaylist clear and
     * refill this same list object instead of replacing it.
     */
    private ArrayList<MediaModel> playlist = new ArrayList<>();

    /**
     * currentIndex is the playlist slot playAt last chose; currentPosition is the playback
     * position in milliseconds read by the timer and sent with each progress event.
     */
    private int currentIndex, currentPosition;
    /**
     * Written by playMedia, forcePlay and setCurrentModel; getCurrentMedia does not read it and
     * returns the playlist entry at currentIndex instead.
     */
    private MediaModel currentMedia;
    private Handler handler;
    /**
     * Text handed to onPlayError; it is set from the server's error or from a string resource just
     * before event 54 is sent.
     */
    private String errorMessage = "";

    /**
     * Guards startTimer so that only one TimerUpdate chain is posted at a time; it starts true
     * because no timer runs after construction.
     */
    private boolean mTimerStopped = true;
    private int progress = 0;
    /**
     * Last value from onBufferingUpdate, set back to 0 by playAt; onCompletion in repeat-one mode
     * reads it to decide between stopping and restarting.
     */
    private int bufferPercent = 0;

    // 0 stopped, 1 loading, 3 preparing, 4 prepared, 5 playing, 6 paused, 7 closed
    private int playState = 0;
    // 0 play next, 1 repeat current, 2 random
    private int repeatMode = 0;

    /**
     * When true, onPrepared leaves the next prepared song paused once and clears the flag; event
     * 55 also clears it.
     */
    private boolean pauseOnPrepare = false;
    /**
     * Set by onPrepared when prepareAsPaused held a song paused; resumeAfterPause consumes it to
     * start that song.
     */
    private boolean resumeOnFocus = false;
    /**
     * Unlike pauseOnPrepare this is not cleared by onPrepared, so each song prepared while it is
     * true stays paused until resumeAfterPause clears it.
     */
    private boolean prepareAsPaused = false;
    /**
     * Written only by setStopped and stopPlayer and read only by isStopped; playState and the
     * player do not depend on it.
     */
    private boolean stopped = false;

    /**
     * Retries made by retryLoad for the current media; retryLoad refuses once it reaches 5.
     */
    private int mRetryCount = 0;

    /**
     * Raised by 2 on each next or previous, cleared in onPrepared and lowered by 1 in each
     * onError; while it is at most 0 a player error marks the current song for replay.
     */
    private int mNextClickCount = 0;

    /**
     * Counts replays of a failing song: onError returns false while it is under 5, and at 5 it
     * resets it and reports event 54.
     */
    private int mErrorCount = 0;

    /**
     * Exceptions caught in playAt since the last playMedia or forcePlay; each one makes playAt try
     * the next slot, and at 5 it reports event 54 instead.
     */
    private int mExceptionCount = 0;

    /**
     * Set only for a transient focus loss while playing, so regaining focus restarts music that
     * the loss paused but not music the user paused.
     */
    private boolean mPausedByFocusLoss = false;

    // lan choi tiep theo neu loi
    private boolean mReplayCurrent = false;

    // so lan thu lai khi loi tai link
    private int mMediaErrorCount = 0;

    // the current song was started from a feed item
    private boolean playFromFeed = false;
    // a voice sticker paused the music and is playing
    private boolean pausedBySticker = false;
    /**
     * True while a voice sticker plays; resume reads it to leave the restart to
     * resumeAfterSticker.
     */
    private boolean playingSticker = false;
    // a voicemail paused the music and is playing
    private boolean pausedByVoicemail = false;
    /**
     * True while a voicemail plays, from setInterrupted until resume; resumeAfterSticker reads it
     * to leave the restart to resume.
     */
    private boolean interrupted = false;
    // the music stream is muted while a voicemail is recorded
    private boolean muted = false;

    /**
     * The no-argument Handler binds to the looper of the constructing thread, so the timer,
     * retries and delayed replays all run on that thread.
     */
    public MusicPlayer(ApplicationController application) {
        this.app = application;
        handler = new Handler();
        audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Builds the ongoing notification from a custom layout: title and artist, next, play/pause and
     * close buttons that send intents back to IMService, and a tap target chosen from what the
     * call manager reports as playing. The play/pause icon reflects isPlaying at build time, so
     * updateNotification must rebuild the notification after each state change.
     */
    private Notification buildNotification(MediaModel song, Bitmap bitmap) {
        Notification notify = new Notification();
        RemoteViews content = new RemoteViews(app.getPackageName(), R.layout.notification_keeng);
        String title = song.getName();
        String artist = song.getSinger();

        // update custom notification for api>=11
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // create intent
            ComponentName serviceComponent = new ComponentName(app, IMService.class);
            Intent intentNext = new Intent(app, IMService.class);
            // handleIntent checks this action and the extra: 1 means next, 2 means
            // play/pause, 4 means close.
            intentNext.setAction("com.jalrolix.mocha.keeng");
            intentNext.putExtra("com.jalrolix.mocha.action", 1);
            intentNext.setComponent(serviceComponent);
            // Each button gets its own request code (1, 2, 3) because PendingIntents whose intents
            // differ only in extras are treated as equal, and with one shared code the buttons
            // would share a single intent.
            content.setOnClickPendingIntent(R.id.next, PendingIntent.getService(app, 1, intentNext, 0));
            // create pause or play intent
            Intent intentPlay = new Intent(app, IMService.class);
            intentPlay.setAction("com.jalrolix.mocha.keeng");
            intentPlay.putExtra("com.jalrolix.mocha.action", 2);
            // The icon shows the action a tap will take: pause while playing, play otherwise.
            content.setImageViewResource(R.id.play_pause, isPlaying() ?
                    R.drawable.icon_pause_notification : R.drawable.icon_play_notification);
            intentPlay.setComponent(serviceComponent);
            content.setOnClickPendingIntent(R.id.play_pause, PendingIntent.getService(app, 2, intentPlay, 0));
            // create close intent
            Intent intentClose = new Intent(app, IMService.class);
            intentClose.setAction("com.jalrolix.mocha.keeng");
            intentClose.putExtra("com.jalrolix.mocha.action", 4);
            intentClose.setComponent(serviceComponent);
            content.setOnClickPendingIntent(R.id.close, PendingIntent.getService(app, 3, intentClose, 0));

            // In a room the next button follows the room's setting; outside a room it is shown
            // only when playing on the media screen.
            if (app.getCallManager().isPlayingInRoom() ? app.getCallManager().isRoomNextEnabled()
                    : app.getCallManager().isPlayingOnMedia())
                content.setViewVisibility(R.id.next, View.VISIBLE);
            else content.setViewVisibility(R.id.next, View.GONE);

        } else {// for older api
            content.setImageViewResource(R.id.cover, R.mipmap.ic_launcher);
        }
        // update notification content
        content.setTextViewText(R.id.title, title);
        content.setTextViewText(R.id.artist, artist);
        notify.contentView = content;
        // set notify icon
        notify.icon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ?
                R.drawable.ic_stat_notify_listen
                : R.drawable.ic_stat_notify_listen_2;
        // The ongoing flag stops the user from swiping the notification away, so the close button
        // is the way to remove it.
        notify.flags |= Notification.FLAG_ONGOING_EVENT;
        notify.tickerText = title;
        // click on notification
        Intent resultIntent = null;
        Bundle bundle = null;

        // The tap target is tried in this order: group thread, room thread, one-to-one chat by
        // friend number, media screen. A group or room whose thread is not found leaves the bundle
        // null and falls back to HomeActivity.
        if (app.getCallManager().isPlayingWithGroup()) {
            ChatThread item = app.getMessageManager().findGroupThread(app.getCallManager().getGroupId());
            if (item != null) {
                bundle = new Bundle();
                // In this method THREAD_IS_GROUP is 1 for a group thread, 3 for a room thread and
                // 0 for a one-to-one chat.
                bundle.putInt("id", item.getId());
                bundle.putInt("THREAD_IS_GROUP", 1);
            }
        } else if (app.getCallManager().isPlayingInRoom()) {
            ChatThread item = app.getMessageManager().findRoomThreadByNumber(app.getCallManager().getRoomId());
            if (item != null) {
                bundle = new Bundle();
                bundle.putInt("id", item.getId());
                bundle.putInt("THREAD_IS_GROUP", 3);
            }

        } else if (!TextUtils.isEmpty(app.getCallManager().getFriendNumber())) {
            String number = app.getCallManager().getFriendNumber();
            bundle = new Bundle();
            // No thread is looked up for a friend; the number is passed instead, with id -1.
            bundle.putInt("id", -1);
            bundle.putString("number_new_user", number);
            bundle.putInt("THREAD_IS_GROUP", 0);
        } else if (app.getCallManager().isPlayingOnMedia()) {
            bundle = new Bundle();
            bundle.putInt("type_fragment", 8);
        }
        if (bundle != null) {
            // Any bundle goes to OnMediaActivityNew while playing on the media screen, and to
            // ChatActivity otherwise.
            if (app.getCallManager().isPlayingOnMedia())
                resultIntent = new Intent(app, OnMediaActivityNew.class);
            else resultIntent = new Intent(app, ChatActivity.class);
            resultIntent.putExtras(bundle);
        } else {
            resultIntent = new Intent(app, HomeActivity.class);
        }
        // SINGLE_TOP reuses the activity when it is already on top of its task instead of stacking
        // a second copy.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 2000 with FLAG_UPDATE_CURRENT keeps one tap PendingIntent and replaces its
        // extras each time the notification is rebuilt.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(app, 2000, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notify.contentIntent = resultPendingIntent;
        return notify;
    }

    /**
     * The contains check keeps a listener from being registered twice, which would make it receive
     * each event twice.
     */
    public static void addListener(PlayerListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    /**
     * The list is static, so a listener stays referenced and notified until it removes itself
     * here.
     */
    public static void removeListener(PlayerListener listener) {
        if (listeners.contains(listener))
            listeners.remove(listener);
    }

    /**
     * Picks a random slot other than currentIndex by drawing again whenever the draw matches; with
     * 0 or 1 songs it returns 0. Example: size 3 and current 1, a draw of 1 recurses and a draw of
     * 2 returns 2.
     */
    private int randomIndex(int currentIndex) {
        if (playlist.size() <= 1) {
            return 0;
        }

        int index = new Random().nextInt(playlist.size());
        if (index != currentIndex)
            return index;
        else return randomIndex(currentIndex);
    }

    /**
     * Schedules playMedia for the same media after 2 s and returns true, or returns false once 5
     * retries were made, so the caller reports the error. Example: the first failure raises the
     * count to 1, the fifth to 5, and the sixth failure returns false. The retry goes through
     * playMedia also for requests that forcePlay made.
     */
    private boolean retryLoad(final MediaModel media) {
        if (mRetryCount >= 5) return false;
        mRetryCount++;
        if (handler == null) handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // playMedia starts the count again at 0, so the attempts made so far are kept
                int count = mRetryCount;
                playMedia(media);
                mRetryCount = count;
            }
        }, 2000);
        return true;
    }

    /**
     * Turns an int event code into a listener callback. The side effects for 52 (close the call
     * manager's music notification), 54 (tell the call manager of the error) and 55 (clear
     * pauseOnPrepare) run first and also when there are no listeners. Codes 0, 1 and 3 also store
     * the code in playState, but only inside the loop, so with no listeners playState keeps its
     * old value.
     */
    private void notifyListeners(int state) {
        if (state == 52) {
            app.getCallManager().closeMusicNotify();
        } else if (state == 54) {
            app.getCallManager().onMusicError();
        } else if (state == 55) {
            setPauseOnPrepare(false);
        }

        if (listeners == null || listeners.isEmpty()) {
            AppLogger.warn(TAG, "updateStatePlayMusic no listener");
            return;
        }

        for (PlayerListener listener : listeners) {
            switch (state) {
                case 0:
                    playState = state;
                    listener.onPlayStopped();
                    break;
                // Code 1, sent by playMedia and forcePlay while loading, sets playState to 1,
                // which isPlaying and isPaused both treat as neither.
                case 1:
                    playState = state;
                    listener.onPlayPaused();
                    break;

                case 5:// play state changed
                    listener.onMediaUpdated(getCurrentMedia());
                    break;

                case 3:// preparing a new song
                    playState = state;
                    listener.onMediaStarted(getCurrentMedia());
                    break;

                case 40:// progress
                    listener.onProgress(progress, currentPosition);
                    break;

                case 41:// buffering
                    break;

                case 53:
                    listener.onMediaLoaded(getCurrentMedia());
                    break;

                case 51:// repeat mode
                    listener.onRepeatChanged(repeatMode);
                    break;

                case 54:// error
                    AppLogger.warn(TAG, "onCallLoadDataFail playmusicService");
                    listener.onPlayError(errorMessage);
                    break;

                case 52:// closed
                    listener.onClosed();
                    break;
            }
        }
    }

    /**
     * A second call while the timer runs sees mTimerStopped false and posts nothing, so
     * TimerUpdate never runs as two chains.
     */
    private void startTimer() {
        if (handler == null)
            handler = new Handler();
        if (!mTimerStopped)
            return;
        mTimerStopped = false;
        handler.postDelayed(TimerUpdate, 1000);
    }

    /**
     * Removes the pending tick and sets the flag, which stops TimerUpdate from posting itself
     * again.
     */
    private void stopTimer() {
        if (handler != null)
            handler.removeCallbacks(TimerUpdate);
        mTimerStopped = true;
    }

    /**
     * Must run before pauseAutoMusic: it reads isPlaying, which pauseAutoMusic turns false by
     * setting playState to 6.
     */
    private void markPausedByFocus() {
        if (isPlaying())
            mPausedByFocusLoss = true;
    }

    /**
     * Pauses but keeps the notification, redrawing it with the play icon, whereas pauseMusic
     * cancels it; event 5 tells listeners the state changed.
     */
    private void pauseAutoMusic() {
        AppLogger.warn(TAG, "pauseAutoMusic: " + playlist.size());
        if (playlist.size() == 0) {
            return;
        }
        if (isPlaying()) {
            player.pause();
            playState = 6;
            notifyListeners(5);
        }
        updateNotification();

    }

    /**
     * MediaPlayer.stop is called only while the player reports playing; the stopped flag is
     * cleared in every case.
     */
    private void stopPlayer() {
        if (player != null && player.isPlaying())
            player.stop();
        stopped = false;
    }

    /**
     * Frees the native player; playAt must then go through initPlayer again before it can set a
     * source.
     */
    public void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Cancels id 2000 through NotificationManager directly, the same id updateNotification posts
     * under through IMService.
     */
    private void clearNotification() {
        AppLogger.info(TAG, "clearMusicNotification");
        NotificationManager mNM = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        mNM.cancel(2000);
    }

    /**
     * The buffering listener is set only on a newly created player, while the other four listeners
     * are set on each call, so calling it again on an existing player just registers them again.
     */
    public void initPlayer() {
        if (player == null) {
            player = new MediaPlayer();
            player.setOnBufferingUpdateListener(this);
        }
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
        player.setOnCompletionListener(this);
        player.setOnInfoListener(this);
    }

    /**
     * 0 plays the next song on completion, 1 repeats the current song and 2 picks at random; any
     * other value matches no case in onCompletion, which then starts nothing.
     */
    public void setRepeatMode(int modeMusic) {
        this.repeatMode = modeMusic;
    }

    /**
     * Notification buttons arrive with the keeng action and an action extra. Any other intent,
     * null included, restarts the timer and closes the player when there is no playlist.
     */
    public void handleIntent(Intent intent) {
        //handle action from notification
        if (intent != null && "com.jalrolix.mocha.keeng".equals(intent.getAction())) {
            AppLogger.warn(TAG, "actionNotification ");
            // A missing extra gives -10, which falls to default, so such an intent does nothing.
            int actionID = intent.getIntExtra("com.jalrolix.mocha.action", -10);
            switch (actionID) {
                case 1:// next
                    playNextMusic();
                    break;
                case 2:// play or pause
                    toggleMusic2();
                    // Event 55 clears pauseOnPrepare, so a song that is still preparing when play
                    // is tapped starts once it is ready instead of staying paused.
                    notifyListeners(55);
                    break;
                case 3:// previous
                    playPreviousMusic();
                    break;
                case 4:// close
                    // Listeners and the call manager hear the close before closeMusic runs, and
                    // closeMusic then sends event 52 a second time.
                    notifyListeners(52);
                    closeMusic();
                    break;
                default:
                    break;
            }
        } else {
            startTimer();
            if (playlist == null || playlist.isEmpty()) {
                // if has no playing playlist, stop
                closeAndClearSongs();
            }
        }
    }

    /**
     * Resets all error counters, cancels earlier song and album requests and sends event 1. A
     * media with a link becomes a one-song playlist and plays at once. Otherwise the server is
     * asked: an album (type 2) fills the playlist with its song list, and any other type gives one
     * song.
     */
    public void playMedia(final MediaModel media) {
        currentMedia = media;
        mErrorCount = 0;
        mRetryCount = 0;
        mExceptionCount = 0;
        VolleyRequestManager.getInstance(app).cancelPendingRequests(SongService.ALBUM_TAG);
        VolleyRequestManager.getInstance(app).cancelPendingRequests(SongService.SONG_TAG);
        notifyListeners(1);

        if (!TextUtils.isEmpty(media.getMedia_url())) {
            AppLogger.info(TAG, "link found");
            playlist.clear();
            playlist.add(media);
            playAt(0);
        } else { // must read song link from server
            AppLogger.info(TAG, "link not found");
            SongService mSongService = new SongService(app);
            VolleyRequestManager.getInstance(app).cancelPendingRequests(SongService.SONG_TAG);
            Response.Listener<RestModel> responseListener = new Response.Listener<RestModel>() {
                @Override
                public void onResponse(RestModel listSongRest) {
                    // A response without data counts as a failure: it is retried through
                    // retryLoad, and after the fifth retry the server's error message is reported
                    // as event 54.
                    if (listSongRest.getData() != null) {
                        playlist.clear();
                        if (media.getType() == 2)
                            playlist.addAll(listSongRest.getData().getSong_list());
                        else
                            playlist.add(listSongRest.getData());
                        AppLogger.warn(TAG, " getPlayingListDetail() ");
                        playAt(0);
                    } else {// load data error
                        if (!retryLoad(media)) {
                            errorMessage = listSongRest.getError().getMessage();
                            notifyListeners(54);
                        }
                    }
                }
            };
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    if (!retryLoad(media)) {
                        // A network error carries no server message, so a fixed string resource is
                        // shown instead.
                        errorMessage = app.getString(R.string.e490_illegal_state_exception);
                        notifyListeners(54);
                    }
                }
            };
            if (media.getType() == 2) {
                mSongService.getAlbum(media.getId(), responseListener, errorListener);
            } else {
                mSongService.getSong(media.getId(), responseListener, errorListener);
            }
        }
    }

    /**
     * Refills the existing list and starts the given slot; a position at or past the end plays
     * slot 0, through playAt.
     */
    public void setPlaylist(ArrayList<MediaModel> songs, int position) {
        playlist.clear();
        playlist.addAll(songs);
        mErrorCount = 0;
        playAt(position);
    }

    public void setPauseOnPrepare(boolean pauseOnPrepare) {
        this.pauseOnPrepare = pauseOnPrepare;
    }

    public int getPlayState() {
        return playState;
    }

    //xu ly set bai ngay tai vi tri so position
    public void playAt(int position) {
        VolleyRequestManager.getInstance(app).cancelPendingRequests(SongService.ALBUM_TAG);
        VolleyRequestManager.getInstance(app).cancelPendingRequests(SongService.SONG_TAG);
        AppLogger.info(TAG, "playSong");
        try {
            if (playState == 7) {
                return;
            }
            if (playlist.size() == 0) {
                return;
            }
            if (player == null) {
                initPlayer();
            }
            // After 5 exceptions since the last playMedia or forcePlay, the walk through the list
            // stops and an error is reported; the count is cleared so a later call starts afresh.
            if (mExceptionCount >= 5) {
                AppLogger.info(TAG, "playSong  error > mExceptionCount: " + mExceptionCount);
                mExceptionCount = 0;
                notifyListeners(54);
                return;
            }
            // count timer auto update progress play
            startTimer();
            AppLogger.info(TAG, "playSong : startCountdownUpdate");

            if (position >= playlist.size()) {
                position = 0;
            }
            // reset returns the player to the idle state that setDataSource requires, whatever
            // state the previous song left it in.
            player.reset();
            currentIndex = position;
            String mediaURL = playlist.get(currentIndex).getMedia_url();
            if (TextUtils.isEmpty(mediaURL)) {
                return;
            }
            AppLogger.info(TAG, "media_url: " + mediaURL);
            bufferPercent = 0;
            player.setDataSource(mediaURL);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // playState 3 keeps startMusic2 from calling start on an unprepared player; event 51
            // resends the repeat mode and event 3 announces the new song before preparation
            // begins.
            playState = 3;
            notifyListeners(51);
            notifyListeners(3);
            // prepareAsync returns at once; the source is fetched in the background and onPrepared
            // or onError follows.
            player.prepareAsync();
            updateNotification();

        } catch (Exception e) {
            e.printStackTrace();
            mExceptionCount++;
            AppLogger.warn(TAG, " playNextWhenError mExceptionCount: " + mExceptionCount);
            if (!isPaused()) {
                //loi tam thoi thi play bai khac
                position++;
                playAt(position);
            }
        }
    }

    // always requests the song link from the server
    public void forcePlay(final MediaModel media) {
        // Differs from playMedia by skipping the link check; the song request is cancelled before
        // the new one, so a late response from an earlier request does not replace the playlist.
        currentMedia = media;
        mErrorCount = 0;
        mRetryCount = 0;
        mExceptionCount = 0;
        VolleyRequestManager.getInstance(app).cancelPendingRequests(SongService.ALBUM_TAG);
        notifyListeners(1);
        SongService mSongService = new SongService(app);
        VolleyRequestManager.getInstance(app).cancelPendingRequests(SongService.SONG_TAG);
        Response.Listener<RestModel> responseListener = new Response.Listener<RestModel>() {
            @Override
            public void onResponse(RestModel listSongRest) {
                if (listSongRest.getData() != null) {
                    playlist.clear();
                    if (media.getType() == 2)
                        playlist.addAll(listSongRest.getData().getSong_list());
                    else
                        playlist.add(listSongRest.getData());
                    AppLogger.warn(TAG, " forceGetPlayingListDetail() ");
                    playAt(0);
                } else {// load data error
                    if (!retryLoad(media)) {
                        errorMessage = listSongRest.getError().getMessage();
                        notifyListeners(54);
                    }
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (!retryLoad(media)) {
                    errorMessage = app.getString(R.string.e490_illegal_state_exception);
                    notifyListeners(54);
                }
            }
        };
        if (media.getType() == 2) {
            mSongService.getAlbum(media.getId(), responseListener, errorListener);
        } else {
            mSongService.getSong(media.getId(), responseListener, errorListener);
        }
    }

    public void setResumeOnFocus(boolean resumeOnFocus) {
        this.resumeOnFocus = resumeOnFocus;
    }

    public void setPrepareAsPaused(boolean prepareAsPaused) {
        this.prepareAsPaused = prepareAsPaused;
    }

    /**
     * Reads playState only, not MediaPlayer.isPlaying, so it becomes true only after startMusic2
     * has set state 5.
     */
    public boolean isPlaying() {
        return playState == 5;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public boolean isPaused() {
        return playState == 6;
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * Returns null when currentIndex is past the end, for example right after the playlist was
     * cleared.
     */
    public MediaModel getCurrentMedia() {
        if (playlist != null && currentIndex < playlist.size())
            return playlist.get(currentIndex);
        return null;
    }

    public MediaPlayer getPlayer() {
        return player;
    }

    /**
     * Returns the live list, so a caller that changes it changes the queue.
     */
    public ArrayList<MediaModel> getPlaylist() {
        return playlist;
    }

    /**
     * Requests audio focus first so that onAudioFocusChange can later pause this player. In state
     * 3 (preparing) only focus and the notification are handled, and onPrepared starts playback.
     */
    public void startMusic2() {//start music
        AppLogger.warn(TAG, "startMusic() ");
        if (playlist.size() == 0) {
            return;
        }
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (playState != 3 && playState != 2) {
            player.start(); // it may throw IllegalStateException
            playState = 5;
            notifyListeners(5);
        }
        updateNotification();
    }

    /**
     * Unlike pauseAutoMusic it cancels the notification, and it sends event 5 even when nothing
     * was playing; onPrepared relies on it to leave a new song paused.
     */
    public void pauseMusic() {//pause music
        AppLogger.warn(TAG, "pauseMusic");
        if (playlist.size() == 0) {
            return;
        }
        if (isPlaying()) {
            player.pause(); // it may throw IllegalStateException
            playState = 6;
        }
        notifyListeners(5);
        if (IMService.isReady()) {
            IMService.getInstance().cancelNotification(2000);
        }
    }

    /**
     * Stops the timer even for an empty playlist. A playing song is stopped and reset with
     * playState 6, and event 0 then sets playState to 0 when listeners are registered; with no
     * listeners it stays 6.
     */
    public void stopAutoMusic() {// paused + reset = stop
        stopTimer();
        AppLogger.info(TAG, "stopAutoMusic ");
        if (playlist.size() == 0) {
            return;
        }
        if (isPlaying()) {
            stopPlayer();
            player.reset();
            playState = 6;
        }
        notifyListeners(0);
    }

    /**
     * Restarts the timer too, since stopAutoMusic or closeMusic may have stopped it.
     */
    public void toggleMusic2() {// neu bai hat pause thi cho start nguoc lai thi pause
        AppLogger.warn(TAG, "toggleMusic() ");
        if (playlist.size() == 0) {
            return;
        }
        startTimer();
        if (isPlaying())
            pauseAutoMusic();
        else
            startMusic2();
    }

    /**
     * Random mode picks another slot; otherwise it steps forward and wraps from the last slot to
     * 0. Example: with 4 songs, index 1 gives position 2 and index 3 gives position 0.
     */
    public void playNextMusic() {
        if (playlist.size() == 0) {
            return;
        }
        // The raised count tells onError that a failure follows a user skip, so the failing song
        // is not queued for replay.
        mNextClickCount += 2;
        AppLogger.warn(TAG, "playNextMusic  clickNext-> " + mNextClickCount);

        mErrorCount = 0;
        int position;
        if (repeatMode == 2) {
            AppLogger.warn(TAG, "playNextMusic-> Random ");
            currentIndex = randomIndex(currentIndex);
            position = currentIndex;
        } else if (currentIndex != playlist.size() - 1) {
            AppLogger.warn(TAG, "playNextMusic-> index+1)");
            position = currentIndex + 1;
        } else {
            AppLogger.warn(TAG, "playNextMusic-> lastIndex");
            currentIndex = 0;
            position = currentIndex;
        }
        playAt(position);
    }

    /**
     * Mirror of playNextMusic: it steps back and wraps from slot 0 to the last slot. Example: with
     * 4 songs, index 0 gives position 3.
     */
    public void playPreviousMusic() {
        if (playlist.size() == 0) {
            return;
        }
        mNextClickCount += 2;
        mErrorCount = 0;
        int position;
        if (repeatMode == 2) {
            AppLogger.warn(TAG, "playNextMusic-> Random ");
            currentIndex = randomIndex(currentIndex);
            position = currentIndex;
        } else if (currentIndex != 0) {
            AppLogger.warn(TAG, " playForwardMusic-> index-1");
            position = currentIndex - 1;
        } else {
            currentIndex = playlist.size() - 1;
            AppLogger.warn(TAG, " playForwardMusic-> firstIndex");
            position = currentIndex;
        }
        playAt(position);
    }

    /**
     * Ends the prepare-as-paused period; only a song that onPrepared held paused for it
     * (resumeOnFocus) is started, and only if it is still paused.
     */
    public void resumeAfterPause() {
        prepareAsPaused = false;
        // resume music paused on prepare
        if (resumeOnFocus) {
            resumeOnFocus = false;
            if (isPaused()) {
                AppLogger.warn(TAG, "resume music");
                toggleMusic2();
            }
        }
    }

    /**
     * A transient loss pauses and remembers it, while a permanent loss pauses without remembering,
     * so a later gain does not resume it. A gain restarts only remembered music, at full volume.
     * Ducking and other codes fall to default and are ignored.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        AppLogger.warn(TAG, "onAudioFocusChange : " + focusChange);
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:// nhan duoc audio focus
                if (player != null && mPausedByFocusLoss) {
                    try {
                        mPausedByFocusLoss = false;
                        startMusic2();
                        player.setVolume(1.0f, 1.0f);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (player == null) {
                    // With no player on gain, one is created but nothing is played.
                    initPlayer();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // mat audio focus lien tuc
                if (player != null && isPlaying()) {
                    pauseAutoMusic();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // mat audio focus tam thoi
                if (player != null && isPlaying()) {
                    markPausedByFocus();
                    pauseAutoMusic();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Event 41 has no listener callback, so in effect only bufferPercent changes.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        AppLogger.warn(TAG, "onBufferingUpdate : percent :> " + percent);
        this.bufferPercent = percent;
        notifyListeners(41);
    }

    /**
     * Also runs after onError returns false. After closeMusic (state 7) only the call manager is
     * told. Otherwise, when the call manager lets music continue, a song flagged by onError is
     * replayed after 2 s and counted in mErrorCount, or the next song is chosen by repeatMode.
     * When it does not, the session ends and the playlist is cleared.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        AppLogger.warn(TAG, "onCompletion : mStatePlaying :> " + playState);

        if (playState == 7) {
            app.getCallManager().onMusicCompleted();
        } else {
            if (app.getCallManager().canContinuePlaying() || app.getCallManager().isPlayingOnMedia()) {
                if (playlist.size() == 0) return;
                if (isPaused()) return;
                if (mReplayCurrent) {
                    mReplayCurrent = false;
                    if (handler == null) handler = new Handler();
                    // retry the current song after 2s
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playAt(currentIndex);
                            mErrorCount++;
                        }
                    }, 2000);
                    return;
                }
                int temp;
                AppLogger.warn(TAG, "onCompletion : mStateRepeat :> " + repeatMode);
                switch (repeatMode) {
                    case 0:// play next song
                        // playAt turns currentIndex + 1 past the end into 0, so mode 0 loops the
                        // whole list.
                        playAt(currentIndex + 1);
                        break;
                    case 1:// repeat current song
                        // Repeat-one stops a song that ended with its buffer between 1 and 98
                        // percent, e.g. 60; at 0, 99 or 100 startMusic2 starts the completed
                        // player again from the beginning.
                        if (bufferPercent > 0 && bufferPercent < 99) {
                            stopAutoMusic();
                            bufferPercent = 0;
                        } else {
                            startMusic2();
                        }

                        break;
                    case 2:// random
                        temp = randomIndex(currentIndex);
                        currentIndex = temp;
                        playAt(temp);
                        break;
                }
            } else {// end music
                app.getCallManager().onMusicCompleted();
                closeAndClearSongs();
            }
        }

    }

    /**
     * An IO error on a known song fetches its link again through forcePlay, up to 5 times, and
     * returns true, so no completion follows. Every other path returns false, which makes
     * MediaPlayer call onCompletion, where mReplayCurrent decides between replaying and moving on.
     * At either limit the counter resets and event 54 is reported.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AppLogger.info(TAG, "onError: what: " + what + " extra: " + extra);
        MediaModel media = getCurrentMedia();
        if (media != null && extra == MediaPlayer.MEDIA_ERROR_IO) {
            AppLogger.info(TAG, "getPlayingListDetail go go go!!!!! mMediaErrorCount: " + mErrorCount);
            if (mMediaErrorCount < 5) {
                forcePlay(media);
                mMediaErrorCount++;
                return true;
            } else
                mMediaErrorCount = 0;
        } else {
            AppLogger.warn(TAG, " onError mErrorCount: " + mErrorCount + " clickNext: " + mNextClickCount);
            // A failure with no pending skip clicks marks the song for replay, and each error uses
            // up one click. Example: after one next press the count is 2, so an error gives no
            // replay and leaves 1, a second gives no replay and leaves 0, and a third marks the
            // replay.
            mReplayCurrent = mNextClickCount <= 0;
            mNextClickCount--;
            if (mErrorCount < 5) {
                return false;
            } else {
                mReplayCurrent = false;
                mErrorCount = 0;
            }
        }
        notifyListeners(54);
        return false;
    }

    /**
     * Returns false, leaving each info event unhandled.
     */
    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int arg1, int arg2) {
        return false;
    }

    /**
     * Clears the skip clicks because the song prepared. Otherwise pauseOnPrepare (one time) or
     * prepareAsPaused (lasting, and it sets resumeOnFocus) leave the song paused through
     * pauseMusic, and in all other cases it is started from state 4.
     */
    @Override//xu ly khi set bai thanh cong va prepare() xong
    public void onPrepared(MediaPlayer mp) {
        mNextClickCount = 0;
        AppLogger.warn(TAG, "onPrepared--clickNext : " + mNextClickCount);

        if (playState == 7) {
            player.stop();
        } else {
            AppLogger.warn(TAG, "onPrepared:->mStatePlaying " + playState
                    + "  statePauseChangeSong: " + pauseOnPrepare);
            if (pauseOnPrepare) {
                playState = 6;
                pauseOnPrepare = false;

            } else if (prepareAsPaused) {
                playState = 6;
                setResumeOnFocus(true);
            } else {
                playState = 4;
                startMusic2();
                return;
            }
            // pauseMusic changes state only while playing, so the 6 set above stays and the
            // notification is cancelled.
            pauseMusic();
        }
    }

    /**
     * Stops and releases the player but keeps the playlist. State 7 makes playAt return at once
     * until something else sets playState, such as event 1 from playMedia when listeners are
     * registered, or resetPlayer.
     */
    public void closeMusic() {//stop + release = close
        AppLogger.info(TAG, "closeMusic ");
        VolleyRequestManager.getInstance(app).cancelPendingRequests(SongService.ALBUM_TAG);
        VolleyRequestManager.getInstance(app).cancelPendingRequests(SongService.SONG_TAG);
        stopTimer();
        stopPlayer();
        releasePlayer();
        playState = 7;
        if (IMService.isReady()) {
            IMService.getInstance().cancelNotification(2000);
        }
        notifyListeners(52);
        clearNotification();
    }

    /**
     * Unlike closeMusic it clears the playlist and ends in state 0, so playAt can run again once a
     * new playlist is set; playAt recreates the released player.
     */
    public void closeAndClearSongs() {
        AppLogger.warn(TAG, "closeNotifyMusicAndClearDataSong");
        if (playlist == null && playlist.isEmpty()) {
            playState = 7;
            return;
        }
        if (playlist != null)
            playlist.clear();

        stopTimer();
        stopPlayer();
        releasePlayer();
        playState = 0;
        if (IMService.isReady()) {
            IMService.getInstance().cancelNotification(2000);
        }
        notifyListeners(0);
        clearNotification();
    }

    /**
     * Posts under id 2000 through IMService, so each call replaces the same notification; nothing
     * is posted while the service is not ready.
     */
    public void updateNotification() {
        if (playlist.size() == 0) {
            return;
        }
        Notification notify = buildNotification(getCurrentMedia(), null);
        if (IMService.isReady())
            IMService.getInstance().notifySafely(2000, notify);
        else
            AppLogger.warn(TAG, "ImService not ready");
    }

    /**
     * Posts itself again every second until stopTimer sets the flag; ticks while paused or
     * preparing only repost. Position and duration are both in milliseconds and go to listeners as
     * event 40.
     */
    private Runnable TimerUpdate = new Runnable() {
        @Override
        public void run() {
            AppLogger.warn(TAG, "TimerUpdate: " + mTimerStopped);
            if (!mTimerStopped) {
                if (handler == null)
                    handler = new Handler();
                handler.postDelayed(this, 1000);
            }
            if (player != null && isPlaying()) {
                // update playing position and progress
                currentPosition = player.getCurrentPosition();
                progress = TimeHelper.calculatePercent(currentPosition, player.getDuration());
                notifyListeners(40);
            }
        }
    };

    public boolean isPauseOnPrepare() {
        return pauseOnPrepare;
    }

    /**
     * True whenever a player object exists, prepared or not.
     */
    public boolean isReady() {
        return player != null;
    }

    /**
     * Starts the given song as the current one: the link is used when present, otherwise it is
     * read from the server (see playMedia).
     */
    public void setCurrentSong(MediaModel media) {
        playMedia(media);
    }

    // records the media opened elsewhere (browser, other app) as the current one, without playing
    public void setCurrentModel(MediaModel media) {
        currentMedia = media;
    }

    /**
     * Same as setCurrentSong: starts the media through playMedia.
     */
    public void setMediaMode(MediaModel media) {
        playMedia(media);
    }

    public void setPlayFromFeed(boolean playFromFeed) {
        this.playFromFeed = playFromFeed;
    }

    /**
     * Alias of setPlayFromFeed, as are setFeedPlaying and setMediaEnabled.
     */
    public void setFromFeed(boolean fromFeed) {
        setPlayFromFeed(fromFeed);
    }

    public void setFeedPlaying(boolean feedPlaying) {
        setPlayFromFeed(feedPlaying);
    }

    public void setMediaEnabled(boolean enabled) {
        setPlayFromFeed(enabled);
    }

    public boolean isPlayFromFeed() {
        return playFromFeed;
    }

    /**
     * True only while a song started from the feed is in state 5, not while it is paused.
     */
    public boolean isPlayingFeedSong() {
        return playFromFeed && isPlaying();
    }

    /**
     * Stops what is playing (paused + reset) before another item starts; the song is no longer the
     * one played from the feed.
     */
    public void stop() {
        playFromFeed = false;
        stopAutoMusic();
    }

    public void stopMusic() {
        stop();
    }

    public void stopPlaying() {
        stop();
    }

    public void stopMedia() {
        stop();
    }

    /**
     * Ends the session's playback: the player is stopped and reset but kept, the playlist is
     * cleared and the notification removed.
     */
    public void resetPlayer() {
        VolleyRequestManager.getInstance(app).cancelPendingRequests(SongService.ALBUM_TAG);
        VolleyRequestManager.getInstance(app).cancelPendingRequests(SongService.SONG_TAG);
        stopTimer();
        stopPlayer();
        // reset keeps the native player for reuse, whereas closeMusic and closeAndClearSongs
        // release it.
        if (player != null)
            player.reset();
        playlist.clear();
        playFromFeed = false;
        playState = 0;
        if (IMService.isReady()) {
            IMService.getInstance().cancelNotification(2000);
        }
        notifyListeners(0);
        clearNotification();
    }

    /**
     * Tells the listeners the current state again and redraws the notification.
     */
    public void refreshState() {
        notifyListeners(5);
        updateNotification();
    }

    // pause for another sound (sticker, voicemail); the notification stays
    public void pause() {
        pauseAutoMusic();
    }

    // true keeps the music notification (as pause()), false removes it (as pauseMusic())
    public void pause(boolean keepNotification) {
        if (keepNotification)
            pauseAutoMusic();
        else
            pauseMusic();
    }

    /**
     * Only records that a voicemail paused the music, for resume to read; it pauses nothing
     * itself.
     */
    public void setPaused(boolean paused) {
        this.pausedByVoicemail = paused;
    }

    public void setInterrupted(boolean interrupted) {
        this.interrupted = interrupted;
    }

    /**
     * After a voicemail: the music it paused plays again.
     */
    public void resume() {
        interrupted = false;
        // The music is restarted only when it is still in state 6, so music that was started again
        // meanwhile is left alone.
        if (pausedByVoicemail) {
            pausedByVoicemail = false;
            // a voice sticker still playing resumes the music itself when it ends
            if (playingSticker)
                pausedBySticker = true;
            else if (isPaused())
                startMusic2();
        }
    }

    public void setPausedBySticker(boolean pausedBySticker) {
        this.pausedBySticker = pausedBySticker;
    }

    public void setPlayingSticker(boolean playingSticker) {
        this.playingSticker = playingSticker;
    }

    /**
     * After a voice sticker: the music it paused plays again.
     */
    public void resumeAfterSticker() {
        playingSticker = false;
        // The two resume methods hand off to each other: whichever sound ends first passes its
        // pause flag to the other, so the music restarts only after both have ended. Example: a
        // sticker and a voicemail both pause the music; the sticker ends and sets
        // pausedByVoicemail; then the voicemail ends and resume starts the music.
        if (pausedBySticker) {
            pausedBySticker = false;
            // a voicemail still playing resumes the music itself when it ends
            if (interrupted)
                pausedByVoicemail = true;
            else if (isPaused())
                startMusic2();
        }
    }

    /**
     * Mutes the whole music stream through AudioManager, not just this player, and records that so
     * release can undo it.
     */
    public void setMute(boolean mute) {
        this.muted = mute;
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
    }

    /**
     * Releases what a recording took: the music stream is unmuted.
     */
    public void release() {
        if (muted)
            setMute(false);
    }

    // the chat connection is up (the service's network manager)
    public boolean isConnected() {
        return app.getNetworkManager() != null && app.getNetworkManager().isConnected();
    }

    // sends the client info (language, version) again; reason as in sendClientInfo
    public void sendRequest(String reason) {
        if (app.getNetworkManager() != null)
            app.getNetworkManager().sendClientInfo(reason);
    }

    /**
     * Called from notifyListeners once per registered listener: 0 onPlayStopped, 1 onPlayPaused, 3
     * onMediaStarted, 5 onMediaUpdated, 40 onProgress, 51 onRepeatChanged, 52 onClosed, 53
     * onMediaLoaded, 54 onPlayError.
     */
    public interface PlayerListener {
        void onPlayStopped();

        void onPlayPaused();

        void onClosed();

        /**
         * progress is the percent computed by the timer and currentPos the position in
         * milliseconds.
         */
        void onProgress(int progress, int currentPos);

        void onMediaStarted(MediaModel media);

        /**
         * Receives the raw repeatMode value, which playAt sends before each song is prepared.
         */
        void onRepeatChanged(int mode);

        void onMediaUpdated(MediaModel media);

        void onMediaLoaded(MediaModel media);

        void onPlayError(String message);
    }

}
