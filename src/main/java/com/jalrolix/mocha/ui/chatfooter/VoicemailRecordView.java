/*
 * Runs a hold-to-record voice message control in the chat footer. A long press on the progress
 * wheel, once audio permission is held, pauses and mutes media through the connection manager,
 * starts a VoicemailRecorder and a TimeFormatter, and starts a background loop that advances the
 * wheel every 100 ms. Releasing the touch inside the wheel stops recording and passes the file
 * path, duration and name to VoicemailListener; releasing outside calls discardRecording, and a
 * cancel stops and sends. The recording and sending flags are shared by the touch handlers, the
 * loop thread and sendRecording, and bindViews must run before any touch or layout work because
 * every view field starts out null.
 */
package com.jalrolix.mocha.ui.chatfooter;

import android.Manifest;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrolix.mocha.activity.ChatActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.PermissionHelper;
import com.jalrolix.mocha.log.TimeFormatter;
import com.jalrolix.mocha.helper.voicemail.VoicemailRecorder;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.ui.CusKeyboardController2;
import com.jalrolix.mocha.ui.ProgressWheel;

import java.io.File;

public class VoicemailRecordView {
    private static final String TAG = "e";
    /**
     * Created in the constructor, so it is bound to the looper of the thread that builds this
     * object; the loop thread posts timer text, the screen-on flag change and resetUi work through
     * it.
     */
    private Handler handler;
    /**
     * Used only to read the orientation that bindViews passes to updateLayout.
     */
    private CusKeyboardController2 modeProvider;
    /*UI*/
    private TextView timerText;
    private TextView noticeText;
    private ImageView micIcon;
    private TextView introText;
    private RelativeLayout progressLayout;
    private ProgressWheel progressWheel;
    private ChatActivity activity;
    private ApplicationController app;
    private Resources resources;
    /**
     * A new instance is made for each recording, and its getDuration value becomes the duration
     * given to the listener.
     */
    private TimeFormatter timer;

    /**
     * Set in startRecording and cleared in stopRecording; the loop thread checks it before each
     * 100 ms pass, so clearing it ends the loop after the current pass.
     */
    private boolean recording = false;
    /**
     * Set only when sendRecording reaches the listener and cleared on each ACTION_DOWN; while it
     * is true, a click leaves the intro text unchanged.
     */
    private boolean sending = false;
    private VoicemailRecorder recorder;
    private VoicemailListener listener;

    public interface VoicemailListener {
        /**
         * duration is the timer's getDuration cast to int; values below 1 never reach this call
         * because sendRecording discards them.
         */
        void onRecordComplete(String filePath, int duration, String fileName);
    }

    /**
     * app and resources are assigned before initSizes, which reads the screen width from app and
     * dimensions from resources.
     */
    public VoicemailRecordView(ChatActivity activity, VoicemailListener listener, CusKeyboardController2 cusKeyboardController) {
        this.activity = activity;
        this.app = (ApplicationController) activity.getApplication();
        this.resources = activity.getResources();
        handler = new Handler();
        this.listener = listener;
        this.modeProvider = cusKeyboardController;
        initSizes();
    }

    private void startRecording(final ProgressWheel wheel) {
        //Mute khi chuẩn bị ghi âm
        if (app.getConnectionManager() != null) {
            if (app.getConnectionManager().isPlaying()) {
                AppLogger.info(TAG, "Media is playing");
                app.getConnectionManager().pause(true);
                app.getConnectionManager().stop();
            }
            app.getConnectionManager().setMute(true);
        }

        introText.setText(resources.getString(R.string.record_voicemail_intro_recoding_1));
        recording = true;
        micIcon.setPressed(true);
        timerText.setText("00:00");
        wheel.setPressed(true);
        noticeText.setText(resources.getString(R.string.send_voicemail_notice_release));
        // Keeps the screen on for the whole recording; stopRecording clears the flag again.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        recorder = new VoicemailRecorder();
        recorder.startRecording();
        timer = new TimeFormatter();
        timer.start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Counts nominal milliseconds by adding 100 per pass; the two-minute limit is
                // checked against the timer instead.
                int progresstime = 0; //millis
                while (recording) {
                    progresstime += 100;
                    // 120000 ms is a two-minute cap. Past it, the loop stops, resets and sends by
                    // itself, and stopRecording clears recording so the loop ends after this pass.
                    if (timer.getElapsedMillis() > 120000L) {
                        stopRecording();
                        resetUi();
                        sendRecording();
                    } else {
                        // Maps 0 to 120000 ms onto 0 to 360 wheel degrees; for example, after 30 s
                        // progresstime is 30000, so 30000 * 360 / 120000 = 90, a quarter turn.
                        int mPerProgress = progresstime * 360 / 120000;
                        AppLogger.warn(TAG, "Update-Progressbar");
                        wheel.setProgress(mPerProgress);
                        wheel.redraw();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Writes the time only while the text is non-empty; startRecording
                                // sets "00:00", and resetUi clears it to "", so a tick that runs
                                // after a reset does not bring the time back.
                                if (timerText.getText() != null && !timerText.getText().equals("")) {
                                    timerText.setText(timer.getFormattedTime());
                                }
                            }
                        });
                    }
                    try {
                        // This sleep sets the pace of both the progress value and the timer text
                        // updates.
                        Thread.sleep(100);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }).start();


    }

    private int progressDiameter, recordingSize;
    private int iconWidth, iconHeight, smallMicWidth, smallMicHeight;

    /**
     * Phone landscape sizes come from the screen width; for a width of 1080, recordingSize is 360,
     * smallMicHeight is 90 and smallMicWidth is 90 * 7 / 9 = 70.
     */
    private void initSizes() {
        progressDiameter = (int) resources.getDimension(R.dimen.reeng_progress_wheel_diameter);
        recordingSize = app.getScreenWidth() / 3;
        iconWidth = (int) resources.getDimension(R.dimen.progress_voice_mail_icon_w);
        iconHeight = (int) resources.getDimension(R.dimen.progress_voice_mail_icon_h);
        smallMicHeight = (recordingSize / 4);
        smallMicWidth = smallMicHeight * 7 / 9;
    }

    /**
     * Checks in order that the recorder succeeded, that a file exists and that the duration is at
     * least 1; the failure paths are a toast plus reset, a toast alone, and discardRecording.
     */
    private void sendRecording() {
        if (!recorder.isRecordingOk()) {
            AppLogger.warn(TAG, "!voicemailRecorder.isRecordSuccess()");
            showRecordFailed();
            resetUi();
            return;
        }

        final File file = recorder.getFile();
        if (file == null) {
            showRecordFailed();
            return;
        }

        int recordingTime = (int) timer.getDuration();
        if (recordingTime < 1) {
            discardRecording();
            return;
        }
        // Set before the listener is called, so a click that follows the release leaves the intro
        // text alone.
        sending = true;
        listener.onRecordComplete(file.getAbsolutePath(), recordingTime, file.getName());
    }

    private void showRecordFailed() {
        activity.showToast(R.string.record_voicemail_fail);
    }

    /**
     * Expects startRecording to have run, because timer is used without a null check; the touch
     * handlers call it only while recording is true.
     */
    public void stopRecording() {
        timer.stop();
        recording = false;
        if (recorder != null) {
            recorder.stopRecording();
        }
        // Posted because this method is also called from the loop thread when the two-minute cap
        // is reached.
        handler.post(new Runnable() {
            @Override
            public void run() {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });

        if (app.getConnectionManager() != null) {
            app.getConnectionManager().release();
        }

    }

    /**
     * orientation 2 is Configuration.ORIENTATION_LANDSCAPE. Phones in landscape get the
     * screen-third sizes and smaller text, while tablets and portrait use dimension resources. The
     * method does nothing until bindViews has found the views, and the casts assume the parent
     * layout types.
     */
    public void updateLayout(int orientation) {
        if (progressLayout != null && progressWheel != null && micIcon != null && timerText != null && noticeText != null) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) progressLayout.getLayoutParams();
            RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) progressWheel.getLayoutParams();
            LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) micIcon.getLayoutParams();
            if (!DeviceUtils.isTablet(app) && orientation == 2) {
                layoutParams.height = recordingSize;
                layoutParams.width = recordingSize;

                layoutParams1.height = recordingSize;
                layoutParams1.width = recordingSize;
                layoutParams2.height = smallMicHeight;
                layoutParams2.width = smallMicWidth;

                timerText.setTextSize(11);
                noticeText.setTextSize(10);
                introText.setTextSize(11);
            } else {
                layoutParams.height = progressDiameter;
                layoutParams.width = progressDiameter;

                layoutParams1.height = progressDiameter;
                layoutParams1.width = progressDiameter;
                layoutParams2.height = iconHeight;
                layoutParams2.width = iconWidth;
                timerText.setTextSize(14);
                noticeText.setTextSize(14);
                introText.setTextSize(14);
            }
        }
    }

    /**
     * Must be given the inflated footer layout. It finds the views, attaches long-click, click and
     * touch listeners to the wheel, and applies the current orientation.
     */
    public void bindViews(View view) {
        timerText = (TextView) view.findViewById(R.id.voicemail_send_stopwatch);
        noticeText = (TextView) view.findViewById(R.id.send_voicemail_notice);
        micIcon = (ImageView) view.findViewById(R.id.voicemail_send_mic);
        introText = (TextView) view.findViewById(R.id.tvw_voicemail_intro);

        progressLayout = (RelativeLayout) view.findViewById(R.id.progress_voicemail_layout);
        progressWheel = (ProgressWheel) view.findViewById(R.id.progress_voicemail);
        progressWheel.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AppLogger.info(TAG, "long click");
                // Without RECORD_AUDIO, this press only requests the permission with request code
                // 2, and recording does not start on it.
                if (PermissionHelper.
                        needsPermission(app, Manifest.permission.RECORD_AUDIO)) {
                    PermissionHelper.requestPermission(activity, Manifest.permission.RECORD_AUDIO,
                            2);
                } else {
                    startRecording(progressWheel);
                }
                // Returning false leaves the long click unconsumed, so the view can still deliver
                // its click when the finger lifts.
                return false;
            }
        });
        progressWheel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!sending) {
                    introText.setText(resources.getString(R.string.record_voicemail_intro_recoding_0));
                }
            }
        });
        updateLayout(modeProvider.getOrientation());

        // Each branch returns false, so the view's own handling of press state, long-press
        // detection and clicks still runs after this listener.
        progressWheel.setOnTouchListener(new View.OnTouchListener() {
            private Rect bounds;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int eventAction = event.getAction() & MotionEvent.ACTION_MASK;

                switch (eventAction) {
                    case MotionEvent.ACTION_DOWN:
                        progressWheel.setBackgroundResource(R.drawable.progress_wheel_background_pressed);
                        v.setPressed(true);
                        // Bounds are in parent coordinates, so later checks add getLeft and getTop
                        // to the view-local event x and y; for a wheel at left 100 with width 200,
                        // a local x of 250 gives 350, which is past the right edge at 300, so the
                        // point is outside.
                        bounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                        // Clears any earlier send so the click after this gesture can reset the
                        // intro text.
                        sending = false;
                        return false;

                    case MotionEvent.ACTION_UP:
                        if (recording) {
                            stopRecording();
                            // A release outside the wheel's bounds discards the recording, a
                            // release inside sends it, and both then reset the UI.
                            if (!bounds.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                                discardRecording();
                            } else {
                                sendRecording();
                            }
                            resetUi();
                        }
                        // Runs whether or not a recording was active, restoring the idle hints and
                        // inside colors.
                        noticeText.setText(R.string.send_voicemail_notice_hold);
                        introText.setText(resources.getString(R.string.record_voicemail_intro_recoding_0));
                        progressWheel.setBackgroundResource(R.drawable.selector_progress_wheel);
                        progressWheel.setContourColor(ContextCompat.getColor(activity, R.color.kd_bg_voicemail_inside));
                        progressWheel.setBarColor(ContextCompat.getColor(activity, R.color.kd_bg_voicemail_inside));
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // While recording, dragging outside switches the texts and colors to the
                        // outside state, and dragging back inside restores the recording state.
                        if (!bounds.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                            if (recording) {
                                introText.setText(resources.getString(R.string.record_voicemail_intro_recoding_2));
                                noticeText.setText(resources.getString(R.string.send_voicemail_notice_hold));
                                progressWheel.setContourColor(ContextCompat.getColor(activity, R.color.kd_bg_voicemail_outside));
                                progressWheel.setBarColor(ContextCompat.getColor(activity, R.color.kd_bg_voicemail_outside));
                            } else {
                                return false;
                            }
                        } else {
                            if (recording) {
                                introText.setText(resources.getString(R.string.record_voicemail_intro_recoding_1));
                                noticeText.setText(resources.getString(R.string.send_voicemail_notice_release));
                                progressWheel.setContourColor(ContextCompat.getColor(activity, R.color.kd_bg_voicemail_inside));
                                progressWheel.setBarColor(ContextCompat.getColor(activity, R.color.kd_bg_voicemail_inside));
                            } else {
                                return false;
                            }
                        }
                        break;
                    // A cancel stops and sends the recording, unlike a release outside the bounds,
                    // which discards it.
                    case MotionEvent.ACTION_CANCEL:
                        if (recording) {
                            stopRecording();
                            sendRecording();
                            resetUi();
                        }
                        break;
                    default:
                        return false;
                }
                return false;
            }
        });
    }

    /**
     * Posted through the handler because the loop thread calls it. It is skipped before bindViews,
     * while progressWheel is still null.
     */
    public void resetUi() {
        if (progressWheel != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    timerText.setText("");
                    noticeText.setText(activity.getString(R.string.send_voicemail_notice_hold));
                    introText.setText(resources.getString(R.string.record_voicemail_intro_recoding_0));
                    progressWheel.setProgress(0);
                    progressWheel.setPressed(false);
                    progressWheel.setContourColor(ContextCompat.getColor(activity, R.color.kd_bg_voicemail_inside));
                    progressWheel.setBarColor(ContextCompat.getColor(activity, R.color.kd_bg_voicemail_inside));
                    progressWheel.setBackgroundResource(R.drawable.selector_progress_wheel);
                    micIcon.setPressed(false);
                }
            });
        }
    }

    public void discardRecording() {
        if (recorder == null) return;
        //nothing
        if (recorder.getFile() == null) {
        }
    }

    public boolean isRecording() {
        return recording;
    }

    public void release() {

    }
}
