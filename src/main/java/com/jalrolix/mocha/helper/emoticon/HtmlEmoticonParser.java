/*
 * Maps emoticon codes to asset pictures in both directions and builds the bundled sticker set.
 * Three index-aligned arrays tie each emoticon's picture name, text code and asset path together.
 * toHtml scans escaped text for codes, and toText reads ImageSpan sources back into codes.
 * toEmoticonSpanned builds one span whose source is the picture name, so toText can reverse it.
 * Sticker items are built from an id, and the first VOICE_STICKER_COUNT ids also get a sound path.
 */
package com.jalrolix.mocha.helper.emoticon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import com.jalrolix.mocha.database.model.StickerItem;

/**
 * Emoticons in message text and the bundled sticker set (collection -1).
 * <p>
 * A message carries an emoticon as its text code (":)"); the screen shows it as the picture
 * assets/emoticons/NAME.png. toHtml turns the codes of an HTML-escaped text into
 * &lt;img src="NAME"/&gt; for Html.fromHtml with ImageGetterProvider's getter; toText turns the
 * pictures of typed text back into their codes.
 * <p>
 * Bundled sticker ID lies at assets/stickers/default/ID.png, its sound (voice stickers) at
 * assets/stickers/default/ID.mp3.
 */
public class HtmlEmoticonParser {
	public static final String EMOTICON_ASSET_DIR = "emoticons/";
	public static final String STICKER_ASSET_DIR = "stickers/default/";
	public static final int DEFAULT_COLLECTION_ID = -1;
	/**
	 * Ids 1 to 12 exist; getDefaultSticker rejects any id outside that range.
	 */
	private static final int DEFAULT_STICKER_COUNT = 12;
	/**
	 * Ids up to this count also get an .mp3 voice path.
	 */
	private static final int VOICE_STICKER_COUNT = 4;

	/** Emoticon picture names, index-aligned with emoticonCodes and emoticonPaths. */
	public static final String[] emoticonNames = {
			"smile", "sad", "laugh", "wink", "tongue", "surprised", "cry", "angry",
			"cool", "kiss", "love", "confused", "sleepy", "angel", "devil", "thumbs_up"};
	/** The text each emoticon is written as. */
	public static final String[] emoticonCodes = {
			":)", ":(", ":D", ";)", ":P", ":O", ":'(", ":@",
			"B)", ":*", "<3", ":S", "|)", "O:)", "3:)", "(y)"};
	/** Asset path of each emoticon picture. */
	public static final String[] emoticonPaths = buildEmoticonPaths();

	/** Asset paths of the bundled stickers, by id 1..n. */
	public static final String[] defaultStickerPaths = buildStickerPaths();
	/** The bundled stickers; the first VOICE_STICKER_COUNT also have a sound. */
	public static final StickerItem[] RECENT_COLLECTION_STICKERS = buildDefaultStickers(DEFAULT_STICKER_COUNT);
	/** What the recent list holds before anything is used. */
	public static final StickerItem[] DEFAULT_RECENT_STICKERS = buildDefaultStickers(8);
	/** The stickers with a sound. */
	public static final StickerItem[] VOICE_STICKERS = buildDefaultStickers(VOICE_STICKER_COUNT);
	/** Sticker ids of the quick-reply buttons. */
	public static final int[] QUICK_STICKER_IDS = {1, 2, 3, 4};

	/**
	 * Runs during class initialization and reads emoticonNames, so that array must be declared
	 * above the field that calls this method. If it were declared later, it would still be null
	 * here.
	 */
	private static String[] buildEmoticonPaths() {
		String[] paths = new String[emoticonNames.length];
		for (int i = 0; i < paths.length; i++) {
			paths[i] = EMOTICON_ASSET_DIR + emoticonNames[i] + ".png";
		}
		return paths;
	}

	private static String[] buildStickerPaths() {
		String[] paths = new String[DEFAULT_STICKER_COUNT];
		for (int i = 0; i < paths.length; i++) {
			// Index 0 holds sticker id 1, so the path for id n is at n - 1.
			paths[i] = STICKER_ASSET_DIR + (i + 1) + ".png";
		}
		return paths;
	}

	private static StickerItem buildDefaultSticker(int id) {
		StickerItem item = new StickerItem();
		item.setItemId(id);
		item.setCollectionId(DEFAULT_COLLECTION_ID);
		item.setType("image");
		item.setImagePath(STICKER_ASSET_DIR + id + ".png");
		// The download flags are set to true because the files ship in the app's assets.
		item.setDownloadImage(true);
		if (id <= VOICE_STICKER_COUNT) {
			item.setVoicePath(STICKER_ASSET_DIR + id + ".mp3");
			item.setDownloadVoice(true);
		}
		return item;
	}

	private static StickerItem[] buildDefaultStickers(int count) {
		StickerItem[] items = new StickerItem[count];
		for (int i = 0; i < count; i++) {
			items[i] = buildDefaultSticker(i + 1);
		}
		return items;
	}

	/** A bundled sticker, or null for an id outside the set. */
	public static StickerItem getDefaultSticker(int stickerId) {
		if (stickerId < 1 || stickerId > DEFAULT_STICKER_COUNT) {
			return null;
		}
		// Each call builds a new item, so callers can change it without touching the shared
		// arrays.
		return buildDefaultSticker(stickerId);
	}

	public static StickerItem getDefaultStickerItem(int stickerId) {
		return getDefaultSticker(stickerId);
	}

	// ---- emoticons ----

	/** The index of the emoticon by its name or asset path, -1 if none. */
	private static int indexOf(String nameOrPath) {
		if (nameOrPath == null) {
			return -1;
		}
		for (int i = 0; i < emoticonNames.length; i++) {
			// Matches either form because a span source can be a bare name, as toEmoticonSpanned
			// sets it, or an asset path.
			if (emoticonNames[i].equals(nameOrPath) || emoticonPaths[i].equals(nameOrPath)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * An HTML-escaped text with each emoticon code replaced by its picture tag. The longest code
	 * wins where codes overlap ("O:)" before ":)").
	 */
	public static String toHtml(String escapedText) {
		if (TextUtils.isEmpty(escapedText)) {
			// null gives ""; an empty string is returned as it is.
			return escapedText == null ? "" : escapedText;
		}
		String[] escapedCodes = new String[emoticonCodes.length];
		for (int i = 0; i < emoticonCodes.length; i++) {
			// The codes are escaped the same way as the input, so "<3" is matched as "&lt;3"; a
			// raw code would never appear in escaped text.
			escapedCodes[i] = TextUtils.htmlEncode(emoticonCodes[i]);
		}
		StringBuilder out = new StringBuilder();
		int pos = 0;
		while (pos < escapedText.length()) {
			int best = -1;
			// Every code is tried at each position and the longest match is kept; on a tie, the
			// lower index wins.
			for (int i = 0; i < escapedCodes.length; i++) {
				if (escapedText.startsWith(escapedCodes[i], pos)
						&& (best == -1 || escapedCodes[i].length() > escapedCodes[best].length())) {
					best = i;
				}
			}
			if (best >= 0) {
				out.append("<img src=\"").append(emoticonNames[best]).append("\"/>");
				// Skips the whole escaped code so its characters are not matched again; unmatched
				// characters are copied one at a time.
				pos += escapedCodes[best].length();
			} else {
				out.append(escapedText.charAt(pos));
				pos++;
			}
		}
		return out.toString();
	}

	public static String textToHtml(String escapedText) {
		return toHtml(escapedText);
	}

	/** Typed text with each emoticon picture written back as its code. */
	public static String toText(Editable text) {
		if (text == null) {
			return "";
		}
		ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
		if (spans.length == 0) {
			return text.toString();
		}
		StringBuilder out = new StringBuilder(text.toString());
		// right to left, so earlier offsets stay valid
		java.util.Arrays.sort(spans, (a, b) -> text.getSpanStart(b) - text.getSpanStart(a));
		for (ImageSpan span : spans) {
			int index = indexOf(span.getSource());
			// Spans whose source names no emoticon are skipped, leaving their underlying text as
			// it is.
			if (index < 0) {
				continue;
			}
			int start = text.getSpanStart(span);
			int end = text.getSpanEnd(span);
			// Replaces exactly the characters the span covers. The code's length can differ from
			// theirs, which is why the later spans are handled first.
			out.replace(start, end, emoticonCodes[index]);
		}
		return out.toString();
	}

	public static String spannedToText(Editable text) {
		return toText(text);
	}

	/** The emoticon (by name or asset path) as its code carrying the picture at the text size. */
	public static Spanned toEmoticonSpanned(Context context, String emoticon, float textSize) {
		int index = indexOf(emoticon);
		if (index < 0) {
			// An unknown emoticon comes back as plain text of its own name, with no picture.
			return new SpannableString(emoticon == null ? "" : emoticon);
		}
		SpannableString span = new SpannableString(emoticonCodes[index]);
		// The picture is loaded by file name through ImageGetterProvider; when that gives null,
		// the code stays as plain text.
		Bitmap bitmap = ImageGetterProvider.getInstance(context).getBitmap(emoticonNames[index] + ".png");
		if (bitmap != null) {
			BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
			// The picture is a square at 1.2 times the text size, so 20 px text gives a 24 px
			// icon.
			int size = (int) (textSize * 1.2f);
			drawable.setBounds(0, 0, size, size);
			// The span's source is the emoticon name, which toText later turns back into the code.
			span.setSpan(new ImageSpan(drawable, emoticonNames[index]), 0, span.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return span;
	}
}
