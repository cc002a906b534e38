/*
 * Feeds a list of image profiles into square cells, each one third of the screen wide. getView
 * inflates a cell once, stores its image view in a tag holder for reuse, and then asks the
 * application's statistics manager to load the profile image into it. setItems only replaces the
 * list reference.
 */
package com.jalrolix.mocha.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ImageProfile;
import com.jalrolix.mocha.ui.SquareImageView;

import java.util.ArrayList;

public class AlbumAdapter extends BaseAdapter {
	private ArrayList<ImageProfile> items;
	ApplicationController application;
	int columnWidth = 0;

	public AlbumAdapter(ArrayList<ImageProfile> items,
			ApplicationController application) {
		this.items = items;
		this.application = application;
		// Worked out once from the display width. For example, 1080 pixels gives 360, and that
		// value is used as both width and height so three cells span the screen.
		columnWidth = (application.getResources().getDisplayMetrics().widthPixels)/3;
	}

	public void setItems(ArrayList<ImageProfile> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		// A null list and an empty list both report zero cells.
		if (items == null || items.isEmpty()) {
			return 0;
		}
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null when there is no data. When there is data, an out-of-range position throws
		// from ArrayList.get.
		if (items == null || items.isEmpty()) {
			return null;
		}
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) application
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.album_image_item, null);
			holder = new ViewHolder();
			holder.imageView = (SquareImageView) convertView
					.findViewById(R.id.item);
			// The square size is applied only when a cell is first inflated. Recycled cells keep
			// the size they already have.
			holder.imageView.getLayoutParams().width = columnWidth;
			holder.imageView.getLayoutParams().height = columnWidth;
			convertView.setTag(holder);
		} else {

			holder = (ViewHolder) convertView.getTag();
		}

		// Runs for new and recycled cells alike, so each reused cell is reloaded with its current
		// profile. The false is passed as the cache flag.
		application.getStatisticsManager().displayImageProfile(holder.imageView, items.get(position), false);

		return convertView;
	}

	private class ViewHolder {
		public SquareImageView imageView;
	}

}
