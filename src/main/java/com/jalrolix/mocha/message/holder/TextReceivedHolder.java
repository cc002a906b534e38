/*
 * Shows a received text message. A restore-type message shows a fixed localized notice in a muted
 * colour. Any other message shows its content, or its alternate content, through the
 * emoticon-aware text view, with a GSM icon when chat mode is 2. Long clicks and clicks on the
 * text are forwarded to the holder's action listener.
 */
package com.jalrolix.mocha.message.holder;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.enums.MessageQueries.MessageType;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.listener.FeedActionListener;
import com.jalrolix.mocha.listener.ValueListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.ui.EmoTextViewListChat;

/**
 * Message holder for received text/gsm message
 */
public class TextReceivedHolder extends BaseMessageHolder {
    private ValueListener listener;
    private EmoTextViewListChat textContent;
    private ImageView gsmIcon;
    private ChatMessage message;
    /**
     * Log tag taken from the class's simple name.
     */
    private String tag = TextReceivedHolder.class.getSimpleName();

    public TextReceivedHolder(Context context, ValueListener listener) {
        this.listener = listener;
        setContext(context);
    }

    /**
     * avatarHidden is an inherited field set before setContext. Code can read it later during
     * bind.
     */
    public TextReceivedHolder(Context context, ValueListener listener, boolean avatarHidden) {
        this.avatarHidden = avatarHidden;
        this.listener = listener;
        setContext(context);
    }

    /**
     * This override only stores the context in the inherited field.
     */
    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void createView(ViewGroup parent, View view, int position, LayoutInflater inflater) {
        view = inflater.inflate(R.layout.holder_text_received, parent, false);

        findViews(view);
        textContent = (EmoTextViewListChat) view.findViewById(R.id.message_text_content);
        gsmIcon = (ImageView) view.findViewById(R.id.message_gsm);

        view.setTag(this);
        setView(view);
    }

    @Override
    public void bind(Object object) {
        message = (ChatMessage) object;
        AppLogger.warn(tag, message + "");

        bind2(object);
        // The action listener is read once per bind and kept final so the anonymous listeners
        // below can capture it.
        final FeedActionListener actionListener = getActionListener();

        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long clicks go to onContentClick only when a listener exists. Returning false
                // reports the long click as not consumed.
                if (actionListener != null) actionListener.onContentClick(message, v);
                return false;
            }
        };

        MessageType type = message.getMessageType();
        if (type == MessageType.restore) {
            textContent.setNormalText(getContext().getResources().getString(R.string.message_restored), listener, longClickListener);
            textContent.setTextColor(ContextCompat.getColor(context, R.color.reeng_send_time_text));
            gsmIcon.setVisibility(View.GONE);
        } else {
            // Alternate content is used only when the message asks for it and it is non-empty.
            // Otherwise the normal content is rendered, with the message id and the message passed
            // along to the view.
            if (message.isUseAlternateContent() && !TextUtils.isEmpty(message.getAlternateContent())) {
                textContent.setEmoticon(message.getAlternateContent(), message.getId(), listener, longClickListener, message);
            } else {
                textContent.setEmoticon(message.getContent(), message.getId(), listener, longClickListener, message);
            }
            // Only chat mode 2 shows the GSM icon. Other modes hide it, which clears it on reused
            // rows.
            if (message.getChatMode() == 2) {
                gsmIcon.setVisibility(View.VISIBLE);
            } else {
                gsmIcon.setVisibility(View.GONE);
            }
        }
        if (avatarHidden) {
            textContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onMessageClick(message, v);
                }
            });
        }
        // Clicks on the text send the message and the clicked view to onMessageClick.
        textContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onMessageClick(message, v);
            }
        });

    }

}
