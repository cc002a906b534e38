/*
 * Keeps the FILE.FOLDER_APP name pointing at the external storage path defined in
 * AppConstants.StoragePaths.
 */
package com.jalrolix.mocha.helper;

/**
 * File locations by the older name; the paths are AppConstants.StoragePaths'.
 */
public class Constants {
	public static final class FILE {
		/** The app's folder on external storage. */
		public static final String FOLDER_APP = AppConstants.StoragePaths.externalDir;
	}
}
