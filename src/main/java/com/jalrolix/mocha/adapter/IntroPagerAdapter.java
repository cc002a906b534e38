/*
 * Drives a ViewPager of intro pages, each with a title, a description and an image read from the
 * app assets. All images are decoded up front in the constructor into a list indexed like the
 * titles, so instantiateItem only inflates and fills a page. The page count comes from the titles
 * array, so descriptions and imageNames must be at least as long.
 */
package com.jalrolix.mocha.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrolix.mocha.app.timorleste.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class IntroPagerAdapter extends PagerAdapter {

	private String[] titles, descriptions, imageNames;
	private ArrayList<Drawable> images;
	private LayoutInflater inflater;
	private Context context;

	public IntroPagerAdapter(Context context, String[] titles,
			String[] descriptions, String[] imageNames) {

		this.context = context;
		this.titles = titles;
		this.descriptions = descriptions;
		this.imageNames = imageNames;
		// getCount already works here because titles was assigned above, and the capacity equals
		// the number of pages.
		images = new ArrayList<>(getCount());
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		loadImages();
	}

	/**
	 * Reads the asset intro/<name>.jpg. A missing asset yields null, and that page then shows no
	 * image instead of failing.
	 */
	private Drawable loadImage(String name) {
		Drawable drawable;
		try {
			InputStream istr = context.getAssets().open(
					"intro/" + name + ".jpg");
			drawable = Drawable.createFromStream(istr, null);
		} catch (IOException e) {
			drawable = null;
		}
		return drawable;
	}

	private void loadImages() {
		for (int i = 0; i < getCount(); i++) {
			Drawable drawable = loadImage(imageNames[i]);
			images.add(drawable);
		}
	}

	@Override
	public void destroyItem(ViewGroup collection, int position, Object view) {
		collection.removeView((LinearLayout) view);
	}

	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public Object instantiateItem(ViewGroup collection, int position) {
		// The view is inflated without attaching and then added explicitly below, because a
		// PagerAdapter must add the page to the container before returning its key.
		View view = inflater.inflate(R.layout.view_intro, collection, false);

		TextView title = (TextView) view.findViewById(R.id.text_title);
		TextView description = (TextView) view.findViewById(R.id.text_intro);
		ImageView image = (ImageView) view.findViewById(R.id.image);

		title.setText(titles[position]);
		description.setText(descriptions[position]);
		image.setImageDrawable(images.get(position));

		collection.addView(view);
		return view;
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// The page key is the view itself, so identity comparison is enough.
		return arg0 == arg1;
	}

}
