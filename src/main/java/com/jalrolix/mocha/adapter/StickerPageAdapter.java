/*
 * Splits a flat list of stickers into ViewPager pages of four. Each page inflates a grid layout
 * and gives it a new StickerAdapter over a copy of that page's slice. The item count and page
 * count are fixed in the constructor, and the adapter has no setter for the list, so the pages
 * always reflect the list as it was at construction. Pages are their own keys, which is why
 * isViewFromObject uses identity.
 */
package com.jalrolix.mocha.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.StickerItem;

import java.util.ArrayList;

public class StickerPageAdapter extends PagerAdapter {
    private static final String TAG = "an";
    private Context context;
    /**
     * Reassigned on every instantiateItem, so it holds only the most recently created page's
     * adapter.
     */
    private StickerAdapter gridAdapter;
    private LayoutInflater inflater;
    private ArrayList<StickerItem> items;
    private int itemCount = 0;
    private EmoticonAdapter.EmoticonListener listener;
    private int pageCount = 0;

    public StickerPageAdapter(ArrayList<StickerItem> items, EmoticonAdapter.EmoticonListener listener, Context context) {
        this.context = context;
        this.listener = listener;
        this.items = items;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.itemCount = this.items.size();
        Log.d(TAG, "ListSize" + this.itemCount);
        // Four stickers per page; a partly filled last page still counts.
        this.pageCount = (int) Math.ceil(this.itemCount / 4.0);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((LinearLayout) object);
    }

    @Override
    public int getCount() {
        // This guard applies only to getCount; the constructor reads items.size() directly.
        if (this.items == null) {
            return 0;
        }
        return this.pageCount;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Log.d(TAG, "Position: " + (position * 4) + ", " + Math.min((position - 1) * 4 + 4, this.itemCount));
        // Page p covers indexes 4p up to min(4p+4, itemCount), copied into a new list. For
        // example, with 10 stickers page 2 gets subList(8, 10), which is two stickers.
        ArrayList<StickerItem> listPager = new ArrayList<>(this.items.subList(position * 4, Math.min((position * 4) + 4, this.itemCount)));
        View gridView = this.inflater.inflate(R.layout.fragment_page_sticker, container, false);
        GridView emoticonsGrid = (GridView) gridView.findViewById(R.id.emoticons_grid);
        // Each page gets its own StickerAdapter but shares the one EmoticonListener.
        this.gridAdapter = new StickerAdapter(this.context, this.listener, listPager);
        emoticonsGrid.setAdapter(this.gridAdapter);
        container.addView(gridView);
        return gridView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
