/*
 * Renders a received music-sharing invitation whose action buttons depend on the message status.
 * bind casts the item and lets bind2 fill the common views. showNewMessageLabel then picks the
 * visible action layout and runs the countdown bookkeeping, and bindMediaInfo fills the title,
 * song and singer from the call manager's media record. setClickListeners forwards each button to
 * the action listener, passing the shared message and mediaModel fields as they stand at tap time.
 * A message with a positive id also has its row view put into the static ViewCache.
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
import com.jalrolix.mocha.helper.view.ViewCache;
import com.jalrolix.mocha.listener.FeedActionListener;
import com.jalrolix.mocha.log.AppLogger;

public class MusicInviteHolder extends BaseMessageHolder {
    private static final String TAG = "i";
    private TextView countDownText;
    private ChatMessage message;
    private Button acceptButton, declineButton, acceptGroupButton, reinviteButton, tryPlayButton, reinviteFbButton;
    private TextView titleText;
    private TextView songNameText, songSingerText;
    private ImageView avatarView;
    /**
     * Media record for the current message, or null when the call manager had none. The CRBT
     * listener passes it on as it is.
     */
    private MediaModel mediaModel;
    private RelativeLayout reinviteLayout, userActionLayout, groupActionLayout;
    private ImageButton crbtButton;
    private ApplicationController application3;

    public MusicInviteHolder(ApplicationController application, FeedActionListener listener) {
        super();
        setContext(application);
        this.application3 = application;
        setActionListener(listener);
    }

    public MusicInviteHolder(ApplicationController application, FeedActionListener listener, boolean avatarHidden) {
        super();
        setContext(application);
        this.application3 = application;
        this.avatarHidden = avatarHidden;
        setActionListener(listener);
    }

    /**
     * The title comes from the message's HTML content. When the call manager knows the media id,
     * the song name, singer and avatar image come from that record, with empty text for blank
     * values. Otherwise the texts and the avatar are cleared and the media is requested by id and
     * URL.
     */
    private void bindMediaInfo(ChatMessage message) {
        String content = message.getHtmlContent();
        titleText.setText(Html.fromHtml(content));

        mediaModel = application3.getCallManager().findMedia(message.getMediaId());
        if (mediaModel != null) {
            String songName = mediaModel.getName();
            String singer = mediaModel.getSinger();
            String url = mediaModel.getImage();

            AppLogger.info(TAG, "mediaModel: " + mediaModel);
            if (!TextUtils.isEmpty(songName)) {
                songNameText.setText(songName);
            } else {
                songNameText.setText("");
            }

            if (!TextUtils.isEmpty(singer)) {
                songSingerText.setText(singer);
            } else {
                songSingerText.setText("");
            }

            application3.getAvatarManager().displayAvatar(avatarView, url);
            // The CRBT gift button shows only for a real CRBT code in thread type 0
            if (!"0".equals(mediaModel.getCrbtCode())
                    && application3.getBannerManager().isCrbtEnabled()
                    && getThreadType() == 0
                    && !TextUtils.isEmpty(mediaModel.getCrbtCode())) {
                crbtButton.setVisibility(View.VISIBLE);
                // Returning here is what keeps the button visible; every other path reaches the
                // GONE below.
                return;
            }
        } else {
            songNameText.setText("");
            songSingerText.setText("");
            application3.getAvatarManager().displayAvatar(avatarView, "");
            application3.getCallManager().requestMedia(message.getMediaId(), message.getMediaUrl());
        }
        crbtButton.setVisibility(View.GONE);
    }

    /**
     * Maps status to layouts. Status 1 hides all three, 2 and 3 show the reinvite layout, 4 shows
     * the accept/decline layout with the countdown, 5 shows the group layout, and any other value
     * hides all three.
     */
    private void showNewMessageLabel() {
        AppLogger.warn("------------", "checkAndUpdateStatus: " + message.getMediaType() + " *** " + message.isTimerStarted());

        // Only messages with a positive id are cached, keyed by id. The shared handler is created
        // once on the main looper and kept in the static field.
        if (message.getId() > 0) {
            ViewCache.put(message.getId(), getView());
            if (ViewCache.handler == null)
                ViewCache.handler = new Handler(Looper.getMainLooper());
        }
        if (message.getStatus() == 1) {
            reinviteLayout.setVisibility(View.GONE);
            userActionLayout.setVisibility(View.GONE);
            groupActionLayout.setVisibility(View.GONE);
        } else if (message.getStatus() == 2
                || message.getStatus() == 3) {
            reinviteLayout.setVisibility(View.VISIBLE);
            userActionLayout.setVisibility(View.GONE);
            groupActionLayout.setVisibility(View.GONE);
        } else if (message.getStatus() == 4) {
            reinviteLayout.setVisibility(View.GONE);
            groupActionLayout.setVisibility(View.GONE);
            userActionLayout.setVisibility(View.VISIBLE);
            countDownText.setVisibility(View.VISIBLE);
            // This is skipped when the message reports its timer started, so those binds only
            // redraw the stored duration.
            if (!message.isTimerStarted()) {
                // The offer runs out 119000 ms after the message timestamp
                long currentTime = application3.getCallManager().getServerTime() - message.getTimestamp();
                if (currentTime > 119000L) {
                    // Past the limit the invitation moves to status 3 with zero duration and is
                    // saved. Status 3 shows the reinvite layout on the next bind.
                    message.setStatus(3);
                    message.setDuration(0);
                    application3.getMessageManager().updateMessage(message);
                    message.stopTimer();
                } else {
                    message.setDuration(119000 - (int) currentTime);
                    message.startTimer();
                }

                // The message is saved in both branches, so the new duration or status is stored.
                ApplicationController application = (ApplicationController) getContext().getApplicationContext();
                application.getMessageManager().updateMessage(message);
            }
            // Duration is in milliseconds and is divided by 1000 in integer arithmetic, so 89999
            // is passed to the formatter as 89 seconds.
            countDownText.setText(TimeFormatter.format(true, message.getDuration()/1000));
        } else if (message.getStatus() == 5) {
            reinviteLayout.setVisibility(View.GONE);
            userActionLayout.setVisibility(View.GONE);
            groupActionLayout.setVisibility(View.VISIBLE);
        } else {
            reinviteLayout.setVisibility(View.GONE);
            userActionLayout.setVisibility(View.GONE);
            groupActionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Each listener reads the message field when tapped, so it acts on the message from the latest
     * bind. All seven listeners are replaced on every bind.
     */
    private void setClickListeners() {
        acceptButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActionListener().onAcceptInviteMusicClick(message);
            }
        });

        declineButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActionListener().onDeclineMusicClick(message);
            }
        });

        reinviteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActionListener().onReinviteShareMusicClick(message);
            }
        });

        tryPlayButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActionListener().onTryPlayMusicClick(message);
            }
        });

        reinviteFbButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActionListener().onReinviteFacebook(message);
            }
        });

        acceptGroupButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActionListener().onAcceptMusicGroupClick(message);
            }
        });
        crbtButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActionListener().onCrbtClick(message, mediaModel);
            }
        });
    }

    @Override
    public void createView(ViewGroup parent, View convertView, int position, LayoutInflater inflater) {
        View convertView2 = inflater.inflate(R.layout.holder_invite_music_received, parent, false);
        findViews(convertView2);
        acceptButton = convertView2.findViewById(R.id.btn_accept_music);
        declineButton = convertView2.findViewById(R.id.btn_decline_music);
        reinviteButton = convertView2.findViewById(R.id.btn_reinvite_music);
        tryPlayButton = convertView2.findViewById(R.id.btn_try_play_music);
        reinviteFbButton = convertView2.findViewById(R.id.btn_reinvite_via_fb);
        countDownText = convertView2.findViewById(R.id.count_down_time);

        titleText = convertView2.findViewById(R.id.message_share_share_music_send_title);
        songNameText = convertView2.findViewById(R.id.message_share_music_send_song_name);
        songSingerText = convertView2.findViewById(R.id.message_share_music_send_song_singer);
        avatarView = convertView2.findViewById(R.id.message_share_music_send_avatar);
        reinviteLayout = convertView2.findViewById(R.id.layout_reinvite_music);
        userActionLayout = convertView2.findViewById(R.id.layout_user_action_music);
        groupActionLayout = convertView2.findViewById(R.id.layout_user_action_group_music);
        acceptGroupButton = convertView2.findViewById(R.id.btn_accept_group_music);

        crbtButton = convertView2.findViewById(R.id.message_gift_crbt);

        convertView2.setTag(this);

        setView(convertView2);
    }

    @Override
    public void bind(Object item) {
        message = (ChatMessage) item;
        bind2(item);
        showNewMessageLabel();
        bindMediaInfo(message);
        setClickListeners();
    }
}
