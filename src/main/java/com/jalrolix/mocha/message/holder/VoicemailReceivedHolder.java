/*
 * Shows a received voicemail: a play or pause icon, a progress bar and the formatted duration.
 * bind registers the row view with MessageSender under the message id and then sets the icon and
 * progress from the message's playing flag.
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

/**
 * Message holder for received Voicemail message
 */
public class VoicemailReceivedHolder extends BaseMessageHolder {

    private ProgressBar seekBar;
    private TextView durationText;
    private ChatMessage message;
    private ImageView playButton;

    public VoicemailReceivedHolder(Context context) {
        setContext(context);
    }

    public VoicemailReceivedHolder(Context context, boolean avatarHidden) {
        this.avatarHidden = avatarHidden;
        setContext(context);
    }

    @Override
    public void createView(ViewGroup parent, View view, int position, LayoutInflater inflater) {
        view = inflater.inflate(R.layout.holder_voicemail_received, parent, false);
        findViews(view);

        playButton = (ImageView) view.findViewById(R.id.voicemail_detail_button_play);
        seekBar = (ProgressBar) view.findViewById(R.id.voicemail_seekbar);
        durationText = (TextView) view.findViewById(R.id.voicemail_detail_length);
        view.setTag(this);
        setView(view);
    }

    @Override
    public void bind(Object object) {
        message = (ChatMessage) object;
        bind2(object);

        // The view is registered under the message id on every bind, so a reused row is tied to
        // the message it now shows.
        MessageSender.registerView(message.getId(), getView());

        // Only a playing message shows the pause icon and keeps its progress. Otherwise the voice
        // icon is shown and progress is reset to 0, which clears progress left on a reused row.
        if (message.isPlaying()) {
            playButton.setImageResource(R.drawable.ic_pause);
        } else {
            playButton.setImageResource(R.drawable.ic_voice);
            seekBar.setProgress(0);
        }

        boolean isRead = avatarHidden;
        // The duration is formatted with the flag false.
        durationText.setText(TimeFormatter.formatDuration(false, message.getDuration()));
    }
}
