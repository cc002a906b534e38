/*
 * Supplies ViewPager pages, one for each StrangerStickyTitle. Each page is built by a fresh
 * StrangerStickyHolder, which inflates its view, binds the item and hands the view back. That view
 * doubles as the page key, so isViewFromObject compares against it and destroyItem only detaches
 * it. Because getItemPosition marks every page as stale, calling setItems and then
 * notifyDataSetChanged rebuilds all pages from the new list.
 */
package com.jalrolix.mocha.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalrolix.mocha.database.model.StrangerStickyTitle;
import com.jalrolix.mocha.holder.StrangerStickyHolder;
import com.jalrolix.mocha.listener.ItemClickListener;
import com.jalrolix.mocha.log.AppLogger;

import java.util.ArrayList;

public class ItemPagerAdapter extends PagerAdapter {
    private static final String TAG = "am";
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<StrangerStickyTitle> items;
    private ItemClickListener listener;

    public ItemPagerAdapter(Context context, ArrayList<StrangerStickyTitle> items, ItemClickListener listener) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.listener = listener;
    }

    /**
     * Only swaps the reference and does not notify. The caller must call notifyDataSetChanged
     * afterwards so the pager picks up the new count and pages.
     */
    public void setItems(ArrayList<StrangerStickyTitle> items) {
        this.items = items;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((ViewGroup) object);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    // Always rebuild pages when the data set changes.
    @Override
    public int getItemPosition(Object object) {
        // -2 is PagerAdapter.POSITION_NONE.
        return -2;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        AppLogger.warn(TAG, "instantiateItem");
        // A new holder is created for every page; no holder is reused between pages.
        StrangerStickyHolder strangerStickyHolder = new StrangerStickyHolder(this.context, this.listener);
        strangerStickyHolder.createView(container, null, position, this.inflater);
        strangerStickyHolder.bind(this.items.get(position));
        View view = strangerStickyHolder.getView();
        container.addView(view);
        // The returned view is the key the pager later passes to isViewFromObject and destroyItem.
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }
}
