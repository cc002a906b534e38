/*
 * Fills an outgoing text bubble. bind stores the message and its mode, runs the shared binding,
 * and then writes either a fixed restored-message string or the message text into the emoticon
 * view. The translated text is used when translation is on and non-empty. Long press and tap are
 * forwarded to the feed action listener taken from the base class. For messages that are not
 * restored, showNewMessageLabel then styles the bubble from the stored mode, so createView must
 * have cached the views beforehand.
 */
package com.jalrolix.mocha.message.holder;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.enums.MessageQueries;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.listener.FeedActionListener;
import com.jalrolix.mocha.listener.ValueListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.ui.EmoTextViewListChat;

/**
 * Text send
 */
public class TextSendHolder extends BaseMessageHolder {
    private ChatMessage message;
    private EmoTextViewListChat contentText;
    private ImageView gsmIcon;
    private ValueListener listener;
    /**
     * Copied from the message in bind before showNewMessageLabel reads it.
     */
    private int messageStatus;
    private String logTag = TextSendHolder.class.getSimpleName();

    public TextSendHolder(Context context, ValueListener listener) {
        this.listener = listener;
        setContext(context);
    }

    /**
     * Mode 2 shows the SMS note when allowed; otherwise the gsm icon is hidden.
     */
    private void showNewMessageLabel() {
        // Mode 2 turns the text white. The file name field is shown as an SMS note only when
        // isDisabled() is true and the note is non-empty; otherwise the note view is hidden.
        if (messageStatus == 2) {
            contentText.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.white));
            String note = message.getFileName();
            AppLogger.info(logTag, "smsNOte = " + note);
            if (isDisabled() && note != null && note.length() > 0) {
                AppLogger.info(logTag, "setSMSmessage show text status " + message);
                smsNotice.setVisibility(View.VISIBLE);
                smsNotice.setText(message.getFileName());
            } else {
                AppLogger.info(logTag, "setSMSmessage invi text status " + message);
                smsNotice.setVisibility(View.GONE);
            }
        } else {
            // The gsm icon is hidden only in this branch; in mode 2 its visibility is left as it
            // was.
            gsmIcon.setVisibility(View.GONE);
            contentText.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.reeng_send_message_text));
        }
    }

    @Override
    public void createView(ViewGroup parent, View view, int position, LayoutInflater layoutInflater) {
        View convertView = layoutInflater.inflate(R.layout.holder_text_send, parent, false);
        findViews(convertView);
        contentText = (EmoTextViewListChat) convertView.findViewById(R.id.message_text_content);
        gsmIcon = (ImageView) convertView.findViewById(R.id.message_gsm);
        convertView.setTag(this);
        setView(convertView);
    }

    @Override
    public void bind(Object item) {
        message = (ChatMessage) item;
        // The mode has to be stored before showNewMessageLabel, which reads the field and not the
        // message.
        messageStatus = message.getMessageMode();
        bind2(item);
        // The listener is read once per bind and captured by both the long-press and the click
        // handler.
        final FeedActionListener feedListener = getActionListener();
        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (feedListener != null)
                    feedListener.onContentClick(message, v);
                // Returning true consumes the long press, so a tap is not also reported for the
                // same gesture.
                return true;
            }
        };
        // A restored message replaces its content with a fixed string in a dimmer colour and skips
        // showNewMessageLabel, so the SMS note view is not touched.
        if (message.getMessageType() == MessageQueries.MessageType.restore) {
            contentText.setNormalText(getContext().getResources().getString(R.string.message_restored), listener, longClickListener);
            contentText.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.reeng_send_time_text));
            gsmIcon.setVisibility(View.GONE);
        } else {
            // Translated text is used only when translation display is on and the translation is
            // non-empty; otherwise the original content is shown.
            if (message.isShowTranslation()
                    && !TextUtils.isEmpty(message.getTranslatedContent())) {
                contentText.setEmoticon(message.getTranslatedContent(),
                        message.getId(), listener, longClickListener, message);
            } else {
                contentText.setEmoticon(message.getContent(),
                        message.getId(), listener, longClickListener, message);
            }
            showNewMessageLabel();
        }
        // A new click listener is set on each bind, so a reused row reports the message it
        // currently shows.
        contentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                feedListener.onMessageClick(message, view);
            }
        });

    }
}
