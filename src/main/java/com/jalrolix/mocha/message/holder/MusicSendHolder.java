/*
 * Shows an outgoing music share. The title comes from the message's file name, rendered as HTML,
 * and the song is looked up by the message's item id. createView inflates the layout and keeps its
 * labels, buttons and avatar view. bind runs bind2 and then bindMusic, which either shows the
 * known song or blanks the labels and asks the call manager to fetch the song for the sender.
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

public class MusicSendHolder extends BaseMessageHolder {
    private static final String TAG = "r";

    private TextView shareTitle, songName, singerName;
    private Button cancelButton, reinviteButton, inviteFbButton;
    private ImageView avatar;
    private ChatMessage message;
    private ApplicationController controller;
    private MediaModel music;

    public MusicSendHolder(ApplicationController applicationController,
                           FeedActionListener listener) {
        setContext(applicationController);
        controller = applicationController;
        setActionListener(listener);
    }

    private void bindMusic(ChatMessage message) {
        // The title here comes from the file name field, not the content, and may hold markup that
        // Html.fromHtml renders.
        String content = message.getFileName();
        shareTitle.setText(Html.fromHtml(content));
        // The item id is used as the song id for both the local lookup and the fetch request.
        long songId = message.getItemId();
        music = controller.getCallManager().findMedia(songId);
        // A null lookup result means the song is not known locally. That branch clears both labels
        // and calls requestMedia with the song id and sender.
        if (music != null) {
            String songNameStr = music.getName();
            String singerNameStr = music.getSinger();
            String imageUrl = music.getImage();

            // Empty values are written as "" so a recycled row does not keep the previous song's
            // text.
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

            // The song image URL goes straight to the avatar manager, which loads it into the
            // round avatar view.
            controller.getAvatarManager().displayAvatar(avatar, imageUrl);
        } else {
            songName.setText("");
            singerName.setText("");
            controller.getAvatarManager().displayAvatar(avatar, "");
            controller.getCallManager().requestMedia(songId, message.getSender());
        }
    }

    @Override
    public void createView(ViewGroup parent, View view, int position, LayoutInflater inflater) {
        view = inflater.inflate(R.layout.holder_action_music_send, parent, false);
        findViews(view);

        shareTitle = (TextView) view
                .findViewById(R.id.message_share_share_music_send_title);
        songName = (TextView) view
                .findViewById(R.id.message_share_music_send_song_name);
        singerName = (TextView) view
                .findViewById(R.id.message_share_music_send_song_singer);

        cancelButton = (Button) view.findViewById(R.id.btn_cancel_music);
        reinviteButton = (Button) view.findViewById(R.id.btn_reinvite_music);
        inviteFbButton = (Button) view.findViewById(R.id.btn_reinvite_via_fb);

        avatar = (ImageView) view.findViewById(R.id.message_share_music_send_avatar);

        view.setTag(this);
        setView(view);
    }

    @Override
    public void bind(Object object) {
        message = (ChatMessage) object;
        bind2(object);
        bindMusic(message);

    }

}
