/*
 * Lists media albums in the image browser. The album list belongs to the activity and is read
 * through openInviteFriend() on every count, item and bind call, so this adapter keeps no copy of
 * its own. Each row shows the album name, a "+N" badge, the item count and a thumbnail of the
 * first item. A tap passes the album to the optional MediaSingleListener.
 */
package com.jalrolix.mocha.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrolix.mocha.activity.ImageBrowserActivity;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.helper.image.ImageDisplayManager;
import com.jalrolix.mocha.helper.image.ImageInfo;
import com.jalrolix.mocha.helper.image.MediaAlbum;
import com.jalrolix.mocha.listener.MediaListeners;
import com.jalrolix.mocha.ui.CustomImageView;

public class ImageDirectoryAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ImageBrowserActivity activity;
    private MediaListeners.MediaSingleListener listener;

    public ImageDirectoryAdapter(ImageBrowserActivity _activity) {
        inflater = (LayoutInflater) _activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        activity = _activity;

    }

    /**
     * Uses a video thumbnail when the item has a non-empty video content URI; otherwise it loads
     * the still image from its path.
     */
    private void bindDirectory(final ImageInfo imageInfo,
                               DirectoryViewHolder dvh) {
        String imagePath = imageInfo.getImagePath();
        // A null or empty URI falls through to the image branch.
        if (imageInfo.getVideoContentUri() != null && !TextUtils.isEmpty(imageInfo.getVideoContentUri())) {
            ImageDisplayManager.getInstance(activity).displayVideoThumb(imageInfo.getVideoContentUri(), dvh.thumbnail);
        } else {
            ImageDisplayManager.getInstance(activity).displayImage(imagePath, dvh.thumbnail);
        }
    }

    /**
     * Casts the activity's entry at this position to MediaAlbum; a bad position or a non-album
     * entry throws.
     */
    public MediaAlbum getDirectory(int position) {
        return (MediaAlbum) activity.openInviteFriend().get(position);
    }

    public void setListener(MediaListeners.MediaSingleListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // The count follows the activity's list at call time, so changes there show after the next
        // notify.
        return activity.openInviteFriend().size();
    }

    @Override
    public Object getItem(int position) {
        return this.getDirectory(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final MediaAlbum album;
        DirectoryViewHolder holder;
        if (convertView == null) {
            // Inflated with no parent, so layout_ attributes on the root of item_directory_viewer
            // are not applied.
            convertView = inflater.inflate(R.layout.item_directory_viewer, null);
            holder = new DirectoryViewHolder();
            holder.thumbnail = (CustomImageView) convertView.findViewById(R.id.img_first_image);
            convertView.setTag(holder);
        } else {
            holder = (DirectoryViewHolder) convertView.getTag();
        }

        // Any exception while binding is printed and dropped, and the row is returned as far as it
        // was bound.
        try {
            album = (MediaAlbum) activity.openInviteFriend().get(position);
            TextView directoryName = (TextView) convertView.findViewById(R.id.directory_name);
            directoryName.setText(album.getName());
            TextView imageSelectedTv = (TextView) convertView.findViewById(R.id.number_image_selected);
            // A positive getPosition() value becomes a badge, e.g. 3 shows "+3". Zero or less
            // hides the badge with INVISIBLE, so it still takes up its space.
            if (album.getPosition() > 0) {
                imageSelectedTv.setText("+" + album.getPosition());
                imageSelectedTv.setVisibility(View.VISIBLE);
            } else {
                imageSelectedTv.setVisibility(View.INVISIBLE);
            }
            TextView numberImageTv = (TextView) convertView.findViewById(R.id.number_image);
            // Appending "" makes the count a String, so setText(int) does not read the count as a
            // resource id.
            numberImageTv.setText(album.getItems().size() + "");

            bindDirectory(album.getFirstItem(), holder);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is optional; with none set, a tap does nothing.
                    if (listener != null) {
                        listener.onAlbumSelected(album);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Only the thumbnail is kept in the holder; the text views are looked up on every bind.
     */
    public class DirectoryViewHolder {
        CustomImageView thumbnail;
    }
}
