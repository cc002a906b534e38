/*
 * Fills the outgoing money-transfer bubble. bind stores the message and its mode and runs the
 * shared binding. Restored messages then get a fixed string with the time line hidden. Any other
 * message gets the amount text, a transfer time when the file path field parses as a number, and
 * mode-based styling from showNewMessageLabel. createView must cache the text, gsm icon and time
 * views before bind uses them.
 */
package com.jalrolix.mocha.message.holder;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.enums.MessageQueries;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.helper.TimeHelper;
import com.jalrolix.mocha.listener.ValueListener;
import com.jalrolix.mocha.log.AppLogger;

/**
 * Send-side bubble for a money transfer. It shows the content joined with the extra info field (the unit), and
 * a transfer time parsed from the file path field.
 */
public class TransferMoneySendHolder extends BaseMessageHolder {
    private ChatMessage message;
    private TextView contentText;
    private ImageView gsmIcon;

    private TextView timeText;
    private ValueListener listener;
    /**
     * Set from the message mode in bind before showNewMessageLabel reads it.
     */
    private int messageStatus;
    private String logTag = TransferMoneySendHolder.class.getSimpleName();

    public TransferMoneySendHolder(Context context, ValueListener listener) {
        this.listener = listener;
        setContext(context);
    }

    /**
     * Mode 2 shows the SMS note when allowed; otherwise the gsm icon is hidden.
     */
    private void showNewMessageLabel() {
        // Mode 2 uses white text and shows the file name field as an SMS note only if isDisabled()
        // is true and the note is non-empty; otherwise the note is hidden.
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
            AppLogger.info(logTag, "setSMSmessage mode ip -ip " + message);
            // Outside mode 2 the gsm icon is hidden and the default send colour is restored; mode
            // 2 leaves the icon's visibility unchanged.
            gsmIcon.setVisibility(View.GONE);
            contentText.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.reeng_send_message_text));
        }
    }

    @Override
    public void createView(ViewGroup parent, View view, int position, LayoutInflater layoutInflater) {
        View convertView = layoutInflater.inflate(R.layout.holder_transfer_money_send, parent, false);
        findViews(convertView);
        contentText = (TextView) convertView.findViewById(R.id.message_text_content);
        gsmIcon = (ImageView) convertView.findViewById(R.id.message_gsm);
        timeText = (TextView) convertView.findViewById(R.id.time_stransfer_money_txt);
        convertView.setTag(this);
        setView(convertView);
    }

    @Override
    public void bind(Object item) {
        Resources res = context.getResources();
        message = (ChatMessage) item;
        messageStatus = message.getMessageMode();
        bind2(item);
        // A restored message shows a fixed string and hides both the gsm icon and the time line,
        // and it skips the SMS note handling.
        if (message.getMessageType() == MessageQueries.MessageType.restore) {
            contentText.setText(res.getString(R.string.message_restored));
            contentText.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.reeng_send_time_text));
            gsmIcon.setVisibility(View.GONE);
            timeText.setVisibility(View.GONE);
        } else {
            // The amount and its unit (the transfer's extra info), joined with one space.
            String contentMessage = message.getContent() + " " + message.getExtraInfo();
            contentText.setText(contentMessage);
            // the transfer time is stored as a number string; hide it when it does not parse
            try {
                // The file path field is parsed as a long time value; for example "1500000000000"
                // is formatted by TimeHelper. A null, empty or non-numeric value makes
                // Long.parseLong throw NumberFormatException.
                String timeString = TimeHelper.formatDateTime(Long.parseLong(message.getFilePath()));
                timeText.setVisibility(View.VISIBLE);
                // The formatted time is put into the format placeholder of the time_transfer_money
                // string.
                timeText.setText(String.format(res.getString(R.string.time_transfer_money),timeString));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                // Visibility is set in both outcomes, so a reused row never keeps the time line
                // from an earlier message.
                timeText.setVisibility(View.GONE);
            }
            showNewMessageLabel();
        }

    }
}
