/*
 * Pages through TextPair banners, creating a fresh GameBannerHolder for every page with no reuse.
 * Each holder is inflated into the pager, given the application controller and the banner click
 * listener, and bound to its item. Its view is then added to the pager and returned as the page
 * key.
 */
package com.jalrolix.mocha.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.model.TextPair;
import com.jalrolix.mocha.holder.GameBannerHolder;

import java.util.List;

public class ItemPagerAdapter2 extends PagerAdapter {

	private Context context;
	private List<TextPair> items;
	private LayoutInflater inflater;
	private GameBannerHolder.OnBannerClickListener listener;

	public ItemPagerAdapter2(Context context, List<TextPair> items,
			final GameBannerHolder.OnBannerClickListener listener) {

		this.context = context;
		this.items = items;
		this.listener = listener;

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((LinearLayout) view);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object instantiateItem(ViewGroup collection, int position) {
		TextPair item = items.get(position);
		GameBannerHolder holder = new GameBannerHolder();
		holder.createView(collection, null,position, inflater);
		// The context passed to the constructor must be the ApplicationController, otherwise this
		// cast throws ClassCastException.
		holder.setAppController((ApplicationController) context);
		holder.setListener(listener);
		holder.bindItem(item);
		collection.addView(holder.getView());
		return holder.getView();
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// The page key is the holder's view, so identity comparison finds it.
		return arg0 == arg1;
	}

}
