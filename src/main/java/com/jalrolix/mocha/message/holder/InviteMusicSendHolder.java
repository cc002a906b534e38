/*
 * Shows an outgoing music invitation. The title comes from the message's HTML content, the song
 * details come from the call manager's media lookup, and the message's music state and status
 * decide which action panel is visible. bind runs bind2, then showNewMessageLabel to pick panels
 * and drive the countdown, then bindMusic to fill song details and the ringback gift button, then
 * setActionListeners. For a pending invite, the countdown writes the time left of a 119-second
 * window into the message. When that window has passed, it moves the message to music state 3 and
 * saves it.
 */
package com.jalrolix.mocha.message.holder;

import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.MediaModel;
import com.jalrolix.mocha.log.TimeFormatter;
import com.jalrolix.mocha.helper.TimeHelper;
import com.jalrolix.mocha.helper.view.ViewCache;
import com.jalrolix.mocha.listener.FeedActionListener;

public class InviteMusicSendHolder extends BaseMessageHolder {
    private static final String TAG = "t";

    private TextView shareTitle, songName, singerName;
    private Button cancelButton, reinviteButton, inviteFbButton, tryPlayButton;
    private TextView countDownText;
    private RelativeLayout groupActionLayout;
    private RelativeLayout reinviteLayout;
    private RelativeLayout userActionLayout;

    private ImageView avatar;
    private ImageButton crbtButton;
    /**
     * The message from the latest bind. Click handlers read this field when clicked, so they
     * always act on the message currently shown.
     */
    private ChatMessage message;
    /**
     * The result of the last findMedia lookup. It is null when the song is not known locally, and
     * it is passed as-is to onGiftCrbt.
     */
    private MediaModel music;

    private ApplicationController controller;

    public InviteMusicSendHolder(ApplicationController applicationController,
                                 FeedActionListener listener) {
        setContext(applicationController);
        controller = applicationController;
        setActionListener(listener);
    }

    /**
     * Fills the title and song labels. It either shows the known song or blanks the labels and
     * asks the call manager to fetch the song for this sender.
     */
    private void bindMusic(ChatMessage message) {
        String content = message.getContent();
        // Html.fromHtml turns markup in the content into styled text, so the title can carry
        // formatting.
        shareTitle.setText(Html.fromHtml(content));
        long songId = message.getSongId();
        music = controller.getCallManager().findMedia(songId);
        countDownText.setVisibility(View.GONE);
        if (music != null) {
            String songNameStr = music.getName();
            String singerNameStr = music.getSinger();
            String imageUrl = music.getImage();

            // Empty names are written as "" instead of being skipped, so a recycled view never
            // shows the previous song's text.
            if (!TextUtils.isEmpty(songNameStr)) {
                songName.setText(songNameStr);
            } else {
                songName.setText("");
            }

            if (!TextUtils.isEmpty(singerNameStr)) {
                singerName.setText(singerNameStr);
            } else {
                singerName.setText("");
            }

            controller.getAvatarManager().displayAvatar(avatar, imageUrl);
            // The gift button needs all four conditions: a non-empty code other than "0", the
            // feature enabled in the banner manager, and thread type 0. The early return keeps it
            // visible. Every other path, including the unknown-song branch, falls through to hide
            // it at the end.
            if (!"0".equals(music.getCrbtCode())
                    && controller.getBannerManager().isCrbtEnabled() && getThreadType() == 0
                    && !TextUtils.isEmpty(music.getCrbtCode())){
                crbtButton.setVisibility(View.VISIBLE);
                return;
            }
        } else {
            songName.setText("");
            singerName.setText("");
            controller.getAvatarManager().displayAvatar(avatar, "");
            // When the song is missing, the request is keyed by song id and the message sender.
            controller.getCallManager().requestMedia(songId, message.getSender());
        }
        crbtButton.setVisibility(View.GONE);
    }

    /**
     * Picks one action panel or none. Checks run in order: music states 5/6, status 7, status 2,
     * statuses other than 1/3/8, and finally music state for statuses 1/3/8. For example, status 3
     * with music state 4 shows the user panel with an enabled cancel button and the countdown.
     */
    private void showNewMessageLabel() {
        // Only stored messages (id above 0) in chat mode 2 have their view cached by id. The
        // shared main-looper handler is created once, on first need.
        if (message.getId() > 0 && message.getChatMode() == 2) {
            ViewCache.put(message.getId(), getView());
            if (ViewCache.handler == null) {
                ViewCache.handler = new Handler(Looper.getMainLooper());
            }
        }
        // Music states 6 and 5 hide all three panels whatever the status is, because this check
        // comes first.
        if (message.getMusicState() == 6 || message.getMusicState() == 5) {
            userActionLayout.setVisibility(View.GONE);
            reinviteLayout.setVisibility(View.GONE);
            groupActionLayout.setVisibility(View.GONE);
        } else if (message.getStatus() == 7) {
            groupActionLayout.setVisibility(View.GONE);
            reinviteLayout.setVisibility(View.GONE);
            userActionLayout.setVisibility(View.VISIBLE);
            // In status 7 the user panel is shown but cancel is disabled.
            cancelButton.setEnabled(false);
        } else if (message.getStatus() == 2) {
            reinviteLayout.setVisibility(View.VISIBLE);
            userActionLayout.setVisibility(View.GONE);
            groupActionLayout.setVisibility(View.GONE);
        } else if (message.getStatus() != 1
                && message.getStatus() != 3
                && message.getStatus() != 8) {
            userActionLayout.setVisibility(View.GONE);
            reinviteLayout.setVisibility(View.GONE);
            groupActionLayout.setVisibility(View.GONE);
        } else {
            groupActionLayout.setVisibility(View.GONE);
            if (message.getMusicState() == 3 || message.getMusicState() == 2) {
                reinviteLayout.setVisibility(View.VISIBLE);
                userActionLayout.setVisibility(View.GONE);
            } else if (message.getMusicState() == 4) {
                reinviteLayout.setVisibility(View.GONE);
                cancelButton.setEnabled(true);
                userActionLayout.setVisibility(View.VISIBLE);
                // The countdown is set up only while the message is not already counting down.
                // Elapsed time is now minus the message time. For example, 30000 ms elapsed leaves
                // 89000 ms, shown as 89 seconds.
                if (!message.isCountingDown()) {
                    long time = TimeHelper.getCurrentTime() - message.getTime();
                    // Past 119000 ms the invite moves to music state 3 with zero duration and is
                    // saved through updateMessage. The countdown is then stopped.
                    if (time > 119000L) {
                        message.setMusicState(3);
                        message.setDuration(0);
                        controller.getMessageManager().updateMessage(message);
                        message.stopCountDown();
                    } else {
                        // Here time is at most 119000, so casting it to int keeps its value.
                        int timeRemain = (119000 - ((int) time));
                        message.setDuration(timeRemain);
                        message.startCountDown();
                    }
                    // This local controller, taken from the application context, hides the field
                    // of the same name. Either branch ends by notifying listeners that the message
                    // changed.
                    ApplicationController controller = (ApplicationController) getContext().getApplicationContext();
                    controller.getMessageManager().notifyMessageChanged(message);
                }
                // Duration is kept in milliseconds. Integer division by 1000 drops the remainder,
                // so 89999 ms is shown as 89 seconds.
                countDownText.setText(TimeFormatter.formatDuration(true,
                        (message.getDuration()) / 1000));
            } else {
                userActionLayout.setVisibility(View.GONE);
                reinviteLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Listeners are attached again on every bind. Each handler forwards the current message to the
     * action listener. Cancel stops the message's countdown before it reports the click.
     */
    private void setActionListeners() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                message.stopCountDown();
                getActionListener().onCancelMusicClick(message);

            }
        });
        tryPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActionListener().onTryPlayMusicClick(message);
            }
        });
        reinviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActionListener().onReinviteShareMusicClick(message);
            }
        });
        inviteFbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActionListener().onReinviteFacebook(message);
            }
        });
        crbtButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActionListener().onGiftCrbt(message, music);
            }
        });
    }

    @Override
    public void createView(ViewGroup parent, View view, int position, LayoutInflater inflater) {
        view = inflater.inflate(R.layout.holder_invite_music_send, parent, false);
        findViews(view);

        shareTitle = (TextView) view
                .findViewById(R.id.message_share_share_music_send_title);
        songName = (TextView) view
                .findViewById(R.id.message_share_music_send_song_name);
        singerName = (TextView) view
                .findViewById(R.id.message_share_music_send_song_singer);
        countDownText = (TextView) view.findViewById(R.id.count_down_time);
        cancelButton = (Button) view.findViewById(R.id.btn_cancel_music);
        reinviteButton = (Button) view.findViewById(R.id.btn_reinvite_music);
        tryPlayButton = (Button) view.findViewById(R.id.btn_try_play_music);
        inviteFbButton = (Button) view.findViewById(R.id.btn_reinvite_via_fb);
        avatar = (ImageView) view.findViewById(R.id.message_share_music_send_avatar);
        reinviteLayout = (RelativeLayout) view.findViewById(R.id.layout_reinvite_music);
        userActionLayout = (RelativeLayout) view.findViewById(R.id.layout_user_action_music);
        groupActionLayout = (RelativeLayout) view.findViewById(R.id.layout_user_action_group_music);
        crbtButton = (ImageButton) view.findViewById(R.id.message_gift_crbt);

        view.setTag(this);
        setView(view);
    }

    /**
     * bind2 runs first, and panel selection runs before bindMusic, so the gift button's visibility
     * is set last.
     */
    @Override
    public void bind(Object object) {
        message = (ChatMessage) object;
        bind2(object);

        showNewMessageLabel();
        bindMusic(message);
        setActionListeners();
    }

}
