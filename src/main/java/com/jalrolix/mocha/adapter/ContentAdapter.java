/*
 * Feeds a list with a mixed sequence of ChatThread, ContactModel and BannerMocha objects, picking
 * one of three holder classes per row from each object's runtime type. getItemViewType maps that
 * type to a number, and getView uses the number both to create a fresh holder when nothing is
 * recycled and to cast a recycled view's tag back to its holder. Items are replaced as a whole
 * through setItems, and the list redraws after notifyDataSetChanged, which also logs each call.
 */
package com.jalrolix.mocha.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jalrolix.mocha.database.model.BannerMocha;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.holder.BaseHolder;
import com.jalrolix.mocha.holder.ThreadBannerHolder;
import com.jalrolix.mocha.holder.ThreadHolder;
import com.jalrolix.mocha.holder2.AbstractViewHolder;
import com.jalrolix.mocha.holder2.ContactViewHolder;
import com.jalrolix.mocha.listener.ClickHandler;
import com.jalrolix.mocha.log.AppLogger;

import java.util.ArrayList;

public class ContentAdapter extends BaseAdapter {

    private static final String TAG = "aq";
    private LayoutInflater inflater;
    private ArrayList<Object> items;
    private Context context;
    private int itemWidth;
    private ClickHandler.ClickCallback contentListener;

    public ContentAdapter(Context context, int itemWidth, ClickHandler.ClickCallback actionListener) {
        this.context = context;
        items = new ArrayList<>();
        inflater = LayoutInflater.from(this.context);
        this.itemWidth = itemWidth;
        this.contentListener = actionListener;
    }

    /**
     * Keeps the caller's list reference instead of copying it, so later edits to that list appear
     * at the next redraw; a null list makes getCount report 0.
     */
    public void setItems(ArrayList<Object> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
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
        return 3;
    }

    /**
     * The order of the instanceof checks decides the number; for example, a ChatThread at position
     * 3 yields 0 and gets a ThreadHolder in getView.
     */
    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        if(item instanceof ChatThread) {
            return 0;
        } else if (item instanceof ContactModel) {
            return 1;
        } else if (item instanceof BannerMocha) {
            return 2;
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        BaseHolder holder;
        if (type == 0) {
            if (convertView != null) {
                // The cast relies on the list handing back only views created for the same view
                // type, which holds while getViewTypeCount and getItemViewType agree.
                holder = (ThreadHolder) convertView.getTag();
            } else {
                holder = new ThreadHolder(context);
                holder.createView(parent, convertView, position, inflater);
            }
        }
        else if (type == 1) {
            if (convertView != null) {
                holder = (ContactViewHolder) convertView.getTag();
            } else {
                holder = new ContactViewHolder(context, contentListener);
                ((AbstractViewHolder) holder).setPosition(itemWidth);
                holder.createView(parent, convertView, position, inflater);
            }
        } else {
            // Every number other than 0 and 1 lands here and gets a banner holder.
            if (convertView != null) {
                holder = (ThreadBannerHolder) convertView.getTag();
            } else {
                holder = new ThreadBannerHolder(context);
                holder.createView(parent, convertView, position, inflater);
            }
        }
        // Binding runs for new and recycled holders alike, so a reused row always shows the object
        // now at its position.
        holder.bind(getItem(position));
        return holder.getView();
    }

    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        AppLogger.info(TAG, "notifyDataSetChanged");
    }
}
