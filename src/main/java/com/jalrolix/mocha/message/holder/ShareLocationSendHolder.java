/*
 * Fills the outgoing share-location bubble. createView inflates the layout once and caches the
 * text and thumbnail views, and bind then writes one ChatMessage into them, so createView must run
 * before bind. The content goes into the text view, and the thumbnail is handed to the image
 * manager along with both the local file path and the remote URL.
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

/**
 * Share location send
 */
public class ShareLocationSendHolder extends BaseMessageHolder {
    private TextView contentText;
    private RoundedImageView thumbnail;

    private ChatMessage message;

    public ShareLocationSendHolder(ApplicationController application, FeedActionListener listener) {
        setContext(application);
    }

    @Override
    public void createView(ViewGroup parent, View view, int position, LayoutInflater layoutInflater) {
        // Passing the parent with attachToRoot false gives the row its layout params without
        // adding it to the parent here.
        View convertView = layoutInflater.inflate(R.layout.holder_share_location_send, parent, false);
        findViews(convertView);
        contentText = (TextView) convertView.findViewById(R.id.message_text_content);
        thumbnail = (RoundedImageView) convertView.findViewById(R.id.message_share_location_thumbnail);

        // Tagging the row with this holder lets code that only has the view get this holder back.
        convertView.setTag(this);
        setView(convertView);
    }

    @Override
    public void bind(Object item) {
        // Throws ClassCastException if the item is not a ChatMessage.
        message = (ChatMessage) item;
        // The shared base-class binding runs first, and then the location text and thumbnail are
        // filled.
        bind2(item);
        contentText.setText(message.getContent());
        ImageDisplayManager.getInstance(context).displayShareLocationImage(thumbnail, message.getFilePath(), message.getImageUrl());
    }
}
