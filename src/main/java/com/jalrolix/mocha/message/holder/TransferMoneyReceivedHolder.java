/*
 * Shows a received money transfer. A restore-type message shows a fixed localized notice and hides
 * the time line. Otherwise the text combines content and extra info, and a time line appears when
 * the transfer time is numeric. A GSM icon is shown in chat mode 2. When the holder was built with
 * avatarHidden, clicks on the text are forwarded to the action listener.
 */
package com.jalrolix.mocha.message.holder;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.enums.MessageQueries.MessageType;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.listener.FeedActionListener;
import com.jalrolix.mocha.listener.ValueListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.helper.TimeHelper;

/**
 * Message holder for received money transfer message
 */
public class TransferMoneyReceivedHolder extends BaseMessageHolder {
    private ValueListener listener;
    private TextView textView;
    private TextView timeTextView;
    private ImageView gsmIcon;
    private ChatMessage message;
    private String tag = TransferMoneyReceivedHolder.class.getSimpleName();

    public TransferMoneyReceivedHolder(Context context, ValueListener listener, boolean avatarHidden) {
        this.avatarHidden = avatarHidden;
        this.listener = listener;
        setContext(context);
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void createView(ViewGroup parent, View view, int position, LayoutInflater inflater) {
        view = inflater.inflate(R.layout.holder_transfer_money_received, parent, false);

        findViews(view);
        textView = (TextView) view.findViewById(R.id.message_text_content);
        gsmIcon = (ImageView) view.findViewById(R.id.message_gsm);
        timeTextView = (TextView) view.findViewById(R.id.time_stransfer_money_txt);

        view.setTag(this);
        setView(view);
    }

    @Override
    public void bind(Object object) {
        message = (ChatMessage) object;
        // Resources are read from the context stored by setContext, so the context must be set
        // before bind.
        Resources res = context.getResources();
        AppLogger.warn(tag, message + "");

        bind2(object);
        final FeedActionListener actionListener = getActionListener();

        MessageType type = message.getMessageType();
        if (type == MessageType.restore) {
            textView.setText(res.getString(R.string.message_restored));
            textView.setTextColor(ContextCompat.getColor(context, R.color.reeng_send_time_text));
            gsmIcon.setVisibility(View.GONE);
            // The time line is hidden for restored messages so a reused row does not show an old
            // transfer time.
            timeTextView.setVisibility(View.GONE);
        } else {
            // The amount and its unit (the transfer's extra info) are joined with one space.
            String text = message.getContent() + " " + message.getExtraInfo();
            textView.setText(text);
            try {
                // The transfer time must be a numeric string. Long.parseLong throws
                // NumberFormatException for null, empty or non-numeric values, and that case hides
                // the time line instead of failing bind.
                long msgTime = Long.parseLong(message.getTransferTime());
                String content = TimeHelper.formatTime(msgTime);
                timeTextView.setVisibility(View.VISIBLE);
                // The formatted time is inserted into the localized time_transfer_money template
                // with String.format.
                timeTextView.setText(String.format(res.getString(R.string.time_transfer_money), content));
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
                timeTextView.setVisibility(View.GONE);
            }

            // Only chat mode 2 shows the GSM icon.
            if (message.getChatMode() == 2) {
                gsmIcon.setVisibility(View.VISIBLE);
            } else {
                gsmIcon.setVisibility(View.GONE);
            }
        }
        // The click handler is attached only when avatarHidden is true. It forwards the message
        // and the clicked view to onMessageClick.
        if (avatarHidden) {
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onMessageClick(message, v);
                }
            });
        }

    }
}
