/*
 * Abstract source of an image folder; BitmapCache picks a subclass by SDK level.
 */
package com.jalrolix.mocha.helper.image;

import java.io.File;

public abstract class StorageDirectory {
	public abstract File getDirectory();
}
