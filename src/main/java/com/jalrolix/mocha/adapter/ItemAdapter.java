/*
 * Shows a list of arbitrary objects through a single SongHolder row type, handing the click
 * callback to each holder it creates. The list is held by reference and can be swapped with
 * setItems.
 */
package com.jalrolix.mocha.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jalrolix.mocha.holder.SongHolder;
import com.jalrolix.mocha.listener.ClickHandler;

import java.util.ArrayList;

public class ItemAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<Object> items;
    private ClickHandler.ClickCallback listener;

    public ItemAdapter(Context context, ArrayList<Object> items, ClickHandler.ClickCallback listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The list is replaced but no data-change notification is sent from here, so the view shows
     * the new items only after one is sent.
     */
    public void setItems(ArrayList<Object> items) {
        this.items = items;
    }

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
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    /**
     * A new SongHolder is built only when the list has no view to recycle. Otherwise the holder
     * stored as the recycled view's tag is reused. Because the type count stays at the default of
     * one, any recycled view here came from a SongHolder. The holder is rebound on every call, so
     * a reused row never keeps the previous item's content.
     */
    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        Object item = getItem(position);
        SongHolder holder;
        if (view == null) {
            holder = new SongHolder(context, listener);
            holder.createView(viewGroup, view, position, inflater);
        } else {
            holder = (SongHolder) view.getTag();
        }

        holder.bind(item);
        return holder.getView();
    }
}
