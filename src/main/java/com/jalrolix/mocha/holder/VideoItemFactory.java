/*
 * Builds the holder for one video entry in an image/video pager and chooses how playback happens
 * by platform level. On API 14 and later, VideoPlayerHolder plays the file inline in the layout's
 * VideoView. Below that, LegacyVideoHolder hands the file to another app with a view intent. Both
 * constructors inflate their layout into itemView first and then call bind, which finds the shared
 * child views, stores the item and sets the play button, duration and selection state.
 * updateSelection can be called again whenever the item's selected flag changes.
 */
package com.jalrolix.mocha.holder;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.helper.TimeHelper;
import com.jalrolix.mocha.helper.image.ImageInfo;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.ui.VideoView;

import java.io.File;

public class VideoItemFactory {
    private static final String TAG = VideoItemFactory.class.getSimpleName();

    /**
     * Chooses by Build.VERSION.SDK_INT: level 14 or higher gets the inline player, and lower
     * levels get the intent-based holder.
     */
    public static BaseVideoHolder create(Context ctx, LayoutInflater inflater, ViewGroup parent, ImageInfo
            item) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return new VideoPlayerHolder(ctx, inflater, parent, item);
        } else {
            return new LegacyVideoHolder(ctx, inflater, parent, item);
        }
    }

    /**
     * The fields are public and filled by bind. A subclass must set itemView before bind runs,
     * because every lookup goes through it.
     */
    public static abstract class BaseVideoHolder {
        public View itemView;
        public ImageInfo item;
        public ImageView sendButton;
        public View videoView;
        public ImageView contentImage;
        public Context context;
        public TextView durationView;
        public View playButton;
        public View maskLayout;

        public abstract void play(MediaPlayer.OnCompletionListener listener);

        public abstract void pause();

        /**
         * inflater and parent are not read here. An item with details shows the play button and
         * its duration from getDurationInSecond, and one without details hides both.
         * updateSelection runs last, so a selected item ends with its play button hidden even when
         * it has details.
         */
        public void bind(Context ctx, LayoutInflater inflater, ViewGroup parent, ImageInfo item) {
            context = ctx;
            contentImage = (ImageView) itemView.findViewById(R.id.image_video_content);
            playButton = itemView.findViewById(R.id.play_video_button);
            sendButton = (ImageView) itemView.findViewById(R.id.send_button);
            durationView = (TextView) itemView.findViewById(R.id.video_duration);
            maskLayout = itemView.findViewById(R.id.mask_layout);
            this.item = item;

            if (item.hasDetails()) {
                playButton.setVisibility(View.VISIBLE);
                durationView.setVisibility(View.VISIBLE);
                durationView.setText(TimeHelper.formatDuration(item.getDurationInSecond()));
            } else {
                durationView.setVisibility(View.GONE);
                playButton.setVisibility(View.GONE);
            }
            updateSelection();
        }

        /**
         * Selected: the send button and mask are shown and the play button is hidden. Not
         * selected: the send button and mask are hidden, and the play button is shown only when
         * the item has details. A selected item with details therefore gets its play button back
         * only when it is deselected.
         */
        public void updateSelection() {
            AppLogger.info(TAG, "onItemSelectedChanged");
            if (!item.isSelected()) {
                sendButton.setVisibility(View.GONE);
                maskLayout.setVisibility(View.GONE);
                if (item.hasDetails()) {
                    playButton.setVisibility(View.VISIBLE);
                }
            } else {
                sendButton.setVisibility(View.VISIBLE);
                maskLayout.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.GONE);
            }
        }
    }

    public static class LegacyVideoHolder extends BaseVideoHolder {

        public LegacyVideoHolder(Context ctx, LayoutInflater inflater, ViewGroup parent, ImageInfo item) {
            // Inflates the layout for older platforms. bind must follow the inflation, since it
            // reads child views from itemView.
            itemView = inflater.inflate(R.layout.image_video_pager_lower_14_item, parent, false);
            bind(ctx, inflater, parent, item);
        }

        @Override
        public void play(MediaPlayer.OnCompletionListener listener) {
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            Uri uri = Uri.fromFile(new File(item.getImagePath()));
            intent.setDataAndType(uri, "video/*");
            context.startActivity(intent);
        }

        /**
         * Playback runs in another app, so this holder has nothing to pause.
         */
        @Override
        public void pause() {
            // Do nothing.
        }
    }

    @TargetApi(14)
    public static class VideoPlayerHolder extends BaseVideoHolder {

        public VideoPlayerHolder(Context ctx, LayoutInflater inflater, ViewGroup parent, ImageInfo item) {
            itemView = inflater.inflate(R.layout.image_video_pager_item, parent, false);
            bind(ctx, inflater, parent, item);
            // bind does not read videoView, so it can be looked up after bind. play and pause both
            // cast it to VideoView.
            videoView = itemView.findViewById(R.id.video_view);
        }

        @Override
        public void pause() {
            VideoView view = (VideoView) videoView;
            view.pause();
        }

        /**
         * Swaps the still image for the video view and hides the play button. It then sets the
         * path, focus and completion listener before start, so the callback is in place for the
         * whole playback.
         */
        @Override
        public void play(MediaPlayer.OnCompletionListener listener) {
            videoView.setVisibility(View.VISIBLE);
            contentImage.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
            ((VideoView) videoView).setVideoPath(item.getImagePath());
            videoView.requestFocus();
            ((VideoView) videoView).setOnCompletionListener(listener);
            ((VideoView) videoView).start();
        }
    }
}
