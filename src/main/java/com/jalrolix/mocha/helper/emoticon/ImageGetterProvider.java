/*
 * Loads emoticon PNGs from the asset folder named by HtmlEmoticonParser.EMOTICON_ASSET_DIR and
 * keeps up to 64 decoded bitmaps in an LRU cache. The Html.ImageGetter built in the constructor
 * turns each image source into a file name, gets the bitmap through getBitmap and sizes it to a
 * 20dp square. A second LRU cache of up to 300 entries maps raw text to its finished Spanned:
 * putSpanned and cacheSpannable fill it and getSpanned reads it. One process-wide instance serves
 * every caller.
 */
package com.jalrolix.mocha.helper.emoticon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;

import com.jalrolix.mocha.log.AppLogger;

import java.io.IOException;
import java.io.InputStream;

/**
 * The emoticon pictures (assets/emoticons/) for Html.fromHtml, and a cache of texts already
 * turned into Spanned, keyed by the raw text.
 */
public class ImageGetterProvider {
	private static final String TAG = "ImageGetterProvider";
	private static final int EMOTICON_SIZE_DP = 20;
	private static ImageGetterProvider instance;
	private final Context context;
	/**
	 * LruCache counts entries here, not bytes, because sizeOf is not overridden.
	 */
	private final LruCache<String, Bitmap> bitmaps = new LruCache<>(64);
	private final LruCache<String, Spanned> spannedCache = new LruCache<>(300);
	private final Html.ImageGetter imageGetter;

	private ImageGetterProvider(Context context) {
		// Uses the application context when there is one, so the long-lived instance keeps no
		// screen's context; otherwise it keeps the given context.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		imageGetter = new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(String source) {
				// The source gets ".png" appended, so "smile" is loaded as "smile.png".
				Bitmap bitmap = getBitmap(source + ".png");
				if (bitmap == null) {
					return null;
				}
				BitmapDrawable drawable = new BitmapDrawable(ImageGetterProvider.this.context.getResources(), bitmap);
				// The size is rounded to the nearest pixel: density 2.0 gives 20 * 2.0 + 0.5 =
				// 40.5, so 40 px, and density 1.5 gives 30.5, so 30 px.
				int size = (int) (EMOTICON_SIZE_DP
						* ImageGetterProvider.this.context.getResources().getDisplayMetrics().density + 0.5f);
				drawable.setBounds(0, 0, size, size);
				return drawable;
			}
		};
	}

	/**
	 * Synchronized, so only one instance is ever created; only the first caller's context is used
	 * and later contexts are ignored.
	 */
	public static synchronized ImageGetterProvider getInstance(Context context) {
		if (instance == null) {
			instance = new ImageGetterProvider(context);
		}
		return instance;
	}

	public Html.ImageGetter getImageGetter() {
		return imageGetter;
	}

	/** The emoticon picture file (for example "smile.png"), or null when it is not bundled. */
	public Bitmap getBitmap(String fileName) {
		// A cache hit returns at once without opening the asset.
		Bitmap bitmap = bitmaps.get(fileName);
		if (bitmap != null) {
			return bitmap;
		}
		InputStream in = null;
		try {
			in = context.getAssets().open(HtmlEmoticonParser.EMOTICON_ASSET_DIR + fileName);
			bitmap = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			AppLogger.warn(TAG, "no emoticon " + fileName);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
					// nothing to do
				}
			}
		}
		// A null result (missing file or undecodable data) is not cached, so every later call
		// tries the asset again.
		if (bitmap != null) {
			bitmaps.put(fileName, bitmap);
		}
		return bitmap;
	}

	public Spanned getSpanned(String text) {
		// A null text is treated as a miss.
		return text == null ? null : spannedCache.get(text);
	}

	public void putSpanned(String text, Spanned spanned) {
		// Null keys and values are skipped because LruCache.put throws on null.
		if (text != null && spanned != null) {
			spannedCache.put(text, spanned);
		}
	}

	/** Keeps what was typed, pictures included, as the Spanned of text. */
	public void cacheSpannable(String text, Editable typed) {
		if (typed != null) {
			// SpannableString copies the text and its spans, so later edits to the Editable do not
			// change the cached entry.
			putSpanned(text, new SpannableString(typed));
		}
	}
}
