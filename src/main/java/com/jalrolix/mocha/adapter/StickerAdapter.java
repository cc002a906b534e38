/*
 * Fills the sticker grid in one of two modes. The three-argument constructor and setStickers
 * supply StickerItem entries whose images are loaded by collection and sticker id. The
 * two-argument constructor and setStickerItems supply items loaded as media items instead. getView
 * uses the first list when it is set and the second one otherwise. Each setter resets the
 * inherited count to its list's size, so the grid's row count follows whichever list was set last.
 */
package com.jalrolix.mocha.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.StickerItem;
import com.jalrolix.mocha.helper.image.ImageDisplayManager;
import com.jalrolix.mocha.log.AppLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Sticker grid on top of EmoticonAdapter. It uses the superclass's inflateItem, imageView,
 * itemLayout and count.
 * The image and click views used in getView are the ones set up by
 * inflateItem from the superclass, so inflateItem has to run first on every call.
 */
public class StickerAdapter extends EmoticonAdapter {
    private static final String TAG2 = "ae";
    private ArrayList<StickerItem> stickers;
    private static final String TAG = "t";
    private List<StickerItem> items;

    /**
     * Passing a null list throws here, because its size is read at once.
     */
    public StickerAdapter(Context context, EmoticonListener listener, ArrayList<StickerItem> stickers) {
        this.context = context;
        this.listener = listener;
        this.stickers = stickers;
        setCount(this.stickers.size());
        AppLogger.info(TAG2, "setListStickerItem " + count);
    }

    /**
     * Replaces the list and resyncs count. No data-change notification is sent from here.
     */
    public void setStickers(ArrayList<StickerItem> stickers) {
        this.stickers = stickers;
        setCount(this.stickers.size());
        AppLogger.info(TAG2, "setListStickerItem " + count);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null list means the adapter was built with the two-argument constructor, so rows come
        // from the list given to setStickerItems.
        if (stickers == null) {
            return getItemView(position, convertView, parent);
        }
        View view = inflateItem(position, convertView, parent);
        final StickerItem sticker = stickers.get(position);
        // Height and width both use the same dimension, so each cell is square.
        imageView.getLayoutParams().height = context.getResources().getDimensionPixelSize(R.dimen.sticker_grid_height);
        imageView.getLayoutParams().width = context.getResources().getDimensionPixelSize(R.dimen.sticker_grid_height);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.margin_more_content_5);
        imageView.setPadding(padding, padding, padding, padding);
        ImageDisplayManager.getInstance(context).displayStickerImage(imageView, sticker.getCollectionId(), sticker.getStickerId());
        // A new listener is attached on every bind and captures the sticker for this position, so
        // tapping a recycled cell previews the sticker it currently shows.
        itemLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onEmoticonPreview(sticker);
            }
        });
        return view;
    }

    /**
     * This constructor leaves the sticker list null, which sends every getView call to
     * getItemView. setStickerItems has to be called before the grid asks for rows.
     */
    public StickerAdapter(Context context, EmoticonListener emoticonListener) {
        super();
        this.context = context;
        this.listener = emoticonListener;
    }

    /**
     * Passing a null list throws here, because its size is read at once.
     */
    public void setStickerItems(List<StickerItem> items) {
        this.items = items;
        setCount(this.items.size());
        AppLogger.info(TAG, "setListStickerItem " + this.count);
    }

    /** getView for the list given through setStickerItems. */
    private View getItemView(int position, View convertView, ViewGroup parent) {
        convertView = inflateItem(position, convertView, parent);
        imageView.getLayoutParams().height = context.getResources().getDimensionPixelSize(R.dimen.sticker_grid_height);
        imageView.getLayoutParams().width = context.getResources().getDimensionPixelSize(R.dimen.sticker_grid_height);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.margin_more_content_5);
        imageView.setPadding(padding, padding, padding, padding);
        final StickerItem item = items.get(position);
        ImageDisplayManager.getInstance(context)
                .displayMediaItemImage(imageView, item);
        itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onEmoticonPreview(item);
            }
        });
        return convertView;
    }
}
