/*
 * Adapts a list of LanguageItem values for a spinner, using RegionSpinnerHolder for both the
 * closed view and the drop-down rows. Both paths build or recycle a holder the same way and bind
 * the item at the given position, so the selected item and the drop-down entries share one layout.
 */
package com.jalrolix.mocha.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jalrolix.mocha.database.model.LanguageItem;
import com.jalrolix.mocha.holder.RegionSpinnerHolder;

import java.util.ArrayList;

public class SpinnerAdapter extends BaseAdapter {

    private ArrayList<LanguageItem> items;
    private Context context;
    private LayoutInflater inflater;

    public SpinnerAdapter(Context context, ArrayList<LanguageItem> items) {
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * A holder is created only when no view is supplied for reuse. Otherwise the holder stored as
     * the view's tag is reused and rebound, so a recycled row shows the current item.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        Object item = getItem(position);
        RegionSpinnerHolder holder;
        if (convertView == null) {
            holder = new RegionSpinnerHolder(context);
            holder.createView(parent, convertView, position, inflater);
        } else {
            holder = (RegionSpinnerHolder) convertView.getTag();
        }
        holder.bind(item);
        return holder.getView();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row index, so it changes whenever items shift.
        return position;
    }

    /**
     * This is identical to getDropDownView, so the closed spinner shows the selected item in the
     * same row layout as the drop-down.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = getItem(position);
        RegionSpinnerHolder holder;
        if (convertView == null) {
            holder = new RegionSpinnerHolder(context);
            holder.createView(parent, convertView, position, inflater);
        } else {
            holder = (RegionSpinnerHolder) convertView.getTag();
        }
        holder.bind(item);
        return holder.getView();
    }
}
