/*
 * Renders a received video message either as a thumbnail card or, when avatarHidden is set, as a
 * compact attachment row. In card mode bind shows the size and duration. It then picks, by status,
 * whether the loading wheel or the play overlay appears and where the thumbnail comes from. In
 * compact mode only the attachment icon and a fixed label are shown, and the media views are
 * hidden.
 */
package com.jalrolix.mocha.message.holder;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.helper.TimeHelper;
import com.jalrolix.mocha.helper.image.ImageDisplayManager;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.ui.ProgressWheel;
import com.jalrolix.mocha.ui.RoundedImageView;

public class ShareVideoHolder extends BaseMessageHolder {
    private static final String TAG = "m";
    private RoundedImageView thumbnailView;
    private TextView fileNameText, sizeText, durationText;
    private View loadingView;
    private ImageView attachmentIcon;
    private ChatMessage message;
    private ProgressWheel progressWheel;
    private RelativeLayout infoLayout, playVideoLayout;

    public ShareVideoHolder(Context context) {
        super();
        setContext(context);
    }

    public ShareVideoHolder(Context context, boolean avatarHidden) {
        super();
        this.avatarHidden = avatarHidden;
        setContext(context);
    }

    @Override
    public void createView(ViewGroup parent, View convertView, int position, LayoutInflater inflater) {
        View convertView2 = inflater.inflate(R.layout.holder_share_video_received, parent, false);
        findViews(convertView2);
        thumbnailView = convertView2.findViewById(R.id.message_detail_file_item_content);
        loadingView = convertView2.findViewById(R.id.message_detail_file_loading);
        fileNameText = convertView2.findViewById(R.id.message_detail_file_item_file_name);
        attachmentIcon = convertView2.findViewById(R.id.message_detail_file_item_attachment);
        progressWheel = convertView2.findViewById(R.id.progress_loading);
        infoLayout = convertView2.findViewById(R.id.info_media);
        sizeText = convertView2.findViewById(R.id.txt_media_size);
        durationText = convertView2.findViewById(R.id.txt_media_duration);
        playVideoLayout = convertView2.findViewById(R.id.layout_play_video);
        convertView2.setTag(this);
        setView(convertView2);
    }

    @Override
    public void bind(Object item) {
        message = (ChatMessage) item;
        bind2(item);
        if (!avatarHidden) {
            thumbnailView.setVisibility(View.VISIBLE);
            fileNameText.setVisibility(View.GONE);
            attachmentIcon.setVisibility(View.GONE);
            infoLayout.setVisibility(View.VISIBLE);
            // File size is in bytes and is converted with floating-point division. For example,
            // 5242880 bytes gives 5.0 for the file_size_in_mb format.
            sizeText.setText(String.format(getContext().getString(R.string.file_size_in_mb), (message.getFileSize() / 1024.0 / 1024.0)));
            durationText.setText(TimeHelper.formatDuration(message.getDuration()));
            AppLogger.info(TAG, "thanh---message: " + message.getId() + " path: " + message.getData() + " type: " + message.getMediaType() + " thumb: " +message.getExtra());
            // Statuses 5 and 2 hide the loader and show the play overlay with the thumbnail from
            // extra.
            if (message.getStatus() == 5 || message.getStatus() == 2) {
                loadingView.setVisibility(View.GONE);
                playVideoLayout.setVisibility(View.VISIBLE);
                ImageDisplayManager.getInstance(getContext()).displayVideoThumb(message.getExtra(), thumbnailView);
            }
            else if (message.getStatus() == 6){
                loadingView.setVisibility(View.VISIBLE);
                playVideoLayout.setVisibility(View.GONE);
                ImageDisplayManager.getInstance(getContext()).displayVideoThumb(message.getExtra(), thumbnailView);
                // Multiplying before dividing keeps integer precision. For example, 50 percent
                // gives 50 * 360 / 100 = 180, whereas dividing first would give 0.
                int percent = message.getProgress() * 360 / 100;
                progressWheel.setProgress(percent);
            } else if (message.getStatus() != 2) {
                loadingView.setVisibility(View.GONE);
                playVideoLayout.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(message.getVideoUri())) {
                    AppLogger.info(TAG, "display video uri");
                    ImageDisplayManager.getInstance(getContext()).displayVideoThumb(message.getVideoUri(), thumbnailView);
                }
                else if (!TextUtils.isEmpty(message.getData())){
                    AppLogger.info(TAG, "display file path");
                    ImageDisplayManager.getInstance(getContext()).displayImageOrThumb(message.getData(), thumbnailView, true);
                }
                else {
                    AppLogger.info(TAG, "display thumb");
                    ImageDisplayManager.getInstance(getContext()).displayVideoThumb(message.getExtra(), thumbnailView);
                }
            }
            else{
                loadingView.setVisibility(View.GONE);
                playVideoLayout.setVisibility(View.VISIBLE);
                ImageDisplayManager.getInstance(getContext()).displayVideoThumb(message.getExtra(), thumbnailView);
            }
        }
        else {
            thumbnailView.setVisibility(View.GONE);
            attachmentIcon.setVisibility(View.VISIBLE);
            fileNameText.setVisibility(View.VISIBLE);
            fileNameText.setText(context.getString(R.string.person_chat_share_video));
            attachmentIcon.setImageResource(R.drawable.ic_voice);
            loadingView.setVisibility(View.GONE);
            playVideoLayout.setVisibility(View.GONE);
            infoLayout.setVisibility(View.GONE);
        }
    }
}
