/*
 * Shows an outgoing sticker. bind parses the sticker id and category from the message and looks
 * the sticker up through the data manager. It then shows either a network image, a static image
 * or, for a downloaded gif sticker that has not been played yet, a short gif run scheduled by
 * loadSticker. The message field is shared with that delayed callback, which compares it with the
 * message captured when the run was scheduled. If the holder has been rebound to another message
 * in the meantime, the callback does nothing.
 */
package com.jalrolix.mocha.message.holder;

import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.StickerCollection;
import com.jalrolix.mocha.database.model.StickerItem;
import com.jalrolix.mocha.helper.image.ImageDisplayManager;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.StickerManager;

import java.io.IOException;

/**
 * Sticker send
 */
public class StickerSendHolder extends BaseMessageHolder {
    private static final String TAG = "z";
    private ImageView imageView;
    private ChatMessage message;
    /**
     * -1 means that no sticker id was parsed, and bind then takes the plain static-display branch.
     */
    private int stickerId = -1;
    private int stickerCategory = 0;
    private StickerManager stickerManager;
    private pl.droidsonroids.gif.GifDrawable gifDrawable;
    private ApplicationController controller;

    public StickerSendHolder(ApplicationController application) {
        setContext(application);
        controller = application;
    }

    /**
     * Shows the static sticker at once, and after 600 ms swaps in an animated GifDrawable read
     * from the sticker's local image path.
     */
    private void loadSticker(final StickerItem sticker) {
        ImageDisplayManager.getInstance(context).displayStickerImage(imageView, stickerId, stickerCategory);
        // Without a local gif path only the static image is shown.
        if (TextUtils.isEmpty(sticker.getImagePath()))
            return;
        final ChatMessage msg = message;
        // A Handler built with no arguments uses the looper of the calling thread, so the delayed
        // run happens on the thread that called bind.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // The holder was rebound to a different message during the delay, so its view
                    // no longer belongs to this sticker.
                    if (message != msg)
                        return;
                    AppLogger.info(TAG, "Play gif");
                    gifDrawable = new pl.droidsonroids.gif.GifDrawableBuilder().from(sticker.getImagePath()).build();
                    imageView.setImageDrawable(gifDrawable);
                    gifDrawable.setLoopCount(4);
                    // after the third loop stop the gif and show the static sticker again
                    gifDrawable.addAnimationListener(new pl.droidsonroids.gif.AnimationListener() {
                        @Override
                        public void onAnimationCompleted(int loopNumber) {
                            // The message is marked as played on each completed loop, so a later
                            // bind of the same message takes the static branch through
                            // isPlayedGif().
                            msg.setPlayedGif(true);
                            // Only a holder still showing this message swaps back to the static
                            // image. Otherwise the view now shows another message.
                            if (loopNumber >= 3 && message == msg) {
                                if (gifDrawable != null)
                                    gifDrawable.stop();
                                ImageDisplayManager.getInstance(context).displayStickerImage(imageView, stickerId, stickerCategory);
                            }
                        }
                    });
                } catch (IOException e) {
                    // If the gif file can't be read, the static image shown before the delay
                    // stays.
                    e.printStackTrace();
                }
            }
        }, 600);
    }

    @Override
    public void createView(ViewGroup parent, View view, int position, LayoutInflater layoutInflater) {
        View convertView = layoutInflater.inflate(R.layout.holder_voice_sticker_send, parent, false);
        findViews(convertView);
        imageView = (ImageView) convertView.findViewById(R.id.message_detail_file_item_content);
        convertView.setTag(this);
        setView(convertView);
    }

    @Override
    public void bind(Object item) {
        message = (ChatMessage) item;
        bind2(item);

        try {
            // The file name field holds the sticker id as decimal text, for example "12" gives id
            // 12, and the extra id holds the category. If parsing throws, both fields keep the
            // values they held before this call.
            stickerId = Integer.valueOf(message.getFileName());
            stickerCategory = (int) message.getExtraId();
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
        if (stickerId == -1) {
            ImageDisplayManager.getInstance(context).displayStickerImage(imageView, stickerId, stickerCategory);
        } else {
            stickerManager = controller.getDataManager();
            // The sticker is searched by id and category, but the collection is searched by the
            // sticker id alone, cast to long.
            StickerItem sticker = stickerManager.findStickerInCollection(stickerId, stickerCategory);
            StickerCollection collection = stickerManager.findCollection((long) stickerId);
            // Branches in order: an unknown sticker loads from the network; a missing or
            // undownloaded collection, a non-gif type or an already played gif shows the static
            // image; anything else animates.
            if (sticker == null) {
                ImageDisplayManager.getInstance(context).displayStickerOnNetwork(imageView, stickerId, stickerCategory);
            } else if (collection == null || !collection.isDownloaded() || TextUtils.isEmpty(sticker.getType())
                    || !sticker.getType().equals("gif")
                    || message.isPlayedGif()) {
                ImageDisplayManager.getInstance(context).displayStickerImage(imageView, stickerId, stickerCategory);
            } else {
                loadSticker(sticker);
            }
        }
    }
}
