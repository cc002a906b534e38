/*
 * Lists sticker collections in the sticker store. Each row shows the collection's name, its
 * sticker count, its icon and an optional "new" badge, plus one button. Rows reuse a ViewHolder
 * kept in the view's tag. bindButton picks the button's text and colours from two flags, and the
 * click handler follows the same three states. A downloaded collection that is not an update
 * offers delete through the fragment's confirmDelete. A downloaded collection that needs an update
 * calls downloadSticker(collection, true). A collection that is not downloaded calls
 * downloadSticker(collection, false). The serverIds list decides which rows get the badge.
 */
package com.jalrolix.mocha.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrolix.mocha.activity.StickerActivity;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.StickerCollection;
import com.jalrolix.mocha.sticker.StickerStoreFragment;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.helper.image.ImageDisplayManager;

import java.util.ArrayList;
import java.util.List;

public class StickerCollectionAdapter extends BaseAdapter {
    private StickerActivity activity;
    private List<StickerCollection> collections;
    private LayoutInflater inflater;
    private Resources resources;
    private StickerStoreFragment listener;
    /**
     * Server ids treated as new; a collection listed here gets the badge unless it is already
     * downloaded.
     */
    private ArrayList<Integer> serverIds;

    public StickerCollectionAdapter(StickerActivity activity, List<StickerCollection> collections, StickerStoreFragment listener, ArrayList<Integer> serverIds) {
        this.activity = activity;
        this.collections = collections;
        this.listener = listener;
        this.serverIds = serverIds;
        this.resources = this.activity.getResources();
        this.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Covers three states: downloaded and not an update shows a red Delete; downloaded and flagged
     * as an update shows a purple Update; not downloaded shows a purple Free download. The click
     * handler in getView must keep the same branching.
     */
    private void bindButton(StickerCollection collection, ViewHolder viewHolder) {
        if (collection.isDownloaded()) {
            if (!collection.isUpdateCollection()) {
                viewHolder.downloadButton.setText(this.resources.getString(R.string.delete));
                viewHolder.downloadButton.setBackgroundResource(R.drawable.selector_rec_w_border_red);
                viewHolder.downloadButton.setTextColor(ContextCompat.getColor(this.activity, R.color.bg_button_red));
                return;
            }
            viewHolder.downloadButton.setText(this.resources.getString(R.string.update));
            viewHolder.downloadButton.setBackgroundResource(R.drawable.selector_rec_w_border_purple);
            viewHolder.downloadButton.setTextColor(ContextCompat.getColor(this.activity, R.color.bg_mocha));
        } else {
            viewHolder.downloadButton.setBackgroundResource(R.drawable.selector_rec_w_border_purple);
            viewHolder.downloadButton.setText(this.resources.getString(R.string.free_download));
            viewHolder.downloadButton.setTextColor(ContextCompat.getColor(this.activity, R.color.bg_mocha));
        }
    }

    public StickerCollection getCollection(int position) {
        return this.collections.get(position);
    }

    /**
     * A null argument becomes an empty list, so the contains check in getView cannot fail on null.
     * The constructor does not apply this guard.
     */
    public void setServerIds(ArrayList<Integer> serverIds) {
        if (serverIds == null) {
            serverIds = new ArrayList<>();
        }
        this.serverIds = serverIds;
    }

    /**
     * A null argument becomes an empty list, so getCount returns 0 instead of failing. The caller
     * still has to notify the adapter.
     */
    public void setCollections(List<StickerCollection> collections) {
        if (collections == null) {
            collections = new ArrayList<>();
        }
        this.collections = collections;
    }

    @Override
    public int getCount() {
        return this.collections.size();
    }

    @Override
    public Object getItem(int position) {
        return getCollection(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View view;
        // The ViewHolder is created only when a row is first inflated; later calls fetch it from
        // the tag to avoid repeated findViewById lookups.
        if (convertView == null) {
            view = this.inflater.inflate(R.layout.holder_preview_sticker, null);
            viewHolder = new ViewHolder();
            viewHolder.name = (TextView) view.findViewById(R.id.more_sticker_name);
            viewHolder.amount = (TextView) view.findViewById(R.id.more_sticker_amount);
            viewHolder.avatar = (ImageView) view.findViewById(R.id.more_sticker_avatar);
            viewHolder.downloadButton = (Button) view.findViewById(R.id.more_sticker_download_button);
            viewHolder.newBadge = (TextView) view.findViewById(R.id.tvNew);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }
        final StickerCollection collection = getCollection(position);
        viewHolder.name.setText(collection.getCollectionName());
        StringBuilder builder;
        Resources resources;
        int stringRes;
        // Both branches build the same number prefix and differ only in the string resource. For
        // example, 12 gives "12 " followed by stickers_text, while 1 or 0 uses
        // stickers_text_single.
        if (collection.getNumberSticker() > 1) {
            builder = new StringBuilder().append(collection.getNumberSticker()).append(" ");
            resources = this.resources;
            stringRes = R.string.stickers_text;
        } else {
            builder = new StringBuilder().append(collection.getNumberSticker()).append(" ");
            resources = this.resources;
            stringRes = R.string.stickers_text_single;
        }
        viewHolder.amount.setText(builder.append(resources.getString(stringRes)).toString());
        // Example: if serverIds holds 7, then a collection with server id 7 that is not downloaded
        // shows the badge, and once it is downloaded the badge is hidden.
        if (this.serverIds.contains(collection.getServerId()) && !collection.isDownloaded()) {
            viewHolder.newBadge.setVisibility(View.VISIBLE);
        } else {
            viewHolder.newBadge.setVisibility(View.GONE);
        }
        bindButton(collection, viewHolder);
        // The icon URL is the file domain concatenated directly with the collection's icon path.
        ImageDisplayManager.getInstance(this.activity).displayStickerUrl(viewHolder.avatar, new StringBuilder().append(DomainManager.getInstance(this.activity).getFileDomain()).append(collection.getCollectionIconPath()).toString());
        // The listener is set again on every bind. A recycled row would otherwise keep a handler
        // holding the previous row's collection.
        viewHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StickerStoreFragment target;
                StickerCollection stickerCollection;
                boolean isUpdate;
                if (collection.isDownloaded()) {
                    if (collection.isUpdateCollection()) {
                        target = StickerCollectionAdapter.this.listener;
                        stickerCollection = collection;
                        isUpdate = true;
                    } else {
                        StickerCollectionAdapter.this.listener.confirmDelete(collection);
                        return;
                    }
                } else {
                    target = StickerCollectionAdapter.this.listener;
                    stickerCollection = collection;
                    isUpdate = false;
                }
                target.downloadSticker(stickerCollection, isUpdate);
            }
        });
        return view;
    }

    public static class ViewHolder {
        public TextView amount;
        public ImageView avatar;
        public Button downloadButton;
        public TextView name;
        public TextView newBadge;
    }
}
