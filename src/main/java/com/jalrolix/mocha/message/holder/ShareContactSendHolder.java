/*
 * Shows an outgoing shared-contact message as plain text. createView inflates the layout and keeps
 * the text view. bind casts the item to ChatMessage, runs bind2, then shows the message content
 * unchanged.
 */
package com.jalrolix.mocha.message.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ChatMessage;

public class ShareContactSendHolder extends BaseMessageHolder {
    private TextView textContent;
    private ChatMessage message;

    public ShareContactSendHolder(ApplicationController application) {
        setContext(application);
    }

    @Override
    public void createView(ViewGroup parent, View view, int position, LayoutInflater inflater) {
        view = inflater.inflate(R.layout.holder_share_contact_send, parent, false);
        findViews(view);

        textContent = (TextView) view.findViewById(R.id.message_text_content);

        view.setTag(this);
        setView(view);
    }

    @Override
    public void bind(Object object) {
        message = (ChatMessage) object;
        bind2(object);
        // The content is set as plain text, with no emoticon or HTML handling.
        textContent.setText(message.getContent());
    }

}
