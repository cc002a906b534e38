/*
 * Provides image storage helpers: an in-memory bitmap cache sized from the device memory class,
 * file paths for avatars and backgrounds under the external directory, saving a bitmap to a file,
 * and creating a timestamped image file. createImageFile calls getStorageDirectory, which calls
 * initStorageDir to pick a StorageDirectory subclass by SDK level and keeps it in a static field
 * shared by all instances.
 */
package com.jalrolix.mocha.helper.image;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.jalrolix.mocha.helper.AppConstants;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.TimeHelper;
import com.jalrolix.mocha.log.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BitmapCache {
	private static final String TAG = "e";
	private LruCache<String, Bitmap> memoryCache;
	private static BitmapCache instance;

	private static StorageDirectory storageDir;

	public BitmapCache(Context context) {
		memoryCache = null;
		int memoryClass = ((ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		// one twentieth of the app's memory class, in bytes
		int cacheSize = 1024 * 1024 * memoryClass / 20;
		// Entries are weighed in bytes to match the byte limit; a memory class of 64 gives 1024 *
		// 1024 * 64 / 20 = 3355443 bytes.
		memoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String s, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	/**
	 * The context from the first call builds the shared cache; later calls return that cache and
	 * ignore their argument.
	 */
	public static BitmapCache getInstance(Context context) {
		if (instance == null) {
			instance = new BitmapCache(context);
		}
		return instance;
	}

	/**
	 * Creates the avatar folder if needed as a side effect; thread 12 gives externalDir +
	 * "/.Avatar/avatar_group_12.png".
	 */
	public static String getAvatarPath(int threadId) {
		String filename = "avatar_group_" + threadId;
		String path = AppConstants.StoragePaths.externalDir + "/.Avatar/";
		File dir = new File(path);
		if (!dir.exists()) dir.mkdirs();
		return path + filename + ".png";
	}

	private void initStorageDir() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) storageDir = new ThumbsDirectory();
		else storageDir = new MochaImagesDirectory();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void setViewAlpha(ImageView view, float alpha) {
		if (DeviceUtils.isHoneycombOrLater()) {
			view.setAlpha(alpha);
		} else {
			// Older views take an int alpha from 0 to 255, so 0.5 becomes 127.
			view.setAlpha((int) (alpha * 255));
		}
	}

	private File getStorageDirectory(Context context) {
		File dir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			initStorageDir();
			dir = storageDir.getDirectory();
			// mkdirs returns false both on failure and when the folder already exists, so null is
			// returned only if the folder still does not exist; unmounted storage also yields
			// null.
			if (dir != null && !dir.mkdirs() && !dir.exists())
				return null;
		}
		return dir;
	}

	public String getBackgroundPath(String providerId) {
		// The file name joins the provider id with the current time from TimeHelper.
		String filename = providerId + String.valueOf(TimeHelper.getCurrentTime());
		String path = AppConstants.StoragePaths.externalDir + "/.Background/";
		File dir = new File(path);
		if (!dir.exists()) dir.mkdirs();
		return path + File.separator + "background_" + filename + ".jpg";
	}


	public void saveBitmapToPath(Bitmap bitmap, String path, Bitmap.CompressFormat format) {
		AppLogger.info(TAG, "saveBitmapToPath " + path);
		try {
			File fileImage = new File(path);
			// An existing file is removed before writing; errors are logged and swallowed, so
			// callers cannot tell whether the save failed.
			if (fileImage.exists()) fileImage.delete();
			FileOutputStream out = new FileOutputStream(fileImage);
			bitmap.compress(format, 70, out);
			out.flush();
			out.close();
		} catch (Exception e) {
			AppLogger.error(TAG, "saveBitmapToPath: ", e);
		}
	}

	public File createImageFile(Context context) throws IOException {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "IMG_" + timeStamp + "_";
		// If getStorageDirectory returns null, createTempFile falls back to the system temporary
		// directory; its random suffix keeps names distinct within the same second.
		File imageFile = File.createTempFile(imageFileName, ".jpg", getStorageDirectory(context));
		return imageFile;
	}
}
