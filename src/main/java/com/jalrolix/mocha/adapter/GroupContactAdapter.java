/*
 * Lists OfficialAccount entries in a ListView with a single row type; each row is drawn by an
 * OfficerViewHolder that is stored in the row view's tag and rebound when the view is recycled.
 */
package com.jalrolix.mocha.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jalrolix.mocha.database.model.OfficialAccount;
import com.jalrolix.mocha.holder.BaseHolder;
import com.jalrolix.mocha.holder2.OfficerViewHolder;

import java.util.ArrayList;

public class GroupContactAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<OfficialAccount> items;
    private LayoutInflater inflater;
    private int layoutType;

    public GroupContactAdapter(Context context, int type, ArrayList<OfficialAccount> officialAccounts) {
        this.context = context;
        this.items = officialAccounts;
        this.inflater = LayoutInflater.from(context);
        this.layoutType = type;
    }

    public void setItems(ArrayList<OfficialAccount> list) {
        this.items = list;
    }

    public int getCount() {
        // A null list counts as empty, so the list view shows no rows until setItems supplies a
        // list.
        return items == null ? 0 : items.size();
    }

    public Object getItem(int i) {
        return items.get(i);
    }

    public long getItemId(int i) {
        return i;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        BaseHolder holder;
        if (convertView == null) {
            // Holders here get no click callback. setItems does not call notifyDataSetChanged, so
            // the caller refreshes the view after replacing the list.
            holder = new OfficerViewHolder(context, null);
            holder.createView(parent, convertView, position, inflater);
        } else {
            holder = (OfficerViewHolder) convertView.getTag();
        }
        holder.bind(getItem(position));
        return holder.getView();
    }
}
