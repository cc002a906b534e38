/*
 * Renders a received shared-contact message: it inflates the layout, lets the base bind2 fill the
 * common views and sets the message content as the text.
 */
package com.jalrolix.mocha.message.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ChatMessage;

public class ShareContactHolder extends BaseMessageHolder {
    private String className = ShareContactHolder.class.getSimpleName();
    private ChatMessage message;
    private TextView messageText;


    public ShareContactHolder(ApplicationController application) {
        super();
        setContext(application);
    }

    public ShareContactHolder(ApplicationController application, boolean avatarHidden) {
        super();
        this.avatarHidden = avatarHidden;
        setContext(application);
    }

    @Override
    public void createView(ViewGroup parent, View convertView, int position, LayoutInflater inflater) {
        View convertView2 = inflater.inflate(R.layout.holder_share_contact_received, parent, false);
        findViews(convertView2);
        messageText = convertView2.findViewById(R.id.message_text_content);
        convertView2.setTag(this);
        setView(convertView2);
    }

    @Override
    public void bind(Object item) {
        message = (ChatMessage) item;
        bind2(item);
        messageText.setText(message.getContent());
    }
}
