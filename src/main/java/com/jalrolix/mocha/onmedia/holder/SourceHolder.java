/*
 * Shows one followable source in the settings list. createView caches the avatar, name and status
 * views, and bindSource writes the name, loads the avatar from the source URL and applies the
 * follow state. bind(Object) is empty, so this row is filled only through bindSource.
 */
package com.jalrolix.mocha.onmedia.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.onmedia.SourceType;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.ui.CircleImageView;

public class SourceHolder extends SourceTypeHolder {

    private CircleImageView avatarView;
    private TextView nameView;
    private TextView statusView;

    /**
     * A state of 1 removes the avatar border and shows the unfollow text in gray. Any other value
     * shows the border and the follow text in the bg_mocha colour.
     */
    public void updateFollowState(int followState, ApplicationController app) {
        AppLogger.warn("changeState", "" + followState + ": name" + nameView.getText().toString());
        // 1: the source is already followed
        if (followState == 1) {
            avatarView.setBorderState(false);
            statusView.setText(app.getResources().getString(R.string.onmedia_setting_unfollow_text1));
            statusView.setTextColor(app.getResources().getColor(R.color.gray));
        } else {
            avatarView.setBorderState(true);
            statusView.setText(app.getResources().getString(R.string.onmedia_setting_follow_text1));
            statusView.setTextColor(app.getResources().getColor(R.color.bg_mocha));
        }
    }

    @Override
    public void createView(ViewGroup parent, View convertView, int position, LayoutInflater inflater) {
        convertView = inflater.inflate(R.layout.holder_item_onmedia_source, parent, false);
        avatarView = (CircleImageView) convertView.findViewById(R.id.icon_source);
        nameView = (TextView) convertView.findViewById(R.id.text_source);
        statusView = (TextView) convertView.findViewById(R.id.tv_active);
        convertView.setTag(this);
        setView(convertView);
    }


    @Override
    public void bind(Object data) {

    }

    @Override
    public void bindSource(SourceType type, ApplicationController app) {
        // The name is set first because updateFollowState logs the current text of nameView.
        nameView.setText(type.getName());
        app.getAvatarManager().loadAvatar(avatarView, type.getUrl());
        updateFollowState(type.getStatus(), app);
    }
}
