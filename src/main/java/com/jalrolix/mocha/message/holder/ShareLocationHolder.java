/*
 * Renders a received shared-location message. The message content becomes the text, and a
 * thumbnail is drawn from the message data and extra after the base bind2 has filled the common
 * views.
 */
package com.jalrolix.mocha.message.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.helper.image.ImageDisplayManager;
import com.jalrolix.mocha.listener.FeedActionListener;
import com.jalrolix.mocha.ui.RoundedImageView;

public class ShareLocationHolder extends BaseMessageHolder {
    private String className = ShareLocationHolder.class.getSimpleName();
    private ChatMessage message;
    private RoundedImageView thumbnailView;
    private TextView messageText;
    public ShareLocationHolder(ApplicationController application, FeedActionListener listener) {
        super();
        setContext(application);
    }

    public ShareLocationHolder(ApplicationController application, FeedActionListener listener, boolean avatarHidden) {
        super();
        this.avatarHidden = avatarHidden;
        setContext(application);
    }

    @Override
    public void createView(ViewGroup parent, View convertView, int position, LayoutInflater inflater) {
        View convertView2 = inflater.inflate(R.layout.holder_share_location_received, parent, false);
        findViews(convertView2);
        messageText = convertView2.findViewById(R.id.message_text_content);
        thumbnailView = convertView2.findViewById(R.id.message_share_location_thumbnail);
        convertView2.setTag(this);
        setView(convertView2);
    }

    @Override
    public void bind(Object item) {
        message = (ChatMessage) item;
        bind2(item);
        messageText.setText(message.getContent());
        // The message data and extra are passed, in that order, to displayScaledImage, which draws
        // the thumbnail.
        ImageDisplayManager.getInstance(context).displayScaledImage(thumbnailView, message.getData(), message.getExtra());
    }
}
