/*
 * Tracks how far down the screen a chat bar sits above the soft keyboard, keeping one value for
 * portrait, one for landscape on tablets and one for landscape on other devices. Each value comes
 * from a positive height stored in preferences if there is one, or else is worked out from the
 * screen size and density. changeOrientation refreshes the value for the new orientation.
 * getTopChatBarHeight returns the value for the current orientation, and setTopChatBarHeight
 * overwrites it and can also persist it.
 */
package com.jalrolix.mocha.ui;

import android.app.Activity;
import android.content.res.Configuration;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.MiscConstants.DDef;
import com.jalrolix.mocha.helper.ViewHelper;
import com.jalrolix.mocha.log.AppLogger;

public class CusKeyboardController2 {

	private static final String TAG = "u";

	private ApplicationController mApp;
	private int orientation = -1;
	private boolean isTablet = false;

	private int mTopChatBarPortrait = 0;
	private int mTopChatBarLandScapeTapLet = 0;
	private int mTopChatBarLandScape = 0;
	private int offsetMargin = 20;
	private int barHeight;
	private int altBarHeight;

	public CusKeyboardController2(ApplicationController mApp) {
		this.mApp = mApp;
		this.orientation = mApp.getResources().getConfiguration().orientation;
		isTablet = DeviceUtils.isTablet(mApp);
		// Must run before either landscape computation, because it sets barHeight and
		// offsetMargin, which computeLandscapeHeight subtracts.
		mTopChatBarPortrait = computePortraitHeight();
		int saveHeight = ViewHelper.getIntPreference(mApp, "pref_taplet_langscape_keyboard_offset_height", 0);
		if (saveHeight <= 0) {
			mTopChatBarLandScapeTapLet = computeLandscapeHeight();
		} else {
			mTopChatBarLandScapeTapLet = saveHeight;
		}

		mTopChatBarLandScape = computeLandscapeHeight();
	}

	/**
	 * Scales the DDef sizes and the 20-unit margin by density when density is positive, and
	 * otherwise uses them unscaled; for example, density 3 turns offsetMargin into 60.
	 */
	private int computePortraitHeight() {
		double density = mApp.getDensity();
		int forDSize = DDef.H * 1;
		barHeight = DDef.W * 1;
		altBarHeight = DDef.W * 1;

		if (density > 0) {
			forDSize = (int) (DDef.H * density);
			barHeight = (int) (DDef.W * density);
			altBarHeight = (int) (DDef.W * density);
			offsetMargin= (int) (20 * density);
		}

		int saveHeight = ViewHelper.getIntPreference(mApp, "pref_keyboard_offset_height", 0);
		// Only stored values above 50 are used here, while changeOrientation accepts any positive
		// stored value.
		if (saveHeight > 50) {
			return saveHeight;
		} else {
			return mApp.getScreenHeight() - forDSize - barHeight  - altBarHeight;
		}
	}

	/**
	 * Half the screen width less one bar and the margin; for example, width 1080, barHeight 150
	 * and margin 60 give 540 - 150 - 60 = 330.
	 */
	private int computeLandscapeHeight() {
		return mApp.getScreenWidth()/2 - barHeight - offsetMargin;
	}

	public int getOrientation() {
		return orientation;
	}

	public void changeOrientation(Activity activity, int orientation, boolean isSaveState) {
		if (this.orientation == orientation) {
			return;
		}
		this.orientation = orientation;
		AppLogger.warn(TAG, "ChangeOrientation: " + orientation);
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			int saveHeight = ViewHelper.getIntPreference(activity, "pref_keyboard_offset_height", 0);
			AppLogger.warn(TAG, "ChangeOrientation:P " + saveHeight);
			if (saveHeight <= 0) {
				mTopChatBarPortrait = computePortraitHeight();
			} else {
				mTopChatBarPortrait = saveHeight;
			}
		} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (isTablet) {
				int saveHeight = ViewHelper.getIntPreference(activity, "pref_taplet_langscape_keyboard_offset_height", 0);
				if (saveHeight <= 0) {
					mTopChatBarLandScapeTapLet = computeLandscapeHeight();
				} else {
					mTopChatBarLandScapeTapLet = saveHeight;
				}
			} else {
				// The non-tablet landscape value is never read from or written to preferences; it
				// is only recomputed while it is not positive.
				if (mTopChatBarLandScape <= 0) {
					mTopChatBarLandScape = computeLandscapeHeight();
				}
			}
		}
	}

	public int getTopChatBarHeight() {
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (isTablet) {
				AppLogger.warn(TAG, "CusKeyboardController mTopChatBarLandScapeTapLet: " + mTopChatBarLandScapeTapLet);
				return mTopChatBarLandScapeTapLet;
			} else {
				AppLogger.warn(TAG, "CusKeyboardController mTopChatBarLandScape: " + mTopChatBarLandScape);
				return mTopChatBarLandScape;
			}
		} else {
			AppLogger.warn(TAG, "CusKeyboardController mTopChatBarPortrait: " + mTopChatBarPortrait);
		}
		// Portrait is also the value returned for any orientation that is not landscape.
		return mTopChatBarPortrait;
	}

	/**
	 * Updates only the value for the current orientation and does nothing for orientations that
	 * are neither portrait nor landscape; the non-tablet landscape value stays in memory even when
	 * isSaveState is true.
	 */
	public void setTopChatBarHeight(Activity activity, int height, boolean isSaveState) {
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			AppLogger.warn(TAG, "setTopChatBatPopup:P  " + height);
			mTopChatBarPortrait = height;
			if (isSaveState)
				ViewHelper.putIntPreference(activity, "pref_keyboard_offset_height", height);
		} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			AppLogger.warn(TAG, "setTopChatBatPopup:UserActionAdapter  " + height);
			if (isTablet) {
				mTopChatBarLandScapeTapLet = height;
				if (isSaveState)
					ViewHelper.putIntPreference(activity, "pref_taplet_langscape_keyboard_offset_height", height);
			} else {
				mTopChatBarLandScape = height;
			}
		}
	}

	/**
	 * barHeight is set by computePortraitHeight, which the constructor calls.
	 */
	public int getAvailableHeight() {
		return mApp.getScreenHeight() - barHeight;
	}
	
	
}
