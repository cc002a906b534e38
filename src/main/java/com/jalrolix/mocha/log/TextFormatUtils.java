/*
 * Static, stateless helpers that turn values into display text. Hashing goes to Md5Hasher and
 * durations go to TimeFormatter. Masking hides the last three characters, and compact counts use
 * K, M or B with one truncated decimal. The percent helpers convert between a progress percent and
 * a position, and dp values are rounded to the nearest pixel.
 */
package com.jalrolix.mocha.log;

import android.content.res.Resources;
import android.text.TextUtils;

import com.jalrolix.mocha.helper.ClipboardHelper;
import com.jalrolix.mocha.helper.PhoneNumberHelper;
import com.jalrolix.mocha.helper.crypto.Md5Hasher;

import java.util.Locale;

/**
 * Texts shown for numbers, durations and phone numbers, and the sizes of dimensions.
 */
public class TextFormatUtils {

	/** MD5 of the text as 32 hex digits (crypto/Md5Hasher). */
	public static String md5(String text) {
		return Md5Hasher.md5Hex(text);
	}

	/** The URL-decoded text hashed as Md5Hasher.decodeAndHash does. */
	public static String hashDecodedUrl(String url) {
		return Md5Hasher.decodeAndHash(url);
	}

	/** A phone number with its last three characters hidden: "67077123456" gives "67077123***". */
	public static String maskString(String text) {
		// Null, empty or short texts show no characters at all: "123" gives "***".
		if (TextUtils.isEmpty(text) || text.length() <= 3) {
			return "***";
		}
		return text.substring(0, text.length() - 3) + "***";
	}

	public static String formatMsisdn(String msisdn) {
		return maskString(msisdn);
	}

	/** A phone number in international format, as PhoneNumberHelper shows it. */
	public static String formatPhoneDisplay(String number) {
		return PhoneNumberHelper.getInstance().getDisplayNumber(null, number);
	}

	/** 999 stays "999", 1500 gives "1.5K", 2300000 gives "2.3M", 1000000000 gives "1B". */
	public static String formatCompactNumber(long value) {
		if (value < 1000) {
			return String.valueOf(value);
		}
		String[] units = {"K", "M", "B"};
		double scaled = value;
		int unit = -1;
		// The loop stops at "B", so 5,000,000,000,000 gives "5000B". For 2,300,000 it divides
		// twice (2300, then 2.3) and ends on "M".
		while (scaled >= 1000 && unit < units.length - 1) {
			scaled /= 1000;
			unit++;
		}
		// The decimal is cut off, not rounded: 1999 gives 1.999, then 19.99, floored to 19, so
		// "1.9K" rather than "2K".
		double rounded = Math.floor(scaled * 10) / 10;
		// Whole results drop ".0": 1,000,000,000 scales to 1.0 and prints as "1B". Locale.US keeps
		// a dot as the decimal separator.
		String number = rounded == Math.floor(rounded)
				? String.valueOf((long) rounded)
				: String.format(Locale.US, "%.1f", rounded);
		return number + units[unit];
	}

	public static String formatCount(long value) {
		return formatCompactNumber(value);
	}

	/** Milliseconds as mm:ss. */
	public static String formatDuration(long millis) {
		return TimeFormatter.formatDuration(millis);
	}

	public static String formatDuration(int millis) {
		return TimeFormatter.formatDuration((long) millis);
	}

	/** current as a whole percent of duration; 0 when duration is 0 or less. */
	public static int calcPercent(long current, int duration) {
		if (duration <= 0) {
			return 0;
		}
		// The multiplication is done in long: 30,000 of 120,000 gives 25. The result can pass 100
		// when current is larger than duration.
		return (int) (current * 100 / duration);
	}

	/** The position a percent stands for in duration. */
	public static int getPercentValue(int percent, int duration) {
		// The cast to long comes before the multiplication, so a duration of 30,000,000 at 100
		// percent (3,000,000,000) does not overflow int.
		return (int) ((long) duration * percent / 100);
	}

	public static int progressToPosition(int percent, int duration) {
		return getPercentValue(percent, duration);
	}

	public static int dpToPx(int dp, Resources resources) {
		// Adding 0.5 before truncating rounds to the nearest pixel, as in ImageGetterProvider.
		return (int) (dp * resources.getDisplayMetrics().density + 0.5f);
	}

	/** A dimension resource in pixels. */
	public static int dimensionToDp(int dimenRes, Resources resources) {
		return resources.getDimensionPixelSize(dimenRes);
	}

	/** Text without accents (search form). */
	public static String normalizeText(String text) {
		// Null becomes an empty string instead of being passed on.
		return text == null ? "" : ClipboardHelper.convertToAscii(text);
	}

	public static String removeVietnameseAccents(String text) {
		return normalizeText(text);
	}
}
