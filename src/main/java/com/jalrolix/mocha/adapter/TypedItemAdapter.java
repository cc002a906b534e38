/*
 * Shows chat messages as event-message rows. Every row uses one EventMessageHolder type, created
 * with the action bar height on first use and read back from the view tag on reuse, then bound to
 * the message at that position.
 */
package com.jalrolix.mocha.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.holder.EventMessageHolder;

import java.util.ArrayList;

public class TypedItemAdapter extends BaseAdapter
{

	private Context context;

	
	// Data
	private ArrayList<ChatMessage> items;
	
	// Views
	
	private LayoutInflater inflater;
	
	/**
	 * Given to each EventMessageHolder when it is created; it has no setter, so it stays fixed for
	 * the adapter's life.
	 */
	private int actionBarHeight;
	// Initializer
    public TypedItemAdapter(Context context, ArrayList<ChatMessage> items, int actionBarHeight) {
        this.items = items;
        this.actionBarHeight = actionBarHeight;
        this.context = context;
        this.inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Replaces the message list without notifying; callers must trigger the redraw.
     */
    public void setItems(ArrayList<ChatMessage> items) {
		this.items = items;
	}
	
    // Implements methods of getting items
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever messages are inserted or removed.
		return position;
	}

    @Override
    public int getItemViewType(int position) {
        // Both view-type methods defer to BaseAdapter, which reports one view type (type 0, count
        // 1), matching the single holder class.
        return super.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EventMessageHolder holder = null;
        if(convertView == null) {
            holder = new EventMessageHolder(context,actionBarHeight);
            holder.createView(parent, convertView, position, inflater);
        } else {
            // A reused row must carry an EventMessageHolder tag, as set by its createView.
            holder = (EventMessageHolder) convertView.getTag();
        }
            holder.bind(getItem(position));

        return holder.getView();
    }
}
