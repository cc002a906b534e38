/*
 * Shows a received sticker message. Gift messages show a local file and ask the sticker manager to
 * download the media. Other messages get a collection id from the file name and an item id from
 * the message. Then the sticker manager's lookups choose between a network image, a local image, a
 * GIF animation, and a download or update note. A GIF plays after a 600 ms delay for four loops
 * and then falls back to the static image. Guards make sure a row reused for another message is
 * left alone.
 */
package com.jalrolix.mocha.message.holder;

import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.enums.MessageQueries.MessageType;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.StickerCollection;
import com.jalrolix.mocha.database.model.StickerItem;
import com.jalrolix.mocha.helper.image.ImageDisplayManager;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.StickerManager;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifDrawableBuilder;

/**
 * Holder cho voice sticker nhận được
 */
public class VoiceStickerReceivedHolder extends BaseMessageHolder {
    private static final String TAG = "p";

    private ImageView stickerImage;
    private ChatMessage message;
    private StickerManager stickerManager;
    /**
     * The sticker ids are kept in fields so that playGifSticker and its delayed callbacks can use
     * them. collectionId stays -1 until a file name parses.
     */
    private int collectionId = -1;
    private int itemId = 0;
    private TextView downloadNote;
    private GifDrawable gifDrawable;

    public VoiceStickerReceivedHolder(ApplicationController application) {
        setContext(application);
        // The application's data manager serves as the sticker manager for all lookups and
        // downloads.
        stickerManager = application.getDataManager();
    }

    public VoiceStickerReceivedHolder(ApplicationController application, boolean avatarHidden) {
        this.avatarHidden = avatarHidden;
        setContext(application);
        stickerManager = application.getDataManager();
    }

    @Override
    public void createView(ViewGroup parent, View view, int position, LayoutInflater inflater) {
        view = inflater.inflate(R.layout.holder_voice_sticker_received, parent, false);
        findViews(view);

        stickerImage = (ImageView) view.findViewById(R.id.message_detail_file_item_content);
        downloadNote = (TextView) view.findViewById(R.id.note_download);
        view.setTag(this);

        setView(view);
    }

    @Override
    public void bind(Object object) {
        message = (ChatMessage) object;
        bind2(object);
        // Gift messages take a separate path that does not use the collection ids at all.
        if (message.getMessageType() == MessageType.gift) {
            bindGiftSticker(message);
        } else {
            bindStickerState(message);
        }
    }

    /**
     * hiển thị sticker
     */
    private void bindGiftSticker(ChatMessage message) {

        downloadNote.setVisibility(View.GONE);
        // The image is shown from the message's file path before the download request is made for
        // the same message.
        ImageDisplayManager.getInstance(context).displayImageFile(stickerImage, message.getFilePath());
        stickerManager.downloadMedia(message);
    }

    /**
     * hiển thị sticker theo trạng thái bộ sưu tập
     */
    private void bindStickerState(ChatMessage message) {
        /*
         * Neu sticker chua tai ve, tai ve va hien thi
         *
         * Neu sticker da co roi, hien thi luon
         */
        try {
            // Integer.valueOf throws NumberFormatException for a null or non-numeric file name.
            // The catch lets bind continue with the collection id it already had.
            collectionId = Integer.valueOf(message.getFileName());
            itemId = (int) message.getItemId();
            AppLogger.info(TAG, "collectionid: " + collectionId + " itemid: " + itemId);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        if (collectionId != -1) {
            StickerItem sticker = stickerManager.findStickerInCollection(collectionId, itemId);
            StickerCollection collection = stickerManager.findCollection(collectionId);
            // A missing collection, or one whose state is not 0, never shows the note. The sticker
            // is loaded from the network when it is not in the collection, and shown as a local
            // image otherwise.
            if (collection == null || collection.getCollectionState() != 0) {
                downloadNote.setVisibility(View.GONE);
                if (sticker == null) {
                    ImageDisplayManager.getInstance(context).displayStickerOnNetwork(stickerImage, collectionId, itemId);
                    return;
                }
                ImageDisplayManager.getInstance(context).displayStickerImage(stickerImage, collectionId, itemId);
                return;
            }
            if (sticker != null) {
                // A default or downloaded collection shows the sticker without a note. It is
                // animated only when its type is "gif" and the message has not played it yet.
                // Otherwise the static image is shown.
                if (collection.isDefault() == 1 || collection.isDownloaded()) {
                    downloadNote.setVisibility(View.GONE);
                    if (!TextUtils.isEmpty(sticker.getType()) && (sticker.getType().equals("gif")) && !message.isGifPlayed()) {
                        playGifSticker(sticker);
                    } else {
                        ImageDisplayManager.getInstance(context).displayStickerImage(stickerImage, collectionId, itemId);
                    }
                    return;
                } else {
                    // The sticker is known, but its collection is neither default nor downloaded,
                    // so the image is shown with a download prompt.
                    ImageDisplayManager.getInstance(context).displayStickerImage(stickerImage, collectionId, itemId);
                    downloadNote.setVisibility(View.VISIBLE);
                    downloadNote.setText(context.getResources().getString(R.string.download_sticker));
                    return;
                }
            } else {
                // The sticker is not in the collection, so it is loaded from the network. A
                // non-default collection prompts a download if not downloaded, or a tap to update
                // if it has an update. All other cases fall through and hide the note.
                ImageDisplayManager.getInstance(context).displayStickerOnNetwork(stickerImage, collectionId, itemId);
                if (collection.isDefault() != 1) {
                    if (!collection.isDownloaded()) {
                        downloadNote.setVisibility(View.VISIBLE);
                        downloadNote.setText(context.getResources().getString(R.string.download_sticker));
                        return;
                    } else if (collection.isUpdateCollection()) {
                        downloadNote.setVisibility(View.VISIBLE);
                        downloadNote.setText(context.getResources().getString(R.string.touch_to_update));
                        return;
                    }
                }
            }
        } else {
            // Reached only while collectionId is still -1.
            ImageDisplayManager.getInstance(context).displayStickerImage(stickerImage, collectionId, itemId);
        }
        downloadNote.setVisibility(View.GONE);
    }

    /**
     * hien thi sticker dang gif
     */
    private void playGifSticker(final StickerItem sticker) {
        // The static image is shown first, so it stays if there is no GIF path or decoding fails.
        ImageDisplayManager.getInstance(context).displayStickerImage(stickerImage, collectionId, itemId);
        if (TextUtils.isEmpty(sticker.getGifPath())) {
            return;
        }
        // The bound message is captured so the delayed task and the loop callback can check that
        // this row still shows the same message before touching the view.
        final ChatMessage msg = message;
        // new Handler() uses the calling thread's looper, so bind must run on a thread with a
        // looper for the task to run 600 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (message != msg)
                        return;
                    gifDrawable = new GifDrawableBuilder()
                            .from(sticker.getGifPath())
                            .build();

                    stickerImage.setImageDrawable(gifDrawable);
                    // With four loops, the library numbers completed loops from 0, so completion 3
                    // is the last one.
                    gifDrawable.setLoopCount(4);
                    gifDrawable.addAnimationListener(new AnimationListener() {
                        @Override
                        public void onAnimationCompleted(int index) {
                            // The message is marked played after the first loop, so a later bind
                            // shows the static image instead of replaying.
                            msg.setGifPlayed(true);
                            if (index >= 3 && message == msg) {
                                if (gifDrawable != null) {
                                    gifDrawable.stop();
                                }
                                ImageDisplayManager.getInstance(context).displayStickerImage(stickerImage, collectionId, itemId);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Any failure while building or attaching the GIF, such as an unreadable file,
                    // is printed and the static image stays.
                    e.printStackTrace();
                }
            }
        }, 600);
    }
}
