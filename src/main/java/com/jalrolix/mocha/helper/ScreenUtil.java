/*
 * Reads the display width in pixels and swaps a view's background drawable without losing its
 * padding.
 */
package com.jalrolix.mocha.helper;

import android.content.res.Resources;
import android.view.View;

/**
 * Screen size and view backgrounds.
 */
public class ScreenUtil {

	public static int getScreenWidth(Resources resources) {
		return resources.getDisplayMetrics().widthPixels;
	}

	/** Sets a drawable resource as the background, keeping the view's padding. */
	public static void setBackgroundRes(View view, int resId) {
		if (view == null) {
			return;
		}
		int left = view.getPaddingLeft();
		int top = view.getPaddingTop();
		int right = view.getPaddingRight();
		int bottom = view.getPaddingBottom();
		// A new background drawable can bring its own padding, so the four values are read first
		// and put back afterwards.
		view.setBackgroundResource(resId);
		view.setPadding(left, top, right, bottom);
	}
}
