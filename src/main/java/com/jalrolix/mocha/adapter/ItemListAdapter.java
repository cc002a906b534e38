/*
 * Lists ChatThread entries with a single row type, handing row creation and binding to a
 * ThreadHolder. getView builds a new holder when no recycled view is given and otherwise takes the
 * holder from the recycled view's tag, then binds the item at that position and returns the
 * holder's view. setItems swaps the backing list, and a null list counts as zero rows.
 */
package com.jalrolix.mocha.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.holder.BaseHolder;
import com.jalrolix.mocha.holder.ThreadHolder;
import com.jalrolix.mocha.listener.ClickHandler;

import java.util.ArrayList;

public class ItemListAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private ArrayList<ChatThread> items;
	private int type;
	private ClickHandler.ClickCallback listener;

	public ItemListAdapter(Context context, int type, ClickHandler.ClickCallback listener,
			ArrayList<ChatThread> items) {
		this.context = context;
		this.items = items;
		this.inflater = LayoutInflater.from(context);
		this.type = type;
		this.listener = listener;
	}

	/**
	 * Only the reference is replaced, so callers still need notifyDataSetChanged for the list to
	 * redraw.
	 */
	public void setItems(ArrayList<ChatThread> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		if (items == null)
			return 0;
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}
 
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		BaseHolder holder = null;
		if (convertView == null) {
			holder = new ThreadHolder(context);
			holder.createView(parent, convertView, position, inflater);
		} else {
			// This relies on the holder having stored itself as the row's tag when its view was
			// created.
			holder = (ThreadHolder) convertView.getTag();
		}
		holder.bind(getItem(position));
		return holder.getView();
	}
}
