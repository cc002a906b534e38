/*
 * Shows a list of UserInfo entries, each in a UserLikeHolder built with the listener passed to the
 * constructor. New holders create their view, recycled ones are read back from the view's tag, and
 * every row is bound to the user now at its position.
 */
package com.jalrolix.mocha.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.model.UserInfo;
import com.jalrolix.mocha.onmedia.holder.UserLikeHolder;

import java.util.ArrayList;

public class UserInfoAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ApplicationController app;
    private ArrayList<UserInfo> users;
    private UserActionListener listener;

    public UserInfoAdapter(ApplicationController app, ArrayList<UserInfo> users, UserActionListener callback) {
        this.app = app;
        this.inflater = (LayoutInflater) this.app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.users = users;
        this.listener = callback;
    }

    /**
     * Swaps in the caller's list by reference; the list redraws only after notifyDataSetChanged.
     */
    public void setUsers(ArrayList<UserInfo> users) {
        this.users = users;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The tag cast assumes every recycled view came from this method, since this adapter has a
     * single view type.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserLikeHolder holder;
        if (convertView == null) {
            holder = new UserLikeHolder(app, listener);
            holder.createView(parent, convertView, position, inflater);
        } else {
            holder = (UserLikeHolder) convertView.getTag();
        }
        holder.bind(getItem(position));
        return holder.getView();
    }

    /**
     * Callback handed to every UserLikeHolder this adapter creates, carrying the UserInfo
     * concerned.
     */
    public interface UserActionListener {
        void onUserSelected(UserInfo user);
        void onUserRemoved(UserInfo user);
    }
}
