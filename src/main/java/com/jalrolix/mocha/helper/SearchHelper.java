/*
 * Switches HomeActivity into search mode by setting its search flag and then showing the mode, in
 * that order.
 */
package com.jalrolix.mocha.helper;

import com.jalrolix.mocha.activity.HomeActivity;

/**
 * Opens the home screen's search.
 */
public class SearchHelper {

	/** Marks search as shown and puts the home screen in search mode (first tab, swiping off). */
	public static void openSearch(HomeActivity activity) {
		activity.setShowSearch(true);
		activity.showSearchMode();
	}
}
