/*
 * Renders a notification message with its time, emoticon text, and either an accept button or an
 * optional thumbnail. Messages of the notification_fake_mo type get left-aligned text and the
 * accept button. Every other type gets centered text and a thumbnail whenever the message has
 * extra text. The long-click handler is created with the holder and reads the message field when
 * it fires.
 */
package com.jalrolix.mocha.message.holder;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.enums.MessageQueries;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.listener.ValueListener;
import com.jalrolix.mocha.ui.CircleImageView;
import com.jalrolix.mocha.ui.EmoTextViewListChat;

public class NotificationHolder extends BaseMessageHolder {

    private String tag = NotificationHolder.class.getSimpleName();
    private ApplicationController appController;
    private CircleImageView thumbImage;
    private TextView timeText;
    private EmoTextViewListChat contentText;
    private ValueListener listener;
    private ChatMessage message;
    private Resources resources;
    private Button acceptButton;

    public NotificationHolder(ApplicationController application, ValueListener listener) {
        this.listener = listener;
        setContext(application);
        appController = application;

        // Cached for the accept button's default text.
        resources = application.getResources();
    }

    /**
     * The fake-MO branch hides the thumbnail and labels the button with the message's extra text,
     * or with the accept string when that text is empty. The other branch hides the button and
     * shows the thumbnail only for non-empty extra text. That thumbnail is loaded by the avatar
     * manager from the current thread and that text. Both branches set gravity and both views'
     * visibility, so settings from an earlier bind do not carry over.
     */
    private void showNewMessageLabel() {
        /** set time */
        timeText.setText(message.getTimeText());
        contentText.setEmoticon(message.getDisplayText(), message.getId(), listener, longClickListener, message);
        if (message.getMessageType() == MessageQueries.MessageType.notification_fake_mo) {
            contentText.setGravity(Gravity.LEFT);
            acceptButton.setVisibility(View.VISIBLE);
            thumbImage.setVisibility(View.GONE);
            acceptButton.setText(TextUtils.isEmpty(message.getExtraText())? resources.getString(R.string.accept) : message.getExtraText());
        } else {
            if (TextUtils.isEmpty(message.getExtraText())) {
                thumbImage.setVisibility(View.GONE);
            } else {
                thumbImage.setVisibility(View.VISIBLE);
                appController.getAvatarManager().setNotificationThumb(thumbImage, getThread(), message.getExtraText());
            }

            contentText.setGravity(Gravity.CENTER);
            acceptButton.setVisibility(View.GONE);
        }
    }

    private void bindAcceptClick() {
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The type is checked again at tap time, so a tap does nothing unless the bound
                // message is of the fake-MO type.
                if (message.getMessageType() == MessageQueries.MessageType.notification_fake_mo) {
                    getActionListener().onAcceptFakeMo(message);
                }
            }
        });
    }

    /**
     * Field initializers run before the constructor body, so this handler already exists when
     * setEmoticon first receives it. It returns false, so the long press is not consumed.
     */
    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (getActionListener() != null) {
                getActionListener().onContentClick(message, v);
            }
            return false;
        }
    };

    @Override
    public void createView(ViewGroup parent, View convertView, int viewType, LayoutInflater mInflater) {
        View v = mInflater.inflate(R.layout.holder_message_notifi, parent, false);
        findViews(v);
        thumbImage = (CircleImageView) v.findViewById(R.id.message_notification_image_thumb);
        contentText = (EmoTextViewListChat) v.findViewById(R.id.message_text_content);
        timeText = (TextView) v.findViewById(R.id.message_time);
        acceptButton = (Button) v.findViewById(R.id.btn_accept);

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
