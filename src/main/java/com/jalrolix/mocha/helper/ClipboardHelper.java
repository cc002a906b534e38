/*
 * Gathers static and instance helpers for the clipboard, accent-free search keys, name cleanup,
 * HTML building and number parsing with defaults. Many methods are aliases that forward to one
 * core method: the search forms go to normalizeText, the bold-name forms to boldText and the
 * escapes to escapeText. Instance methods are reached through the lazily created singleton from
 * getInstance. They keep no state, so any instance behaves the same.
 */
package com.jalrolix.mocha.helper;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.util.Patterns;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;

/**
 * The clipboard and the text helpers around names: accent-free search keys, HTML-safe names
 * for the bold name spans, number parsing with defaults.
 */
public class ClipboardHelper {
	private static ClipboardHelper instance;

	/**
	 * Synchronized so two threads asking at once get the same single instance.
	 */
	public static synchronized ClipboardHelper getInstance() {
		if (instance == null) {
			instance = new ClipboardHelper();
		}
		return instance;
	}

	// ---- the clipboard ----

	public static void copyToClipboard(Context context, String text) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// With no clipboard service the copy is skipped without notice; a null text is copied as
		// empty.
		if (clipboard != null) {
			clipboard.setPrimaryClip(ClipData.newPlainText("text", text == null ? "" : text));
		}
	}

	/** The clipboard's first text, or null when it holds none. */
	public static String getClipboardText(Context context) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard == null || !clipboard.hasPrimaryClip()) {
			return null;
		}
		ClipData clip = clipboard.getPrimaryClip();
		if (clip == null || clip.getItemCount() == 0) {
			return null;
		}
		// coerceToText turns a non-text item such as a URI into text where it can.
		CharSequence text = clip.getItemAt(0).coerceToText(context);
		return text == null ? null : text.toString();
	}

	/** The text typed in a tag box, trimmed; "" for none. */
	public static String getRawText(String text) {
		return text == null ? "" : text.trim();
	}

	// ---- accents and search keys ----

	/** Letters without their accents (Vietnamese đ/Đ to d/D). */
	public static String convertToAscii(String text) {
		if (text == null) {
			return null;
		}
		// NFD splits accented letters into a base letter plus combining marks, which the \p{M}
		// pattern removes. "Đức" becomes "Đuc", and the replaces make it "Duc", since Đ has no
		// decomposition.
		String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
		return decomposed.replaceAll("\\p{M}+", "").replace('\u0111', 'd').replace('\u0110', 'D');
	}

	public String removeAccent(String text) {
		return convertToAscii(text);
	}

	/** The search form of a text: accent-free, lower case, single spaces, trimmed. */
	public String normalizeText(String text) {
		if (text == null) {
			return null;
		}
		// Example: "  Bánh   Mì " gives "banh mi". Locale.US keeps lower-casing the same whatever
		// the device locale.
		return convertToAscii(text).toLowerCase(Locale.US).replaceAll("\\s+", " ").trim();
	}

	public String normalize(String text) {
		return normalizeText(text);
	}

	public String normalizeSearchText(String text) {
		return normalizeText(text);
	}

	public String toUnicodeName(String name) {
		return normalizeText(name);
	}

	public String convertNameToUnicode(String name) {
		return normalizeText(name);
	}

	/** The sort key of a name or id. */
	public String getValue(String text) {
		// Unlike normalizeText, null gives "", so sorting never meets a null key.
		return text == null ? "" : normalizeText(text);
	}

	/** A typed name with its white space collapsed and trimmed. */
	public String normalizeName(String name) {
		if (name == null) {
			return null;
		}
		return name.replaceAll("\\s+", " ").trim();
	}

	public String getDisplayName(String name) {
		return normalizeName(name);
	}

	/** Spaces collapsed and line ends kept, as a draft or name is saved. */
	public String convertText(String text) {
		if (text == null) {
			return null;
		}
		// Only spaces and tabs collapse, so "a  \t b\nc " becomes "a b\nc". Inner line ends are
		// kept, though trim drops those at the edges.
		return text.replaceAll("[ \\t]+", " ").trim();
	}

	/** Drops the styling spans (pasted bold, colour ...) from typed text; emoticon images stay. */
	public void processText(Editable text) {
		if (text == null) {
			return;
		}
		// ImageSpan is itself a CharacterStyle, so the type check inside the loop has to skip it.
		CharacterStyle[] spans = text.getSpans(0, text.length(), CharacterStyle.class);
		for (CharacterStyle span : spans) {
			if (!(span instanceof android.text.style.ImageSpan)) {
				text.removeSpan(span);
			}
		}
	}

	// ---- HTML ----

	public static String escapeText(String text) {
		return text == null ? "" : TextUtils.htmlEncode(text);
	}

	public String escapeHtml(String text) {
		return escapeText(text);
	}

	/** Plain text made HTML: escaped, web addresses as links, line ends as <br/>. */
	public String formatText(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder html = new StringBuilder();
		Matcher matcher = Patterns.WEB_URL.matcher(text);
		// last marks the end of the previous match; the text between matches is escaped as plain
		// text.
		int last = 0;
		while (matcher.find()) {
			String url = matcher.group();
			String href = url.contains("://") ? url : "http://" + url;
			html.append(escapeText(text.substring(last, matcher.start())));
			html.append("<a href=\"").append(escapeText(href)).append("\">").append(escapeText(url)).append("</a>");
			last = matcher.end();
		}
		html.append(escapeText(text.substring(last)));
		// Line ends are replaced after escaping, so the inserted <br/> tags are not escaped.
		return html.toString().replace("\n", "<br/>");
	}

	public static String boldText(String name) {
		return "<b>" + escapeText(name) + "</b>";
	}

	public static String highlightName(String name) {
		return boldText(name);
	}

	public static String formatHtmlName(String name) {
		return boldText(name);
	}

	public static String formatUserName(String name) {
		return boldText(name);
	}

	public static String formatSharedText(String name) {
		return boldText(name);
	}

	public static String formatDisplayName(String name) {
		return boldText(name);
	}

	/** A name put into a message text: trimmed, "" for none. */
	public static String getNameForDisplay(String name) {
		return name == null ? "" : name.trim();
	}

	/** At most max characters, the cut marked with "...". */
	public static String truncateName(String name, int max) {
		// Example: ("Sunflower", 4) gives "Sunf..."; the result can be up to three characters
		// longer than max.
		if (name == null || max <= 0 || name.length() <= max) {
			return name;
		}
		return name.substring(0, max) + "...";
	}

	/** A badge count: "99+" above 99. */
	public static String formatCount(int count) {
		// 150 gives "99+" and 99 gives "99".
		return count > 99 ? "99+" : String.valueOf(count);
	}

	/** A link with its scheme: "http://" added when it has none; null and "" stay. */
	public static String normalizeUrl(String url) {
		if (TextUtils.isEmpty(url)) {
			return url;
		}
		String value = url.trim();
		if (!value.matches("^[a-zA-Z][a-zA-Z0-9+.\\-]*://.*")) {
			value = "http://" + value;
		}
		return value;
	}

	// ---- kinds of text ----

	public static int countLetters(String text) {
		if (text == null) {
			return 0;
		}
		int count = 0;
		for (int i = 0; i < text.length(); i++) {
			if (Character.isLetter(text.charAt(i))) {
				count++;
			}
		}
		return count;
	}

	/** 0 for a text of digits (with '+', spaces, dots, dashes or brackets), 1 for anything else. */
	public static int getInputType(String text) {
		if (TextUtils.isEmpty(text)) {
			return 1;
		}
		// Example: "+1 (23) 45-6" gives 0 and "12a" gives 1; the + is allowed only at the start.
		return text.trim().matches("\\+?[0-9 .\\-()]+") ? 0 : 1;
	}

	public static int checkNumberType(String text) {
		return getInputType(text);
	}

	// ---- numbers ----

	public static int parseInt(String text, int defaultValue) {
		// Catching Exception also covers a null text, whose trim throws, so null returns the
		// default just like "4x"; " 42 " parses to 42.
		try {
			return Integer.parseInt(text.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static int parseIntOrDefault(String text, int defaultValue) {
		return parseInt(text, defaultValue);
	}

	public static long parseLong(String text, long defaultValue) {
		try {
			return Long.parseLong(text.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static long parseLongOrDefault(String text, long defaultValue) {
		return parseLong(text, defaultValue);
	}

	public static double parseDouble(String text, double defaultValue) {
		try {
			return Double.parseDouble(text.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}
}
