package com.jalrolix.mocha.adapter;

import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.model.ImageProfile;
import com.jalrolix.mocha.manager.AvatarLoader;
import com.jalrolix.mocha.manager.ImageProfileBusiness;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;

public class ImagePagerAdapter extends PagerAdapter {
	private ArrayList<ImageProfile> items;
	private ApplicationController application;
	private PhotoView photoView;
	/**
	 * Never changed in this class, so profile images are always displayed with false.
	 */
	private boolean cacheEnabled = false;
	private OnPhotoTapListener listener;
	private ImageProfileBusiness imageLoader;

	/**
	 * Listener for taps on the photo
	 * 
	 */
	public interface OnPhotoTapListener {
		/**
		 * Act when user is taping on photo
		 */
		public void onTap();
	}

	/**
	 * Display images from urls using ViewPager
	 * 
	 * @param application
	 * @param items
	 */
	public ImagePagerAdapter(ApplicationController application,
			ArrayList<ImageProfile> items) {
		this.application = application;
		this.items = items;
		imageLoader = application.getStatisticsManager();
	}

	/**
	 * @return the count of item in adapter.
	 */
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page object is the PhotoView itself, so identity comparison is enough.
		return view == (object);
	}

	/**
	 * @param container
	 *            : ViewGroup which is view pager that contains items.
	 * @param position
	 *            : position of item that will display.
	 * @return : object of item that will display.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		return createPhotoView(container, position);
	}

	/**
	 * @param container
	 *            : ViewGroup which is view pager that contains item.
	 * @param position
	 *            : position of item will display.
	 * @return View of item top display.
	 */
	public View createPhotoView(ViewGroup container, int position) {
		photoView = new PhotoView(container.getContext());

		// lấy object tại vị trí position trong array item.
		ImageProfile item = items.get(position);

		container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// display hình ảnh với url link.
		// nếu thumbUrl null thì load bằng imageLoader
		if (TextUtils.isEmpty(item.getThumbUrl())) {
			imageLoader.displayImageProfile(photoView, item, cacheEnabled);
		}
		// thumbUrl is not null, read image by url.
		else {
			AvatarLoader avatarLoader = application.getAvatarManager();
			avatarLoader.displayLocalImage(item.getThumbPath(), photoView);
			avatarLoader.displayAvatar(photoView, item.getThumbUrl(), null,
					loadingListener(photoView));
		}

		photoView.setOnPhotoTapListener(new uk.co.senab.photoview.PhotoViewAttacher.OnPhotoTapListener() {

			@Override
			public void onPhotoTap(View view, float x, float y) {
				if (listener != null) {
					listener.onTap();
				}
			}

		});

		return photoView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes the same view that instantiateItem added.
		container.removeView((View) object);
	}

	public void setListener(OnPhotoTapListener listener) {
		this.listener = listener;
	}

	/**
	 * @param items
	 *            : dataset of adapter.
	 */
	public void setItems(ArrayList<ImageProfile> items) {
		// PagerAdapter requires notifyDataSetChanged() after this, or the pager keeps its old page
		// count.
		this.items = items;
	}

	private SimpleImageLoadingListener loadingListener(final PhotoView photoView) {
		return new SimpleImageLoadingListener() {

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				// A null bitmap leaves the current image in place.
				if (loadedImage != null) {
					photoView.setImageBitmap(loadedImage);
				}
				super.onLoadingComplete(imageUri, view, loadedImage);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				photoView.setVisibility(View.INVISIBLE);
				super.onLoadingCancelled(imageUri, view);
			}

		};
	}

}
