/*
 * Pages through a list of image paths, with each page a zoomable PhotoView filled by
 * ImageDisplayManager. A page is added to the container when it is instantiated and removed when
 * it is destroyed, and the view itself serves as the page key. A tap on any photo is forwarded to
 * the single OnPhotoTapListener, if one is set.
 */
package com.jalrolix.mocha.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.jalrolix.mocha.helper.image.ImageDisplayManager;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;

public class PhotoPagerAdapter extends PagerAdapter {
	private Context context;
	private ArrayList<String> paths;
	private OnPhotoTapListener listener;
	
	public interface OnPhotoTapListener {
		public void onTap();
	}
	
	/**
	 * Display images from paths using ViewPager
	 * 
	 * @param context
	 * @param imagePaths
	 */
	public PhotoPagerAdapter(Context context, ArrayList<String> imagePaths) {
		this.context = context;
		this.paths = imagePaths;
	}

	@Override
	public int getCount() {
		return this.paths.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Since instantiateItem returns the view itself, matching a view to its page is an
		// identity check.
		return view == (object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		
		return createPhotoView(container, position);
	}

	public View createPhotoView(ViewGroup container, int position) {
		PhotoView photoView = new PhotoView(container.getContext());
		
		// The position must be inside paths. An out-of-range index throws from ArrayList.get.
		final String path = this.paths.get(position);
		
		container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// Loads either the image or its thumbnail for the path. The false is passed through as the
		// last argument.
		ImageDisplayManager.getInstance(context).displayImageOrThumb(path,
				photoView, false);
		
		photoView.setOnPhotoTapListener(new uk.co.senab.photoview.PhotoViewAttacher.OnPhotoTapListener() {

			@Override
			public void onPhotoTap(View view, float x, float y) {
				// The listener field is read at tap time, so a listener set after the pages were
				// created still receives taps.
				if (listener != null) {
					listener.onTap();
				}
			}

		});

		return photoView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
	
	public void setListener(OnPhotoTapListener listener) {
		this.listener = listener;
	}

}
