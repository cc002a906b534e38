/*
 * Names the "Mocha Images" folder under the external path; BitmapCache uses it before Froyo.
 */
package com.jalrolix.mocha.helper.image;

import java.io.File;

import com.jalrolix.mocha.helper.AppConstants;

public final class MochaImagesDirectory extends StorageDirectory {
	@Override
	public File getDirectory() {
		return new File(AppConstants.StoragePaths.externalDir + "/Mocha Images");
	}
}
