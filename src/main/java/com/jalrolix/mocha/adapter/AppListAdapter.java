/*
 * Feeds an AdapterView with rows built from a list of ItemInfo, each row showing an avatar loaded
 * from the item's URL plus a title and a subtitle. getView inflates the row layout only when no
 * recycled view is given, keeps the child views in an AppViewHolder stored as the view's tag, and
 * rebinds that holder on every call, so the tag and the holder type must stay in step.
 */
package com.jalrolix.mocha.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.holder.ItemInfo;

import java.util.List;

public class AppListAdapter extends BaseAdapter {

	private List<ItemInfo> items;
	private LayoutInflater inflater;
	private ApplicationController application;

	public AppListAdapter(List<ItemInfo> items,
			ApplicationController application, LayoutInflater inflater) {
		this.items = items;
		this.application = application;
		this.inflater = inflater;
	}

	public ItemInfo getItemAt(int position) {
		return items.get(position);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the list position, so ids shift whenever items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AppViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.holder_app_view, null);
			holder = new AppViewHolder();
			holder.avatar = (ImageView) convertView
					.findViewById(R.id.img_app_avatar);
			holder.name = (TextView) convertView.findViewById(R.id.tv_app_name);
			holder.summary = (TextView) convertView
					.findViewById(R.id.tv_app_sapo);
			convertView.setTag(holder);
		} else {
			// A recycled row still shows the values of the item it held before, so every field is
			// set again below.
			holder = (AppViewHolder) convertView.getTag();
		}
		ItemInfo app = items.get(position);
		application.getAvatarManager().loadAvatar(holder.avatar,
				app.getUrl());
		holder.name.setText(app.getTitle());
		holder.summary.setText(app.getSubtitle());
		return convertView;
	}

	private static class AppViewHolder {
		public ImageView avatar;
		public TextView name;
		public TextView summary;
	}
}
