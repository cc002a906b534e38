/*
 * Plays the video attached to one chat message, found by the thread and message ids in the intent.
 * onCreate binds the views and then asks the sticker manager to transfer that message. As a
 * download listener, the activity waits for the download tagged with the message, stores its path
 * and starts a VideoView on it. Once the player is prepared, controls are shown and a
 * CountDownTimer hides them again. A Runnable posted on a shared Handler moves the time text and
 * SeekBar every second while the video plays.
 */
package com.jalrolix.mocha.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.helper.ListenerManager;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.log.TextFormatUtils;
import com.jalrolix.mocha.log.TimeFormatter;
import com.jalrolix.mocha.manager.MessageManager;
import com.jalrolix.mocha.network.transfer.DownloadListener;
import com.jalrolix.mocha.network.transfer.DownloadRequest;
import com.jalrolix.mocha.ui.ProgressWheel;

public class VideoMochaActivity extends BaseSlidingFragmentActivity implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, SeekBar.OnSeekBarChangeListener
        , DownloadListener {
    private static final String logTag = VideoMochaActivity.class.getSimpleName();
    private MessageManager dataManager;

    private SeekBar seekBar;
    private RelativeLayout topBar, bottomBar;
    private ApplicationController app;
    private ImageView fullscreenButton, switchButton;
    private ImageButton backButton;
    private TextView currentTimeView, fullTimeView;
    private ProgressBar videoProgress;
    private String durationText;
    private VideoView videoView;
    private int threadId;
    private int messageId;
    private ChatThread thread;
    private ChatMessage message;
    private Resources resources;
    private CountDownTimer hideTimer;
    private Handler handler;
    /**
     * Read by the hide timer: true keeps the bars shown for one more tick, and that tick clears
     * it.
     */
    boolean controlsVisible = true;
    /**
     * Set once the player reports prepared; the play/pause button ignores taps before that.
     */
    boolean prepared = false;
    private boolean isLoading = false;
    private ProgressWheel loadingWheel;
    private boolean fullScreen = false;
    private int screenHeight;
    /**
     * Null until the matching download completes; onResume only restarts playback once it is set.
     */
    private String videoPath;

    /**
     * Reschedules itself every 1000 ms on handler and stops as soon as the video is not playing. A
     * pause or completion therefore ends the chain, and onInviteClicked2 must start it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (!videoView.isPlaying()) return;
            int dur = videoView.getDuration();
            long current = videoView.getCurrentPosition();
            currentTimeView.setText(TextFormatUtils.formatDuration(current));
            fullTimeView.setText(durationText);
            int progress = TextFormatUtils.calcPercent(current, dur);

            seekBar.setProgress(progress);
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * The OK button finishes the activity; showUnsupportedDialog below does the same with a
     * different message.
     */
    private void showLoadFailDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("" + getString(R.string.video_load_fail_support));
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

        builder.setIcon(R.mipmap.ic_launcher);
        builder.show();
    }

    private void showUnsupportedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("" + getString(R.string.video_load_fail_support2));
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

        builder.setIcon(R.mipmap.ic_launcher);
        builder.show();
    }

    /**
     * Needs the views bound by openRegisterVip first. fullscreenButton works as play/pause here,
     * while switchButton toggles full screen.
     */
    private void addNewContact() {
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before onPrepared are ignored, so this button never starts an unprepared
                // player.
                if (!prepared) return;
                if (videoView != null && videoView.isPlaying()) {
                    videoView.pause();
                    fullscreenButton.setBackgroundResource(R.drawable.ic_video_play);
                } else {
                    // Setting progress in code reports fromUser false, so onProgressChanged leaves
                    // the time text alone. onInviteClicked2 then restarts the one-second chain.
                    seekBar.setProgress(0);
                    videoView.start();
                    fullscreenButton.setBackgroundResource(R.drawable.ic_video_pause);
                    onInviteClicked2();
                }
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFullScreen();
            }
        });

    }

    /**
     * Needs dataManager, which onCreate sets just before this call. If either id is missing
     * (default -1), the activity finishes; otherwise the thread is looked up first and the message
     * is found within it.
     */
    private void openInviteFriend() {
        threadId = getIntent().getIntExtra("thread_id", -1);
        messageId = getIntent().getIntExtra("message_id", -1);
        if (threadId != -1 && messageId != -1) {
            thread = dataManager.findThreadById(threadId);
            message = dataManager.findMessageById(messageId, thread);
            return;
        }
        finish();
    }

    private void openRegisterVip() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        loadingWheel = (ProgressWheel) findViewById(R.id.progress_loading);
        seekBar = (SeekBar) findViewById(R.id.v_p_seekbar);
        videoView = (VideoView) findViewById(R.id.video);
        topBar = (RelativeLayout) findViewById(R.id.video_topbar);
        bottomBar = (RelativeLayout) findViewById(R.id.video_bot_bar);
        videoProgress = (ProgressBar) findViewById(R.id.video_progress);
        currentTimeView = (TextView) findViewById(R.id.v_p_text);
        fullTimeView = (TextView) findViewById(R.id.v_p_fulltime);
        switchButton = (ImageView) findViewById(R.id.btnSwitch);
        fullscreenButton = (ImageView) findViewById(R.id.v_p_full);
        backButton = (ImageButton) findViewById(R.id.btn_back);
        // Taken once here; onTouchEvent measures its tap band from this value.
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        switchButton.setVisibility(View.GONE);
    }

    private void initHandler() {
        handler = new Handler();
    }


    /**
     * When called off the main thread, playVideo is posted to handler instead. initHandler created
     * that handler on the main thread in onCreate, so the post runs there.
     */
    private void startPlayback() {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            playVideo();
        } else {
            if (handler==null) handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    playVideo();
                }
            });
        }
    }

    private void playVideo() {
        // Any exception while setting up the player is only printed; the activity stays open.
        try {
            isLoading = false;
            videoView.setVideoPath(videoPath);
            videoProgress.setVisibility(View.VISIBLE);
            videoView.requestFocus();
            // VideoView accepts start() before the file is prepared: it records the request and
            // begins playback once preparation ends, when onPrepared also starts the player.
            videoView.start();
            videoView.setOnPreparedListener(this);
            videoView.setOnCompletionListener(this);
            videoView.setOnErrorListener(this);
            seekBar.setOnSeekBarChangeListener(this);
            loadingWheel.setVisibility(View.GONE);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    private void showControls() {
        topBar.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
        fullscreenButton.setVisibility(View.VISIBLE);
        controlsVisible = true;
        if (hideTimer != null) hideTimer.cancel();
        // Runs for up to an hour with a tick every 8000 ms. The first tick comes at once and,
        // because controlsVisible was just set, keeps the bars shown and clears the flag. The next
        // tick, about 8 s later, hides them unless isLoading is set.
        hideTimer = new CountDownTimer(3600000L, 8000L) {
            @Override
            public void onTick(long l) {
                if (!isLoading && !controlsVisible) {
                    topBar.setVisibility(View.INVISIBLE);
                    bottomBar.setVisibility(View.INVISIBLE);
                    fullscreenButton.setVisibility(View.INVISIBLE);
                } else {
                    topBar.setVisibility(View.VISIBLE);
                    bottomBar.setVisibility(View.VISIBLE);
                    // The play/pause button only comes back when videoProgress is not visible.
                    if (videoProgress.getVisibility() != View.VISIBLE)
                        fullscreenButton.setVisibility(View.VISIBLE);
                    controlsVisible = false;
                }
            }

            @Override
            public void onFinish() {
            }
        };
        hideTimer.start();
    }

    private void switchToSmallScreen() {
        fullScreen = false;
        updateOrientation();
        switchButton.setImageResource(R.drawable.ic_fullvideo_selector);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        if (topBar != null)
            topBar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));
        if (bottomBar != null)
            bottomBar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));
        // The small view keeps the full display width and a fixed 200 dp height; at density 2.0,
        // for example, that is 400 px.
        DisplayMetrics d = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(d);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
        params.width = d.widthPixels;
        params.height = (int) (200 * d.density);
        AppLogger.info(logTag, "VideoPlayerActivity.smallScreen() p " + d.widthPixels + "/ " + d.heightPixels);
        videoView.setLayoutParams(params);
        videoView.getParent().requestLayout();

    }

    private void switchToFullScreen() {
        // FORCE_NOT_FULLSCREEN is cleared before FULLSCREEN is added, the reverse of
        // switchToSmallScreen, so only one of the two flags is set at a time.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        fullScreen = true;
        updateOrientation();
        switchButton.setImageResource(R.drawable.ic_smallvideo_selector);
        DisplayMetrics d = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(d);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
        // The video is stretched to the display size, with every margin set to zero.
        params.width = d.widthPixels;
        params.height = d.heightPixels;
        params.leftMargin = 0;
        params.topMargin = 0;
        params.bottomMargin = 0;
        params.rightMargin = 0;
        AppLogger.info(logTag, "VideoPlayerActivity.fullScreen() p " + d.widthPixels + "/ " + d.heightPixels);
        if (topBar != null)
            topBar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));
        if (bottomBar != null)
            bottomBar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));
        videoView.setLayoutParams(params);
        videoView.getParent().requestLayout();
    }

    private void updateOrientation() {
        setRequestedOrientation(fullScreen ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void toggleFullScreen() {
        if (!fullScreen) {
            switchToFullScreen();
        } else {
            switchToSmallScreen();
        }
    }

    @Override
    public void onDownloadComplete(DownloadRequest request) {
        // Every finished download is announced to this listener: only this message's file plays.
        if (request.getTag() != message) return;
        AppLogger.warn(logTag, "onDownloadSuccess: fileUri" + request.getDestination());
        // The destination becomes videoPath, which onResume also uses to restart playback after a
        // pause.
        videoPath = request.getDestination();
        startPlayback();
    }

    @Override
    public void onDownloadFailed(DownloadRequest request, int errorCode, String errorMessage) {
    }

    @Override
    public void onProgress(DownloadRequest request, long totalBytes, long downloadedBytes, int progress) {
        // Reference comparison: progress from any other transfer is ignored.
        if (request.getTag() != message) return;
        // the wheel takes its progress in degrees
        int degrees = progress * 360 / 100;
        // Multiplying before dividing keeps whole-percent steps: 1% gives 3 degrees, 50% gives 180
        // and 100% gives 360.
        loadingWheel.setProgress(degrees);
    }

    public void onInviteClicked2() {
        // Any pending updater is removed before posting, so repeated calls keep a single
        // one-second chain instead of several.
        handler.removeCallbacks(progressUpdater);
        if (videoView != null) {
            handler.postDelayed(progressUpdater, 1000);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.warn(logTag, "requestCode: " + requestCode + " resultCode: " + resultCode);
        updateScreenState(false);
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        // Back first leaves full screen; only a back press in the small view closes the activity.
        if (fullScreen) {
            toggleFullScreen();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCompletion(MediaPlayer m) {
        // The progress updater stops by itself here because the video is no longer playing, so the
        // bar is set to 100 directly.
        fullscreenButton.setBackgroundResource(R.drawable.ic_video_play);
        seekBar.setProgress(100);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLogger.warn(logTag, "onCreate");
        super.onCreate(savedInstanceState);
        app = (ApplicationController) getApplicationContext();
        resources = app.getResources();
        setContentView(R.layout.activity_mocha_playvideo);
        // Views are bound before listeners are attached, and the handler exists before any
        // playback. The message must be resolved before startTransfer, whose finished download is
        // matched against it by reference.
        openRegisterVip();
        addNewContact();
        initHandler();
        trackScreenName(logTag);
        dataManager = app.getMessageManager();
        openInviteFriend();
        app.getStickerManager().startTransfer(message);
    }

    @Override
    protected void onDestroy() {
        AppLogger.warn(logTag, "onDestroy: ");
        // Paired with the addDownloadListener call in onResume.
        ListenerManager.getInstance().removeDownloadListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onError(MediaPlayer m, int what, int extra) {
        // Both branches show a dialog whose OK finishes the activity. Returning true marks the
        // error as handled, so the completion listener is not also called.
        if (what == -38 && extra == 0) {
            showLoadFailDialog();
        } else {
            AppLogger.info(logTag, "onError" + what + "/" + extra);
            showUnsupportedDialog();
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The download listener stays until onDestroy, so a download finishing while paused still
        // sets the video. The player released here is opened again by onResume.
        if (videoView != null) videoView.stopPlayback();
        // The stopped player would end the updater on its next run anyway; removing it here also
        // drops any post still pending.
        handler.removeCallbacks(progressUpdater);
        if (hideTimer != null) hideTimer.cancel();
    }

    @Override
    public void onPrepared(MediaPlayer m) {
        AppLogger.warn(logTag, "onPrepared: ");
        prepared = true;
        // The player is started here as well as in playVideo. The progress chain only starts after
        // durationText is set, because the updater writes that text every second.
        m.start();
        showControls();
        durationText = TimeFormatter.formatDuration((long) videoView.getDuration());
        fullscreenButton.setBackgroundResource(R.drawable.ic_video_pause);
        currentTimeView.setText("00:00 ");
        fullTimeView.setText(durationText);
        onInviteClicked2();
        showControls();
        videoProgress.setVisibility(View.GONE);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Only the labels follow the drag; the actual seek waits for onStopTrackingTouch. For
            // example, progress 25 on a 200000 ms video gives 50000 ms. With progress up to 100,
            // the int product fits for videos up to about 21474836 ms.
            int timeToSeek = progress * videoView.getDuration() / 100;
            currentTimeView.setText(TextFormatUtils.formatDuration((long) timeToSeek));
            fullTimeView.setText(durationText);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ListenerManager.getInstance().addDownloadListener(this);
        if (videoPath != null) startPlayback();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    protected void onStop() {
        AppLogger.warn(logTag, "onDestroy: ");
        super.onStop();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The updater is paused during the seek so it cannot overwrite the bar with the old
        // position, then restarted from the new one.
        handler.removeCallbacks(progressUpdater);
        if (videoView != null) {
            int duration = videoView.getDuration();
            int progress = seekBar.getProgress();
            int timeToSeek = TextFormatUtils.getPercentValue(progress, duration);
            videoView.seekTo(timeToSeek);
            onInviteClicked2();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_UP taps inside the middle 80% of the screen height toggle the bars. With
        // screenHeight 1000, for example, the band runs from y 100 to 900, and a tap at y 50
        // returns false so the event is passed on.
        int top = (int) (0.1d * (double) screenHeight);
        int bottom = (int) (0.9d * (double) screenHeight);
        if (event.getAction() == MotionEvent.ACTION_UP && !(event.getY() < top) && !(event.getY() > bottom)) {
            if (topBar.getVisibility() == View.GONE) {
                topBar.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.VISIBLE);
                fullscreenButton.setVisibility(View.VISIBLE);
            } else {
                topBar.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);
                fullscreenButton.setVisibility(View.GONE);
            }
            return true;
        } else {
            return false;
        }
    }
}
