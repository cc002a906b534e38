/*
 * Shows an outgoing file message, either as an image preview or as a file name with an attachment
 * icon. createView inflates the layout, keeps the child views in fields and stores the holder as
 * the row's tag. bind then switches which views are visible. Only image messages can show the
 * loading overlay, and only for statuses 6 and 7.
 */
package com.jalrolix.mocha.message.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.ui.RoundedImageView;

public class FileSendHolder extends BaseMessageHolder {
    private static final String TAG = "s";

    private ChatMessage message;
    private RoundedImageView avatar;
    private View loadingView;
    private TextView fileName;
    private ImageView attachmentIcon;

    public FileSendHolder(Context context) {
        setContext(context);
    }

    @Override
    public void createView(ViewGroup parent, View view, int position, LayoutInflater inflater) {
        // A new layout is inflated every time and replaces the view argument, so any view passed
        // in is not reused; the result is handed out through setView.
        view = inflater.inflate(R.layout.holder_file_send, parent, false);
        findViews(view);

        avatar = (RoundedImageView) view.findViewById(R.id.message_detail_file_item_content);
        loadingView = view.findViewById(R.id.message_detail_file_loading);
        fileName = (TextView) view.findViewById(R.id.message_detail_file_item_file_name);
        attachmentIcon = (ImageView) view.findViewById(R.id.message_detail_file_item_attachment);
        // Storing the holder as the view's tag lets code that only has the row view get this
        // holder back with getTag.
        view.setTag(this);

        setView(view);
    }

    @Override
    public void bind(Object object) {
        message = (ChatMessage) object;
        bind2(object);
        AppLogger.warn(TAG, TAG + "-" + message.getId() + " " + message.getStatus());
        // Image messages show the rounded preview and hide the name and icon; other files do the
        // opposite. The overlay is always hidden for them, so a reused row never keeps an overlay
        // from an earlier image.
        if (isImage()) {
            bindMessageImage(message, avatar);
            avatar.setVisibility(View.VISIBLE);
            fileName.setVisibility(View.GONE);
            attachmentIcon.setVisibility(View.GONE);
            AppLogger.warn(TAG, message.getId() + " " + message.getStatus());
            // Every status other than 6 or 7 hides the overlay explicitly, which clears a visible
            // overlay left from the previous message bound to this view.
            if (message.getStatus() == 6 || message.getStatus() == 7) {
                loadingView.setVisibility(View.VISIBLE);
            } else {
                loadingView.setVisibility(View.GONE);
            }
        } else {
            avatar.setVisibility(View.GONE);
            attachmentIcon.setVisibility(View.VISIBLE);
            fileName.setVisibility(View.VISIBLE);
            fileName.setText(message.getFileName());
            loadingView.setVisibility(View.GONE);
        }

    }

}
