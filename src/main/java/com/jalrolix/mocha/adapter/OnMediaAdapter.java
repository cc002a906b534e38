/*
 * Renders a feed of FeedModelOnMedia items in a ListView, choosing one of six holder classes per
 * row from the item type string of the feed content. getItemViewType maps that string to a number
 * from 0 to 5. getView then builds or reuses the matching holder, hands it the tag click and feed
 * listeners, and binds the item. New holders are cached in the row view's tag, so a recycled view
 * keeps its holder.
 */
package com.jalrolix.mocha.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.model.onmedia.FeedModelOnMedia;
import com.jalrolix.mocha.database.model.onmedia.TagOnMedia;
import com.jalrolix.mocha.onmedia.holder.AlbumFeedHolder;
import com.jalrolix.mocha.onmedia.holder.BaseFeedHolder;
import com.jalrolix.mocha.onmedia.holder.FeedDefaultHolder;
import com.jalrolix.mocha.onmedia.holder.FeedHoroscopeHolder;
import com.jalrolix.mocha.onmedia.holder.FeedNewsHolder;
import com.jalrolix.mocha.onmedia.holder.FeedSongHolder;
import com.jalrolix.mocha.onmedia.holder.FeedVideoHolder;
import com.jalrolix.mocha.listener.FeedViewListener;
import com.jalrolix.mocha.log.AppLogger;

import java.util.ArrayList;

public class OnMediaAdapter extends BaseAdapter {

    private ArrayList<FeedModelOnMedia> feeds;
    private LayoutInflater inflater;
    private ApplicationController app;
    private FeedViewListener feedListener;
    private TagOnMedia.OnClickTag tagClickListener;
    private static final String TAG = "w";

    public OnMediaAdapter(ApplicationController app, ArrayList<FeedModelOnMedia> feeds, FeedViewListener feedListener, TagOnMedia.OnClickTag tagClickListener) {
        AppLogger.warn(TAG, "OnMediaFeedAdapter created");
        this.app = app;
        this.feeds = feeds;
        this.feedListener = feedListener;
        this.tagClickListener = tagClickListener;
        this.inflater = (LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setListFeed(ArrayList<FeedModelOnMedia> feeds) {
        // Replaces the list without calling notifyDataSetChanged; the caller has to refresh the
        // view.
        this.feeds = feeds;
    }

    @Override
    public int getCount() {
        return feeds.size();
    }

    @Override
    public Object getItem(int i) {
        return feeds.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        FeedModelOnMedia item = ((FeedModelOnMedia) getItem(position));
        // The mapping is song to 1, album to 2, video to 3, image, news or audio to 4, and total
        // to 5. Matching is case-sensitive, and any other string gives 0.
        if (item != null && item.getFeedContent() != null) {
            String type = item.getFeedContent().getItemType();
            // A null or empty type string counts as 4, the same as image, news and audio, so it is
            // drawn by FeedNewsHolder.
            if (TextUtils.isEmpty(type)) {
                return 4;
            } else if (type.equals("song"))
                return 1;
            else if (type.equals("album"))
                return 2;
            else if (type.equals("video"))
                return 3;
            else if (type.equals("image") || type.equals("news") || type.equals("audio"))
                return 4;
            else if (type.equals("total"))
                return 5;
            else
                return 0;
        }
        // A null item or null feed content falls through to type 0, which uses the default holder.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover the values 0 through 5 returned above. ListView recycles a view only into a
        // row of the same type, which keeps each tag cast in getView matching its holder class.
        return 6;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        FeedModelOnMedia item = ((FeedModelOnMedia) getItem(position));
        BaseFeedHolder holder;
        // The type number picks the holder; for example "album" gives 2 and so an AlbumFeedHolder.
        int pos = getItemViewType(position);
        AppLogger.info(TAG, "type: "+pos);
        switch (pos) {
            case 1:
                if (convertView == null) {
                    holder = new FeedSongHolder(app);
                    holder.createView(parent, convertView, position, inflater);
                } else
                    holder = (FeedSongHolder) convertView.getTag();
                break;
            case 2:
                if (convertView == null) {
                    holder = new AlbumFeedHolder(app);
                    holder.createView(parent, convertView, position, inflater);
                } else
                    holder = (AlbumFeedHolder) convertView.getTag();
                break;
            case 3:
                if (convertView == null) {
                    holder = new FeedVideoHolder(app);
                    holder.createView(parent, convertView, position, inflater);
                } else
                    holder = (FeedVideoHolder) convertView.getTag();
                break;
            case 4:
                if (convertView == null) {
                    holder = new FeedNewsHolder(app);
                    holder.createView(parent, convertView, position, inflater);
                } else
                    holder = (FeedNewsHolder) convertView.getTag();
                break;
            case 5:
                if (convertView == null) {
                    holder = new FeedHoroscopeHolder(app);
                    holder.createView(parent, convertView, position, inflater);
                } else
                    holder = (FeedHoroscopeHolder) convertView.getTag();
                break;
            default:
                if (convertView == null) {
                    // FeedDefaultHolder is built without the application object, unlike the other
                    // holders.
                    holder = new FeedDefaultHolder();
                    holder.createView(parent, convertView, position, inflater);
                } else
                    holder = (FeedDefaultHolder) convertView.getTag();
                break;
        }
        // Listeners are set on every call, for new and recycled holders alike, so each row uses
        // the adapter's current listeners before bind fills it.
        holder.setOnClickTag(tagClickListener);
        holder.setListener(feedListener);
        holder.bind(item);
        return holder.getView();
    }
}
