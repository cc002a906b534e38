/*
 * Renders a received music invitation with an HTML title from the message content, the song's
 * name, singer and picture, and a group-accept action. bind first resets the action area, then
 * fills in the song details, then attaches the accept click. Song details come from the call
 * manager's media lookup by song id. When no media is found, the details are blanked and a media
 * request is sent with the song and packet ids.
 */
package com.jalrolix.mocha.message.holder;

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
import com.jalrolix.mocha.listener.FeedActionListener;
import com.jalrolix.mocha.log.AppLogger;

public class InviteMusicReceivedHolder extends BaseMessageHolder {

    private static final String TAG = "d";

    private ApplicationController appController;
    private MediaModel media;
    private ChatMessage message;
    private TextView titleText;
    private TextView songNameText;
    private TextView singerText;
    private ImageView avatarImage;
    private TextView countDownText;
    private Button groupAcceptButton;
    private RelativeLayout reinviteLayout;
    private RelativeLayout userActionLayout;
    private RelativeLayout groupActionLayout;
    private ImageButton giftButton;

    public InviteMusicReceivedHolder(ApplicationController appController, FeedActionListener actionListener) {
        setContext(appController);
        this.appController = appController;
        setActionListener(actionListener);
    }

    public InviteMusicReceivedHolder(ApplicationController appController, FeedActionListener actionListener, boolean isAvatarHidden) {
        setContext(appController);
        this.appController = appController;
        avatarHidden = isAvatarHidden;
        setActionListener(actionListener);
    }

    /**
     * The title goes through Html.fromHtml, so markup in the content is rendered rather than shown
     * as raw tags.
     */
    private void bindMessage(ChatMessage message) {
        String title = message.getContent();
        titleText.setText(Html.fromHtml(title));

        // The lookup result is also kept in the media field.
        media = appController.getCallManager().findMedia(message.getSongId());
        if (media != null) {
            String songName = media.getName();
            String singerName = media.getSinger();
            String image = media.getImage();

            AppLogger.info(TAG, "mediaModel: " + media);
            // Empty song or singer names are written as blank text, so no text from an earlier
            // bind of this view remains.
            if (!TextUtils.isEmpty(songName)) {
                songNameText.setText(songName);
            } else {
                songNameText.setText("");
            }

            if (!TextUtils.isEmpty(singerName)) {
                singerText.setText(singerName);
            } else {
                singerText.setText("");
            }

            appController.getAvatarManager().displayAvatar(avatarImage, image);
        } else {
            songNameText.setText("");
            singerText.setText("");
            appController.getAvatarManager().displayAvatar(avatarImage, "");
            appController.getCallManager().requestMedia(message.getSongId(), message.getPacketId());
        }
    }

    /**
     * The gift, countdown, reinvite and per-user areas are hidden on every bind. The group accept
     * area shows only while the message's music state is 0.
     */
    private void showNewMessageLabel() {
        giftButton.setVisibility(View.GONE);
        countDownText.setVisibility(View.GONE);
        reinviteLayout.setVisibility(View.GONE);
        userActionLayout.setVisibility(View.GONE);
        groupActionLayout.setVisibility(message.getMusicState() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The handler reads the message field when tapped, so it accepts whichever message was bound
     * last.
     */
    private void bindGroupAcceptClick() {
        groupAcceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActionListener().onAcceptMusicGroupClick(message);
            }
        });
    }

    @Override
    public void createView(ViewGroup parent, View convertView, int viewType, LayoutInflater mInflater) {
        View v = mInflater.inflate(R.layout.holder_invite_music_received, parent, false);
        findViews(v);
        countDownText = (TextView) v.findViewById(R.id.count_down_time);

        titleText = (TextView) v.findViewById(R.id.message_share_share_music_send_title);
        songNameText = (TextView) v.findViewById(R.id.message_share_music_send_song_name);
        singerText = (TextView) v.findViewById(R.id.message_share_music_send_song_singer);
        avatarImage = (ImageView) v.findViewById(R.id.message_share_music_send_avatar);

        reinviteLayout = (RelativeLayout) v.findViewById(R.id.layout_reinvite_music);
        userActionLayout = (RelativeLayout) v.findViewById(R.id.layout_user_action_music);
        groupActionLayout = (RelativeLayout) v.findViewById(R.id.layout_user_action_group_music);
        groupAcceptButton = (Button) v.findViewById(R.id.btn_accept_group_music);
        giftButton = (ImageButton) v.findViewById(R.id.message_gift_crbt);

        v.setTag(this);
        setView(v);
    }

    @Override
    public void bind(Object item) {
        message = (ChatMessage) item;
        bind2(item);
        showNewMessageLabel();
        bindMessage(message);
        bindGroupAcceptClick();
    }
}
