/*
 * Renders a received greeting message that carries two stickers next to its text. bind casts the
 * item to a ChatMessage and lets the base bind2 fill the common views. It then takes the sticker
 * list from the message's cache, or parses it from the message data as JSON. For each of the two
 * stickers it looks up a stored copy in the sticker manager by collection and item id, and adds
 * the parsed sticker when none exists. The click listeners are set again on every bind and read
 * the sticker fields at tap time, so they act on whatever the last bind left there.
 */
package com.jalrolix.mocha.message.holder;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.StickerItem;
import com.jalrolix.mocha.helper.image.ImageDisplayManager;
import com.jalrolix.mocha.listener.FeedActionListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.StickerManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class GreetingStickerHolder extends BaseMessageHolder {
    private static final String TAG = "h";
    /**
     * Stickers as parsed from the message data. They supply the GIF URL that is shown when no
     * downloaded stored copy exists.
     */
    private StickerItem stickerItem1, stickerItem2;
    /**
     * Stored copies found in the sticker manager for the same collection and item ids. They are
     * null when the manager has none, including on the bind that first adds the sticker.
     */
    private StickerItem savedStickerItem1, savedStickerItem2;
    private int collectionId1 = -1;
    private int itemId1 = 0;
    private int collectionId2 = -1;
    private int itemId2 = 0;
    private ImageView stickerView1, stickerView2;
    private TextView previewText1, previewText2;
    private TextView messageText;
    private LinearLayout stickerLayout;
    private ChatMessage message;
    private StickerManager stickerManager;
    private List<StickerItem> stickers;
    private ApplicationController application2;

    public GreetingStickerHolder(ApplicationController application, FeedActionListener listener) {
        super();
        setContext(application);
        this.application2 = application;
        setActionListener(listener);
        stickerManager = application.getDataManager();
        stickers = new ArrayList<>();
    }

    public GreetingStickerHolder(ApplicationController application, FeedActionListener listener, boolean avatarHidden) {
        super();
        this.avatarHidden = avatarHidden;
        setContext(application);
        this.application2 = application;
        setActionListener(listener);
        stickerManager = application.getDataManager();
        stickers = new ArrayList<>();
    }

    /**
     * Fills stickers from the message. The first bind parses getData() and stores the list on the
     * message with setCachedStickers, so later binds of the same message reuse it without parsing.
     * If parsing throws, the trace is printed and stickers keeps the list it held before, and the
     * size check in bind then decides what is shown.
     */
    private void showNewMessageLabel() {
        if (message.getCachedStickers() == null) {
            AppLogger.info(TAG, "parce list");
            try {
                stickers = stickerManager.parseStickersJson(message.getData());
                message.setCachedStickers(stickers);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            AppLogger.info(TAG, "da co trong memory");
            stickers = message.getCachedStickers();
        }
    }

    /**
     * Tapping a preview label opens the stored sticker when it is downloaded, otherwise the parsed
     * one. When both are null, as after a bind that did not find exactly two stickers, the tap
     * does nothing.
     */
    private void setPreviewClickListeners() {
        previewText1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (savedStickerItem1 != null && savedStickerItem1.isDownloaded())
                    getActionListener().onStickerClick(savedStickerItem1);
                else if (stickerItem1 != null) getActionListener().onStickerClick(stickerItem1);
            }
        });
        previewText2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (savedStickerItem2 != null && savedStickerItem2.isDownloaded())
                    getActionListener().onStickerClick(savedStickerItem2);
                else if (stickerItem2 != null) getActionListener().onStickerClick(stickerItem2);
            }
        });
    }

    /**
     * Tapping a sticker image does something only when both the stored and the parsed copy exist.
     * A sticker that was just added to the manager on this bind therefore does nothing until a
     * later bind finds its stored copy.
     */
    private void setSendClickListeners() {
        stickerView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (savedStickerItem1 != null && stickerItem1 != null) {
                    // A missing GIF URL or path on the stored copy is filled in from the parsed
                    // copy before the stored one is passed to the listener.
                    if (TextUtils.isEmpty(savedStickerItem1.getGifUrl())) {
                        savedStickerItem1.setGifUrl(stickerItem1.getGifUrl());
                    }
                    if (TextUtils.isEmpty(savedStickerItem1.getGifPath())) {
                        savedStickerItem1.setGifPath(stickerItem1.getGifPath());
                    }
                    getActionListener().onStickerClick(savedStickerItem1);
                }
            }
        });
        stickerView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (savedStickerItem2 != null && stickerItem2 != null) {
                    if (TextUtils.isEmpty(savedStickerItem2.getGifUrl())) {
                        savedStickerItem2.setGifUrl(stickerItem2.getGifUrl());
                    }
                    if (TextUtils.isEmpty(savedStickerItem2.getGifPath())) {
                        savedStickerItem2.setGifPath(stickerItem2.getGifPath());
                    }
                    getActionListener().onStickerClick(savedStickerItem2);
                }
            }
        });
    }

    @Override
    public void createView(final ViewGroup parent, View convertView, final int position, LayoutInflater inflater) {
        View convertView2 = inflater.inflate(R.layout.holder_greeting_sticker_received, parent, false);
        findViews(convertView2);
        messageText = convertView2.findViewById(R.id.message_text_content);
        stickerView1 = convertView2.findViewById(R.id.img_sticker_item_1);
        stickerView2 = convertView2.findViewById(R.id.img_sticker_item_2);
        previewText1 = convertView2.findViewById(R.id.txt_touch_to_preview_1);
        previewText2 = convertView2.findViewById(R.id.txt_touch_to_preview_2);
        stickerLayout = convertView2.findViewById(R.id.layout_send_sticker);
        convertView2.setTag(this);
        setView(convertView2);
    }

    @Override
    public void bind(Object item) {
        message = (ChatMessage) item;
        bind2(item);
        showNewMessageLabel();
        // The stickers only render when there are exactly two. For any other count, the sticker
        // layout is hidden and the sticker fields are cleared.
        if (stickers != null && stickers.size() == 2) {
            stickerItem1 = stickers.get(0);
            collectionId1 = stickerItem1.getCollectionId();
            itemId1 = stickerItem1.getItemId();
            AppLogger.info(TAG, "collectionId1: " + collectionId1 + " itemId1: " + itemId1);
            // A null result means the manager does not yet hold this sticker, so the parsed item
            // is added. savedStickerItem1 stays null for the rest of this bind.
            savedStickerItem1 = stickerManager.findStickerInCollection(collectionId1, itemId1);
            if (savedStickerItem1 == null) {
                stickerManager.addSticker(stickerItem1);
            }
            stickerItem2 = stickers.get(1);
            collectionId2 = stickerItem2.getCollectionId();
            itemId2 = stickerItem2.getItemId();
            AppLogger.info(TAG, "collectionId2: " + collectionId2 + " itemId2: " + itemId2);
            savedStickerItem2 = stickerManager.findStickerInCollection(collectionId2, itemId2);
            if (savedStickerItem2 == null) {
                stickerManager.addSticker(stickerItem2);
            }
            stickerLayout.setVisibility(View.VISIBLE);
            // A downloaded stored copy is drawn as a media item. Otherwise the parsed item's GIF
            // URL is loaded.
            if (savedStickerItem1 != null && savedStickerItem1.isDownloaded()) {
                ImageDisplayManager.getInstance(context).displayMediaItemImage(stickerView1, savedStickerItem1);
            } else if (stickerItem1 != null) {
                ImageDisplayManager.getInstance(context).displayGifSticker(stickerView1, stickerItem1.getGifUrl());
            }
            if (savedStickerItem2 != null && savedStickerItem2.isDownloaded()) {
                ImageDisplayManager.getInstance(context).displayMediaItemImage(stickerView2, savedStickerItem2);
            } else if (stickerItem2 != null) {
                ImageDisplayManager.getInstance(context).displayGifSticker(stickerView2, stickerItem2.getGifUrl());
            }
        } else {
            stickerLayout.setVisibility(View.GONE);
            stickerItem1 = stickerItem2 = savedStickerItem1 = savedStickerItem2 = null;
        }
        messageText.setText(message.getContent());
        setSendClickListeners();
        setPreviewClickListeners();
    }
}
