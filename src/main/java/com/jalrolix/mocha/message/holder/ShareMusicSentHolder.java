/*
 * Renders a shared-music message card with an HTML title from the content plus the song name,
 * singer and picture looked up by song id. createView caches the text and image views and three
 * action buttons from the action-music layout. bind stores the message and fills the card. When
 * the call manager has no media for the song, the details are blanked and the media is requested
 * with the song and packet ids.
 */
package com.jalrolix.mocha.message.holder;

import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.MediaModel;
import com.jalrolix.mocha.listener.FeedActionListener;
import com.jalrolix.mocha.log.AppLogger;

public class ShareMusicSentHolder extends BaseMessageHolder {

    private static final String TAG = "c";

    private ApplicationController appController;
    private MediaModel media;
    private ChatMessage message;
    private TextView titleText;
    private TextView songNameText;
    private TextView singerText;
    private ImageView avatarImage;
    private Button acceptButton;
    private Button reinviteButton;
    private Button reinviteFbButton;

    public ShareMusicSentHolder(ApplicationController appController, FeedActionListener actionListener) {
        setContext(appController);
        this.appController = appController;
        setActionListener(actionListener);
    }

    public ShareMusicSentHolder(ApplicationController appController, FeedActionListener actionListener, boolean isAvatarHidden) {
        setContext(appController);
        this.appController = appController;
        avatarHidden = isAvatarHidden;
        setActionListener(actionListener);
    }

    /**
     * The title goes through Html.fromHtml, so markup in the content renders as formatting.
     */
    private void bindSharedMusic(ChatMessage message) {
        String title = message.getContent();
        titleText.setText(Html.fromHtml(title));

        // The lookup result is also kept in the media field.
        media = appController.getCallManager().findMedia(message.getSongId());
        if (media != null) {
            String songName = media.getName();
            String singerName = media.getSinger();
            String image = media.getImage();

            AppLogger.info(TAG, "mediaModel: " + media);
            // Empty names are written as blank text, so values from an earlier bind of this view
            // are cleared.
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

    @Override
    public void createView(ViewGroup parent, View convertView, int viewType, LayoutInflater mInflater) {
        View v = mInflater.inflate(R.layout.holder_action_music_received, parent, false);
        findViews(v);
        acceptButton = (Button) v.findViewById(R.id.btn_accept_music);
        reinviteButton = (Button) v.findViewById(R.id.btn_reinvite_music);
        reinviteFbButton = (Button) v.findViewById(R.id.btn_reinvite_via_fb);
        titleText = (TextView) v.findViewById(R.id.message_share_share_music_send_title);
        songNameText = (TextView) v.findViewById(R.id.message_share_music_send_song_name);
        singerText = (TextView) v.findViewById(R.id.message_share_music_send_song_singer);
        avatarImage = (ImageView) v.findViewById(R.id.message_share_music_send_avatar);

        v.setTag(this);
        setView(v);
    }

    @Override
    public void bind(Object item) {
        message = (ChatMessage) item;
        bind2(item);
        bindSharedMusic(message);
    }
}
