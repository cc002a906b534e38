/*
 * Fills an outgoing video bubble. createView inflates the layout, caches its views and hides the
 * loading wheel once. bind then shows a thumbnail, the size in megabytes and the duration, and
 * switches between a loading state and a play state by message status. The thumbnail comes from
 * the video content URI when the message has one, and otherwise from the file path.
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
import com.jalrolix.mocha.helper.TimeHelper;
import com.jalrolix.mocha.helper.image.ImageDisplayManager;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.ui.ProgressWheel;
import com.jalrolix.mocha.ui.RoundedImageView;

/**
 * Video send
 */
public class VideoSendHolder extends BaseMessageHolder {
    private static final String TAG = "w";
    private RoundedImageView fileThumbnail;
    private TextView fileNameText, sizeText, durationText;
    private ImageView attachmentIcon;
    private View loadingView;
    private ProgressWheel loadingWheel;
    private ChatMessage message;
    private ImageView playIcon;
    private ProgressBar progressBar;

    public VideoSendHolder(Context context) {
        setContext(context);
    }

    @Override
    public void createView(ViewGroup parent, View view, int position, LayoutInflater layoutInflater) {
        View convertView = layoutInflater.inflate(R.layout.holder_share_video_send, parent, false);
        findViews(convertView);
        fileThumbnail = (RoundedImageView) convertView.findViewById(R.id.message_detail_file_item_content);

        loadingView = convertView.findViewById(R.id.message_detail_file_loading);
        fileNameText = (TextView) convertView.findViewById(R.id.message_detail_file_item_file_name);
        attachmentIcon = (ImageView) convertView.findViewById(R.id.message_detail_file_item_attachment);
        playIcon = (ImageView) convertView.findViewById(R.id.img_play_video);
        loadingWheel = (ProgressWheel) convertView.findViewById(R.id.progress_loading);
        // bind never changes the wheel, so it stays hidden for the life of the row.
        loadingWheel.setVisibility(View.GONE);
        progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
        sizeText = (TextView) convertView.findViewById(R.id.txt_media_size);
        durationText = (TextView) convertView.findViewById(R.id.txt_media_duration);
        convertView.setTag(this);
        setView(convertView);
    }

    @Override
    public void bind(Object item) {
        message = (ChatMessage) item;
        bind2(item);
        AppLogger.warn(TAG, TAG + "-" + message.getId() + " " + message.getStatus());
        // With no content URI the thumbnail is made from the local file path, and otherwise from
        // the URI's string form.
        if (message.getVideoContentUri() == null)
            ImageDisplayManager.getInstance(getContext()).displayImageOrThumb(this.message.getFilePath(), fileThumbnail, true);
        else {
            AppLogger.info(TAG, "video uri"+message.getVideoContentUri());
            ImageDisplayManager.getInstance(getContext()).displayVideoThumb(message.getVideoContentUri().toString(), fileThumbnail);
        }

        // These three visibilities are reset on every bind, so a reused row always shows the
        // thumbnail without the attachment icon or file name.
        fileThumbnail.setVisibility(View.VISIBLE);
        attachmentIcon.setVisibility(View.GONE);
        fileNameText.setVisibility(View.GONE);

        // The cast to double comes before both divisions, so 1,572,864 bytes is shown as 1.5
        // rather than being truncated to 1.
        sizeText.setText(String.format(getContext().getString(R.string.file_size_in_mb), (double) message.getSize() / 1024 / 1024));
        durationText.setText(TimeHelper.getDurationString(message.getDuration()));
        AppLogger.warn(TAG, message.getId() + " " + message.getStatus());
        // statuses 7 and 6: file still being loaded
        if (message.getStatus() == 7
                || message.getStatus() == 6) {
            // The loading view and progress bar are shown and the play icon hidden. The other
            // branch reverses all three, so no state carries over from a previous message.
            loadingView.setVisibility(View.VISIBLE);
            playIcon.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            loadingView.setVisibility(View.GONE);
            playIcon.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }
}
