/*
 * Row holder for a voicemail message sent by this account. createView inflates
 * holder_voicemail_send and captures both the shared base views and the player views. bind then
 * fills the shared parts through bind2 and sets the play icon, progress bar and duration text.
 */
package com.jalrolix.mocha.message.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.log.TimeFormatter;
import com.jalrolix.mocha.network.MessageSender;

public class VoicemailSendHolder extends BaseMessageHolder {
    private ImageView playButton;
    private ProgressBar seekBar;
    private TextView lengthText;
    private ChatMessage message;

    public VoicemailSendHolder(Context context) {
        super();
        setContext(context);
    }

    @Override
    public void createView(ViewGroup parent, View convertView, int position, LayoutInflater inflater) {
        convertView = inflater.inflate(R.layout.holder_voicemail_send,
                parent, false);

        // The base widgets must be captured before bind2 runs, so this happens right after
        // inflation.
        findViews(convertView);

        playButton = (ImageView) convertView.findViewById(R.id.voicemail_detail_button_play);
        seekBar = (ProgressBar) convertView.findViewById(R.id.voicemail_seekbar);
        lengthText = (TextView) convertView.findViewById(R.id.voicemail_detail_length);

        // Storing the holder in the view tag lets the same holder be fetched again from the view.
        convertView.setTag(this); // using the tag to save data for holder
        setView(convertView);
    }

    @Override
    public void bind(Object object) {
        message = (ChatMessage) object;
        bind2(object);
        MessageSender.bindView(message.getPacketId(), getView());
        // Only a stopped message resets the progress bar to 0. While it is playing, the current
        // progress is left as it is.
        if (message.isPlaying()) {
            playButton.setImageResource(R.drawable.ic_pause);
        } else {
            playButton.setImageResource(R.drawable.ic_voice);
            seekBar.setProgress(0);
        }
        // The duration is formatted by TimeFormatter, with false as its first argument.
        lengthText.setText(TimeFormatter.formatDuration(false, message.getDuration()));

    }
}
