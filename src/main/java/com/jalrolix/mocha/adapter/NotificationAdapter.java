/*
 * Shows NotificationModel entries in a ListView with one row type. Each row is drawn by a
 * NotificationHolder that is kept in the row's tag and rebound to the current item as views are
 * recycled.
 */
package com.jalrolix.mocha.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.model.onmedia.NotificationModel;
import com.jalrolix.mocha.onmedia.holder.NotificationHolder;

import java.util.ArrayList;

public class NotificationAdapter extends BaseAdapter {

    private ArrayList<NotificationModel> notifications = new ArrayList<>();
    private LayoutInflater inflater;
    private ApplicationController app;

    public NotificationAdapter(ApplicationController app, ArrayList<NotificationModel> notificationModels) {
        this.app = app;
        this.notifications = notificationModels;
        this.inflater = (LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setData(ArrayList<NotificationModel> notifications) {
        // Replaces the list reference without calling notifyDataSetChanged, so the caller must
        // refresh the list view afterwards.
        this.notifications = notifications;
    }

    @Override
    public int getCount() {
        return notifications.size();
    }

    @Override
    public Object getItem(int i) {
        return notifications.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Defers to BaseAdapter, which reports type 0 for every row; that matches the single type
        // counted below.
        return super.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NotificationHolder holder;
        NotificationModel item = ((NotificationModel) getItem(position));
        if (convertView == null) {
            holder = new NotificationHolder(app);
            holder.createView(parent, convertView, position, inflater);
        } else
            holder = (NotificationHolder) convertView.getTag();
        // Whether the holder is new or taken from the recycled view's tag, bind fills it with the
        // item for this position.
        holder.bind(item);
        return holder.getView();
    }
}
