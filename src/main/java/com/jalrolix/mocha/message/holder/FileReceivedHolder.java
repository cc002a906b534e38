/*
 * Binds a received file message in one of three ways. An image message shows its picture, or a
 * generic image label with an icon when avatars are hidden. Any other file shows its content as a
 * name beside an attachment icon. Each branch of bind sets the visibility of all four content
 * views, so nothing shown by an earlier bind of the same view carries over.
 */
package com.jalrolix.mocha.message.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.enums.MessageQueries;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.ui.RoundedImageView;

public class FileReceivedHolder extends BaseMessageHolder {
	private static final String TAG = "f";

	private RoundedImageView contentImage;
	private ImageView attachmentImage;
	private TextView fileNameText;
	private ChatMessage message;
	private boolean isImage;
	private View loadingView;

	public FileReceivedHolder(Context context) {
		setContext(context);
	}

	public FileReceivedHolder(Context context, boolean isAvatarHidden) {
		avatarHidden = isAvatarHidden;
		setContext(context);
	}

	@Override
	public void createView(ViewGroup parent, View convertView, int viewType,
			LayoutInflater mInflater) {

		View v = mInflater.inflate(R.layout.holder_file_received, parent, false);
		findViews(v);
		contentImage = (RoundedImageView) v.findViewById(R.id.message_detail_file_item_content);
		loadingView = v.findViewById(R.id.message_detail_file_loading);
		fileNameText = (TextView) v.findViewById(R.id.message_detail_file_item_file_name);
		attachmentImage = (ImageView) v.findViewById(R.id.message_detail_file_item_attachment);

		v.setTag(this);
		setView(v);

	}

	@Override
	public void bind(Object item) {
		message = (ChatMessage) item;
		// Logs the whole message at warning level on every bind.
		AppLogger.warn(TAG, "" + message.toString());
		bind2(item);
		// Cached from the message type; both image branches below depend on it.
		isImage = message.getMessageType() == MessageQueries.MessageType.image;
		// Picture case: the image is loaded into the rounded view. The loading indicator shows
		// only while the message status is 5 or 6.
		if (isImage() && !avatarHidden) {   // message image show uri
			bindMessageImage(message, contentImage);
			contentImage.setVisibility(View.VISIBLE);
			fileNameText.setVisibility(View.GONE);
			attachmentImage.setVisibility(View.GONE);
			if (message.getStatus() == 6 ||
					message.getStatus() == 5) {
				loadingView.setVisibility(View.VISIBLE);
			} else {
				loadingView.setVisibility(View.GONE);
			}
		} else if (isImage && avatarHidden) {   // message image hide uri
			contentImage.setVisibility(View.GONE);
			loadingView.setVisibility(View.GONE);
			attachmentImage.setVisibility(View.VISIBLE);
			fileNameText.setVisibility(View.VISIBLE);
			fileNameText.setText(context.getString(R.string.image_message));
			attachmentImage.setImageResource(R.drawable.ic_sendimage);
		} else {    // another type file
			contentImage.setVisibility(View.GONE);
			loadingView.setVisibility(View.GONE);
			attachmentImage.setVisibility(View.VISIBLE);
			fileNameText.setVisibility(View.VISIBLE);
			fileNameText.setText(message.getContent());
		}
	}
}
