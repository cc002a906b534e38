/*
 * Shows a feed row with no content: it inflates the default feed layout, tags the view with this
 * holder so a reused row can find it again, and binds no data.
 */
package com.jalrolix.mocha.onmedia.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalrolix.mocha.app.timorleste.R;

public class FeedDefaultHolder extends BaseFeedHolder {

    @Override
    public void createView(ViewGroup parent, View convertView, int position, LayoutInflater inflater) {
        // With a null parent, the layout_* attributes on the XML root are not resolved against any
        // container.
        convertView = inflater.inflate(R.layout.holder_feed_default, null);
        convertView.setTag(this);
        setView(convertView);
    }

    @Override
    public void bind(Object data) {

    }
}
