/*
 * Counts down a music message's remaining time once per second on a Timer thread and writes each
 * new value back to the message. It also redraws the countdown in the row that ViewCache currently
 * binds to that message. startCountDown schedules TickTask, and each tick subtracts a second and
 * posts UI changes through ViewCache.handler. At zero the timer is cancelled and the message is
 * saved through the message manager.
 */
package com.jalrolix.mocha.helper.view;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.enums.MessageQueries;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.log.TimeFormatter;
import com.jalrolix.mocha.log.AppLogger;

import java.io.Serializable;
import java.util.Timer;
import java.util.TimerTask;

public class CountDownHelper implements Serializable {
    /**
     * Transient because Timer is not Serializable; after deserialization it is null until
     * startCountDown runs, and stopCountDown allows for that.
     */
    private transient Timer timer;
    private ChatMessage message;
    private int remainingMillis;


    public CountDownHelper(ChatMessage message) {
        this.message = message;
        remainingMillis = message.getMusicTimeRemaining();
    }

    public void startCountDown() {
        AppLogger.warn("------------", "startCountDown:");
        timer = new Timer();
        // A delay of 0 runs the first tick at once, so a second is removed immediately. From 3500
        // ms the ticks show 2, 1 and 0, and the fourth tick clamps to 0, cancels and saves.
        timer.schedule(new TickTask(), 0, 1 * 1000);
    }

    public void stopCountDown() {
        if (timer != null) timer.cancel();
    }

    private void tick() {
        try {
            remainingMillis -= 1 * 1000;
            if (remainingMillis <= 0) {
                stopCountDown();
                remainingMillis = 0;
                // Only the final zero is persisted through the message manager; earlier ticks
                // change only the in-memory message.
                if (message != null && ApplicationController.getInstance() != null) {
                    message.setMusicTimeRemaining(remainingMillis);
                    ApplicationController.getInstance().getMessageManager().updateMessage(message);
                }
            }
            if (message == null)
                return;
            // getViewId is checked because a recycled row may have been put under another message
            // id while this id still maps to it.
            View rootView = ViewCache.getView(message.getId());
            // Only update the view if it is still bound to this message
            if (rootView != null && ViewCache.getViewId(rootView) == message.getId()) {
                String countDownText = TimeFormatter.formatDuration(true, remainingMillis / 1000);
                if (ViewCache.handler != null) {
                    // Posted because this runs on the Timer thread; with no handler the row is not
                    // redrawn, but the value is still updated.
                    ViewCache.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            TextView count_down_time = rootView.findViewById(R.id.count_down_time);
                            RelativeLayout layout_user_action_music = rootView.findViewById(R.id.layout_user_action_music);
                            RelativeLayout layout_reinvite_music = rootView.findViewById(R.id.layout_reinvite_music);
                            if (count_down_time != null) {
                                count_down_time.setText(countDownText);
                                if (message.getDirection() == MessageQueries.MessageDirection.send)
                                    count_down_time.setVisibility(View.INVISIBLE);
                                else count_down_time.setVisibility(View.VISIBLE);
                            }
                            // Reads the field when the Runnable runs, which can be after later
                            // ticks have already changed it.
                            if (remainingMillis <= 0) {
                                layout_user_action_music.setVisibility(View.GONE);
                                layout_reinvite_music.setVisibility(View.VISIBLE);
                            } else {
                                layout_user_action_music.setVisibility(View.VISIBLE);
                                layout_reinvite_music.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
            message.setMusicTimeRemaining(remainingMillis);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    class TickTask extends TimerTask {
        @Override
        public void run() {
            tick();
        }
    }
}
