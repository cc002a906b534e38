/*
 * Backs a ListView that mixes two row layouts for StrangerMusicRoom items. getItemViewType gives 1
 * for nearby rooms and 0 for the rest. getView either creates the matching holder
 * (StrangerMusicHolder or StrangerAroundHolder) or reuses the one stored in a recycled view's tag,
 * then binds the item. getViewTypeCount reporting two types is what lets the list hand back only
 * recycled views of the same layout.
 */
package com.jalrolix.mocha.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jalrolix.mocha.database.model.StrangerMusicRoom;
import com.jalrolix.mocha.holder.BaseHolder;
import com.jalrolix.mocha.holder.StrangerAroundHolder;
import com.jalrolix.mocha.holder.StrangerMusicHolder;
import com.jalrolix.mocha.listener.ThreadActionListener;

import java.util.ArrayList;

public class MixedItemAdapter extends BaseAdapter {
    private static final String TAG = "al";
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<StrangerMusicRoom> items;
    private ThreadActionListener listener;

    public MixedItemAdapter(Context context, ArrayList<StrangerMusicRoom> items, ThreadActionListener listener) {
        this.context = context;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.listener = listener;
    }

    /**
     * Does not call notifyDataSetChanged; the caller has to.
     */
    public void setItems(ArrayList<StrangerMusicRoom> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across data changes.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return ((StrangerMusicRoom) getItem(position)).isNearby() ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseHolder baseHolder;
        Object item = getItem(position);
        // The recycled convertView always comes from the same view type, because getViewTypeCount
        // declares both types. That is why casting its tag to this type's holder matches.
        if (getItemViewType(position) == 0) {
            if (convertView != null) {
                // This relies on createView having stored the holder as the view's tag.
                baseHolder = (StrangerMusicHolder) convertView.getTag();
            } else {
                baseHolder = new StrangerMusicHolder(this.context, this.listener);
                baseHolder.createView(parent, convertView, position, this.inflater);
            }
        } else if (convertView != null) {
            baseHolder = (StrangerAroundHolder) convertView.getTag();
        } else {
            baseHolder = new StrangerAroundHolder(this.context, this.listener);
            baseHolder.createView(parent, convertView, position, this.inflater);
        }
        // Binding runs for both new and recycled rows, so a reused row always shows the current
        // item.
        baseHolder.bind(item);
        return baseHolder.getView();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }
}
