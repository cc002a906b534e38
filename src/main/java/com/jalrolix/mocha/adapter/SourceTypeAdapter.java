/*
 * Lists SourceType entries with two row kinds keyed by getType: 0 builds an ItemTypeHolder, 1
 * builds a SourceHolder, and both are bound with the application. A holder is created when no
 * recycled view is given and otherwise taken from the recycled view's tag, then rebound. Any other
 * type is reported as IGNORE_ITEM_VIEW_TYPE and gets no holder, so getView returns null for it.
 * Entries are read through getSourceType, since getItem returns null and getItemId returns 0.
 */
package com.jalrolix.mocha.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.model.onmedia.SourceType;
import com.jalrolix.mocha.onmedia.holder.ItemTypeHolder;
import com.jalrolix.mocha.onmedia.holder.SourceHolder;
import com.jalrolix.mocha.onmedia.holder.SourceTypeHolder;

import java.util.ArrayList;

public class SourceTypeAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private ApplicationController application;
    private ArrayList<SourceType> sourceTypes;

    public SourceTypeAdapter(ApplicationController application, ArrayList<SourceType> sourceTypes) {
        this.application = application;
        this.sourceTypes = sourceTypes;
        this.inflater = (LayoutInflater) this.application.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public SourceType getSourceType(int position) {
        return sourceTypes.get(position);
    }

    @Override
    public int getCount() {
        return sourceTypes.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        int type = sourceTypes.get(position).getType();
        // Example: type 1 maps to view type 1, while type 2 maps to IGNORE_ITEM_VIEW_TYPE, so that
        // row is not recycled.
        return (type == 0 || type == 1) ? type : IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SourceType type = sourceTypes.get(position);
        SourceTypeHolder holder = null;
        switch (type.getType()){
            case 0:
                if(convertView == null) {
                    holder = new ItemTypeHolder();
                    holder.createView(parent,null,position, inflater);
                    holder.bindSource(type,application);
                } else {
                    // The list keeps one recycle pool per view type, so a recycled view here was
                    // built for type 0. This relies on createView having stored the holder as the
                    // view's tag.
                    holder = (ItemTypeHolder) convertView.getTag();
                    holder.bindSource(type,application);
                }
                break;
            case 1:
                if(convertView == null) {
                    holder = new SourceHolder();
                    holder.createView(parent,null,position, inflater);
                    holder.bindSource(type,application);
                } else {
                    holder = (SourceHolder) convertView.getTag();
                    holder.bindSource(type,application);
                }
                break;
        }
        return holder != null ? holder.getView() :  null ;
    }
}
