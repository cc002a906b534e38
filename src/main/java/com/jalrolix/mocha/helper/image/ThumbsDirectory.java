/*
 * Names the .cpthumbs folder under the external path; BitmapCache chooses it on Froyo and later.
 */
package com.jalrolix.mocha.helper.image;

import java.io.File;

import com.jalrolix.mocha.helper.AppConstants;

public final class ThumbsDirectory extends StorageDirectory {
	@Override
	public File getDirectory() {
		return new File(AppConstants.StoragePaths.externalDir + "/.cpthumbs");
	}
}
