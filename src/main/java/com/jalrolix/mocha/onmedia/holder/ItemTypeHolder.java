/*
 * Shows one content type in the follow-settings list. createView caches the icon, name and status
 * views. bindSource, declared in SourceTypeHolder, then writes the type name, the follow label and
 * finally an icon chosen from that name. bind(Object) is empty, so this row is filled only through
 * bindSource.
 */
package com.jalrolix.mocha.onmedia.holder;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.onmedia.SourceType;
import com.jalrolix.mocha.log.AppLogger;

public class ItemTypeHolder extends SourceTypeHolder {

    private ImageView iconView;
    private TextView nameView;
    private TextView statusView;

    /**
     * A status of 1 clears the label and turns it gray. Any other value shows the follow text in
     * the bg_mocha colour.
     */
    public void updateFollowState(int followState, ApplicationController app) {
        AppLogger.warn("changeState", "" + followState);
        // 1: the type is already followed
        if (followState == 1) {
            statusView.setText("");
            statusView.setTextColor(app.getResources().getColor(R.color.gray));
        } else {
            statusView.setText(app.getResources().getString(R.string.onmedia_setting_follow_text1));
            statusView.setTextColor(app.getResources().getColor(R.color.bg_mocha));
        }
    }

    /**
     * Picks the icon from the text already in nameView, using exact, case-sensitive matches. For
     * example, "album" gives the music icon, while "Video" or an unknown name falls through to the
     * news icon.
     */
    private void updateIcon(ApplicationController app) {
        String type = nameView.getText().toString();
        Drawable drawable;
        if (type.equals("image")) {
            drawable = app.getResources().getDrawable(R.drawable.ic_onmedia_image);
        } else if (type.equals("video")) {
            drawable = app.getResources().getDrawable(R.drawable.ic_onmedia_video);
        } else if (type.equals("song") || type.equals("album") || type.equals("audio")) {
            drawable = app.getResources().getDrawable(R.drawable.ic_onmedia_music);
        } else {
            drawable = app.getResources().getDrawable(R.drawable.ic_onmedia_news);
        }
        iconView.setImageDrawable(drawable);
    }

    @Override
    public void createView(ViewGroup parent, View convertView, int position, LayoutInflater inflater) {
        convertView = inflater.inflate(R.layout.holder_onmedia_item_type, parent, false);
        iconView = (ImageView) convertView.findViewById(R.id.icon);
        nameView = (TextView) convertView.findViewById(R.id.tv_name);
        statusView = (TextView) convertView.findViewById(R.id.tv_status);
        convertView.setTag(this);
        setView(convertView);
    }

    @Override
    public void bind(Object data) {

    }

    @Override
    public void bindSource(SourceType type, ApplicationController app) {
        nameView.setText(type.getName());
        updateFollowState(type.getStatus(), app);
        // This runs after nameView.setText because updateIcon reads the type name back from that
        // view.
        updateIcon(app);
    }

}
