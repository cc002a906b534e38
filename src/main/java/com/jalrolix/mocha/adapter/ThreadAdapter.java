/*
 * Shows a list of SocialFriendInfo threads, creating or recycling one SocialFriendViewHolder per
 * row and binding the thread at that position. ThreadActionListener defines the click,
 * participant-click and long-click callbacks, and getView hands the listener to each holder. The
 * threads list is held by reference and can be swapped with setThreads.
 */
package com.jalrolix.mocha.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.database.model.friend.SocialFriendInfo;
import com.jalrolix.mocha.holder2.SocialFriendViewHolder;

import java.util.ArrayList;

public class ThreadAdapter extends BaseAdapter {
    private static final String TAG = "ah";
    private ApplicationController application;
    private ArrayList<SocialFriendInfo> threads;
    private LayoutInflater inflater;
    private ThreadActionListener listener;

    public ThreadAdapter(ApplicationController application, ArrayList<SocialFriendInfo> threads, ThreadActionListener
            listener) {
        this.application = application;
        inflater = (LayoutInflater) this.application.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.threads = threads;
        this.listener = listener;
    }

    /**
     * The list is replaced but no data-change notification is sent from here, so the view shows
     * the new threads only after one is sent.
     */
    public void setThreads(ArrayList<SocialFriendInfo> threads) {
        this.threads = threads;
    }

    @Override
    public int getCount() {
        return threads.size();
    }

    @Override
    public Object getItem(int position) {
        return threads.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A new holder is built only when there is no view to recycle. Otherwise the holder stored as
     * the recycled view's tag is reused. The row is rebound on every call, so a reused view shows
     * the current thread.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SocialFriendViewHolder holder;
        if (convertView == null) {
            holder = new SocialFriendViewHolder(application, listener);
            holder.createView(parent, convertView, position, inflater);
        } else {
            holder = (SocialFriendViewHolder) convertView.getTag();
        }
        holder.bind(getItem(position));
        return holder.getView();
    }

    /**
     * Row actions that the holder receives its listener for. A participant click passes both the
     * thread and the contact, so the receiver knows which thread the contact belongs to.
     */
    public interface ThreadActionListener {
        void onThreadClick(SocialFriendInfo info);

        void onParticipantClick(SocialFriendInfo parent, ContactModel contact);

        void onThreadLongClick(SocialFriendInfo info);
    }
}
