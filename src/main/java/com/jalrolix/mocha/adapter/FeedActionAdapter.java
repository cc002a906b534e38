/*
 * Shows a list of feed actions as comment rows. Each row gets a CommentHolder, created on first
 * use and read back from the row's tag when the row is reused. On every call the holder's
 * tag-click listener, user-action listener and item are set again before its view is returned.
 */
package com.jalrolix.mocha.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jalrolix.mocha.database.model.onmedia.FeedAction;
import com.jalrolix.mocha.database.model.onmedia.TagOnMedia;
import com.jalrolix.mocha.onmedia.holder.CommentHolder;
import com.jalrolix.mocha.listener.UserActionListener;

import java.util.ArrayList;

public class FeedActionAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<FeedAction> items = new ArrayList<FeedAction>();
    private LayoutInflater inflater;
    private UserActionListener feedListener;
    private TagOnMedia.OnClickTag tagClickListener;

    /**
     * Only the list reference is swapped; nothing is notified, so callers must call
     * notifyDataSetChanged for the list to redraw.
     */
    public void setItems(ArrayList<FeedAction> items) {
        this.items = items;
    }

    public FeedActionAdapter(Activity activity, ArrayList<FeedAction> albums,
                             UserActionListener feedListener,
                             TagOnMedia.OnClickTag tagClickListener) {
        this.items = albums;
        this.activity = activity;
        this.feedListener = feedListener;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.tagClickListener = tagClickListener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int location) {
        return items.get(location);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so an id does not follow its item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CommentHolder holder = null;
        // On reuse the tag is cast to CommentHolder, so any view passed back here must have been
        // built by this holder.
        if(convertView == null) {
            holder = new CommentHolder(activity);
            holder.createView(parent,convertView,position,inflater);
        } else {
            holder = (CommentHolder)convertView.getTag();
        }
        // Listeners are set on every call, not only at creation, so a reused holder always uses
        // this adapter's current listeners.
        holder.setOnClickTag(tagClickListener);

        holder.setListener(feedListener);
        holder.bind(getItem(position));
        return holder.getView();
    }

}
