/*
 * Renders a suggestion to share a song as a fixed title string, the song's name, singer and
 * picture, and an accept button. The button is enabled only when the call manager already has the
 * song's media. Otherwise the details are blanked and the media is requested with the song and
 * packet ids. A tap hands the message and the looked-up media to the action listener.
 */
package com.jalrolix.mocha.message.holder;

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

public class SuggestShareMusicHolder extends BaseMessageHolder {

    private ApplicationController appController;
    /**
     * Replaced on every bind; the accept click reads it when tapped.
     */
    private MediaModel media;
    private ChatMessage message;
    private TextView titleText;
    private TextView songNameText;
    private TextView singerText;
    private ImageView avatarImage;
    private Button acceptButton;
    private View acceptLayout;


    public SuggestShareMusicHolder(ApplicationController appController, FeedActionListener actionListener) {
        this.appController = appController;
        setContext(appController);
        setActionListener(actionListener);
    }

    /**
     * The title comes from the msg_suggest_share_music resource rather than from the message
     * content.
     */
    private void showNewMessageLabel() {
        titleText.setText(context.getResources().getText(R.string.msg_suggest_share_music));
        media = appController.getCallManager().findMedia(message.getSongId());
        if(media != null) {
            String songName = media.getName();
            String singerName = media.getSinger();
            String image = media.getImage();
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
            // Enabling only in this branch ties the button to a non-null media lookup for the
            // current message.
            acceptButton.setEnabled(true);
        } else {
            // Unknown song: the button is disabled, the details are blanked, the picture gets an
            // empty image reference and the media is requested.
            acceptButton.setEnabled(false);
            songNameText.setText("");
            singerText.setText("");
            appController.getAvatarManager().displayAvatar(avatarImage, "");
            appController.getCallManager().requestMedia(message.getSongId(), message.getPacketId());
        }
    }

    /**
     * The handler reads the message and media fields at tap time. Because the button is disabled
     * whenever the lookup found nothing, a tap normally passes the media found for the message
     * bound last.
     */
    private void bindAcceptClick() {
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActionListener().onAcceptSuggestMusicClick(message, media);
            }
        });
    }

    @Override
    public void createView(ViewGroup parent, View convertView, int viewType, LayoutInflater mInflater) {
        View v = mInflater.inflate(R.layout.holder_suggest_share_music, parent, false);
        findViews(v);
        acceptLayout = v.findViewById(R.id.layout_accept);
        acceptButton = (Button) v.findViewById(R.id.btn_accept_music);
        titleText = (TextView) v.findViewById(R.id.message_suggest_share_music_title);
        songNameText = (TextView) v.findViewById(R.id.message_suggest_share_music_song_name);
        singerText = (TextView) v.findViewById(R.id.message_suggest_share_music_song_singer);
        avatarImage = (ImageView) v.findViewById(R.id.message_suggest_share_music_avatar);

        v.setTag(this);
        setView(v);
    }

    @Override
    public void bind(Object item) {
        message = (ChatMessage) item;
        bind2(item);
        showNewMessageLabel();
        bindAcceptClick();
    }
}
