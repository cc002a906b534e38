/*
 * Static time helpers: clock readings, conversion of server times given in seconds or
 * milliseconds, elapsed-time tests, birthday parsing and formatting, age arithmetic, and the texts
 * shown for times and durations. Birthdays travel as dd/MM/yyyy text or as epoch milliseconds.
 * parseBirthday accepts both and returns -1 for anything else, and the formatters and getAge treat
 * -1 as unknown. Calendar tests use the device's default time zone, and relative texts come from
 * DateUtils in the device language.
 */
package com.jalrolix.mocha.helper;

import android.content.res.Resources;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.log.TimeFormatter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Time helpers: the clock, birthday strings and the texts shown for times and durations.
 * Birthdays are written as dd/MM/yyyy; the date picker's d/M/yyyy parses as well.
 */
public class TimeHelper {
	public static final String BIRTHDAY_FORMAT = "dd/MM/yyyy";
	/** Facebook's user birthday field is MM/dd/yyyy. */
	public static final String FACEBOOK_BIRTHDAY_FORMAT = "MM/dd/yyyy";
	/** How long a stranger-music room waits for an accept. */
	public static final long WAITING_ACCEPT_TIMEOUT = 60 * 1000L;
	/** Lists fetched within this window are not fetched again. */
	public static final long RECENT_UPDATE_WINDOW = 24 * 60 * 60 * 1000L;
	/**
	 * Used for day arithmetic in daysSince and in the yesterday test; it is a fixed 24 hours,
	 * whatever the calendar day's length.
	 */
	private static final long ONE_DAY = 24 * 60 * 60 * 1000L;

	private TimeHelper() {
	}

	// ---- the clock ----

	public static long getCurrentTime() {
		return System.currentTimeMillis();
	}

	public static long getCurrentTimeMillis() {
		return System.currentTimeMillis();
	}

	public static long now() {
		return System.currentTimeMillis();
	}

	public static long getTime() {
		return System.currentTimeMillis();
	}

	public static long getTimestamp() {
		return System.currentTimeMillis();
	}

	/** A time sent in seconds, as milliseconds. */
	public static long toMillis(long seconds) {
		return seconds * 1000L;
	}

	/** A time sent in seconds or milliseconds, as milliseconds; 0 or less gives 0. */
	public static long normalizeTime(long time) {
		if (time <= 0) {
			return 0;
		}
		// Values below 100000000000 are read as seconds, so 1500000000 becomes 1500000000000,
		// while a value already in milliseconds is kept.
		return time < 100000000000L ? time * 1000L : time;
	}

	/** An interval sent as text (milliseconds); 0 when empty or not a number. */
	public static long parseTime(String interval) {
		if (TextUtils.isEmpty(interval)) {
			return 0;
		}
		try {
			// Trimmed first, so " 3000 " gives 3000. A decimal, other text or an overflowing value
			// gives 0.
			return Long.parseLong(interval.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// ---- comparisons ----

	public static boolean isToday(long time) {
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(time);
		Calendar today = Calendar.getInstance();
		// Compares calendar days in the default time zone, not a 24-hour span, so 23:59 yesterday
		// is not today even one minute later.
		return then.get(Calendar.YEAR) == today.get(Calendar.YEAR)
				&& then.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
	}

	/** More than period has gone by since last. */
	public static boolean isOverdue(long last, long period) {
		return getCurrentTime() - last > period;
	}

	/** time lies more than range away from now. */
	public static boolean isPassedRange(long time, long range) {
		// Uses the absolute difference, so a time more than range in the future also counts.
		return Math.abs(getCurrentTime() - time) > range;
	}

	public static boolean isTimeout(long start, long timeout) {
		return getCurrentTime() - start > timeout;
	}

	/** A waiting time stamp older than WAITING_ACCEPT_TIMEOUT; a stamp of 0 or less is expired. */
	public static boolean isExpired(long since) {
		// With WAITING_ACCEPT_TIMEOUT at 60000, a wait started 61 seconds ago has expired and one
		// started exactly 60 seconds ago has not.
		return since <= 0 || getCurrentTime() - since > WAITING_ACCEPT_TIMEOUT;
	}

	public static boolean isRecentlyUpdated(long lastUpdate) {
		if (lastUpdate <= 0) {
			return false;
		}
		long diff = getCurrentTime() - lastUpdate;
		// A future lastUpdate gives a negative diff and counts as not recent, so a clock that
		// moved back leads to a fetch rather than a skip.
		return diff >= 0 && diff < RECENT_UPDATE_WINDOW;
	}

	public static boolean isIntervalPassed(long last, long now, long interval) {
		// Uses >=, unlike the strict > in isOverdue, so exactly one interval counts as passed.
		return now - last >= interval;
	}

	public static boolean exceedsTimeOffset(long first, long second, long offset) {
		return Math.abs(second - first) > offset;
	}

	// ---- birthdays and ages ----

	/** A birthday text (dd/MM/yyyy, d/M/yyyy) or a number of milliseconds; -1 when unreadable. */
	public static long parseBirthday(String text) {
		if (TextUtils.isEmpty(text)) {
			return -1;
		}
		String value = text.trim();
		// A digits-only value is taken as epoch milliseconds; one too long for a long gives -1.
		if (value.matches("-?\\d+")) {
			try {
				return Long.parseLong(value);
			} catch (NumberFormatException e) {
				return -1;
			}
		}
		SimpleDateFormat format = new SimpleDateFormat(BIRTHDAY_FORMAT, Locale.US);
		// Strict parsing rejects impossible dates, such as day 31 in February, instead of rolling
		// them into the next month. d/M/yyyy still parses because numeric fields accept one or two
		// digits.
		format.setLenient(false);
		try {
			// The result is midnight of that day in the default time zone.
			return format.parse(value).getTime();
		} catch (ParseException e) {
			return -1;
		}
	}

	public static long parseDate(String text) {
		return parseBirthday(text);
	}

	public static long getBirthdayTime(String text) {
		return parseBirthday(text);
	}

	public static String formatBirthday(long time) {
		return new SimpleDateFormat(BIRTHDAY_FORMAT, Locale.US).format(new Date(time));
	}

	/** A birthday text or millisecond string shown as dd/MM/yyyy; "" when unreadable. */
	public static String formatBirthday(String text) {
		long time = parseBirthday(text);
		// -1 is the unreadable marker, so the text "-1" also shows as empty.
		return time == -1 ? "" : formatBirthday(time);
	}

	public static String formatBirthdayMillis(long time) {
		return formatBirthday(time);
	}

	public static String formatBirthdayText(String text) {
		return formatBirthday(text);
	}

	public static String toBirthdayString(long time) {
		return formatBirthday(time);
	}

	public static String toDisplayDate(String text) {
		return formatBirthday(text);
	}

	public static String formatDate(String text) {
		return formatBirthday(text);
	}

	public static String formatDate(long time) {
		return formatBirthday(time);
	}

	/** MM/dd/yyyy (or MM/dd without a year) to dd/MM/yyyy; null when unreadable. */
	public static String formatFacebookBirthday(String text) {
		if (TextUtils.isEmpty(text)) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat(FACEBOOK_BIRTHDAY_FORMAT, Locale.US);
		format.setLenient(false);
		try {
			// A full MM/dd/yyyy date is tried first. Text with only month and day parses with the
			// formatter's default year 1970, so the result carries that year.
			return formatBirthday(format.parse(text.trim()).getTime());
		} catch (ParseException e) {
			SimpleDateFormat noYear = new SimpleDateFormat("MM/dd", Locale.US);
			noYear.setLenient(false);
			try {
				return formatBirthday(noYear.parse(text.trim()).getTime());
			} catch (ParseException e2) {
				return null;
			}
		}
	}

	/** Whole years from birth to today; 0 for an unknown (-1) or future birthday. */
	public static int getAge(long birth) {
		// Only -1 means unknown; other negative values are times before 1970.
		if (birth == -1) {
			return 0;
		}
		Calendar born = Calendar.getInstance();
		born.setTimeInMillis(birth);
		Calendar today = Calendar.getInstance();
		int age = today.get(Calendar.YEAR) - born.get(Calendar.YEAR);
		// One year comes off when this year's birthday has not come yet. Born on month 5 day 20,
		// on month 5 day 19 the year difference is one too many.
		if (today.get(Calendar.MONTH) < born.get(Calendar.MONTH)
				|| (today.get(Calendar.MONTH) == born.get(Calendar.MONTH)
				&& today.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.DAY_OF_MONTH))) {
			age--;
		}
		// A future birthday gives a negative difference, which is clamped to 0.
		return Math.max(age, 0);
	}

	public static int calculateAge(long birth) {
		return getAge(birth);
	}

	public static int getYearsSince(long time) {
		return getAge(time);
	}

	/** Whole days from time to now (negative for a future time). */
	public static long daysSince(long time) {
		// Integer division truncates toward zero, so 47 hours ago gives 1 and 25 hours ahead gives
		// -1.
		return (getCurrentTime() - time) / ONE_DAY;
	}

	public static int getYear(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		return c.get(Calendar.YEAR);
	}

	// ---- texts ----

	/** HH:mm for today, dd/MM HH:mm this year, dd/MM/yyyy HH:mm before. */
	public static String formatTime(long time) {
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(time);
		String pattern;
		if (isToday(time)) {
			pattern = "HH:mm";
		} else if (then.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
			pattern = "dd/MM HH:mm";
		} else {
			pattern = "dd/MM/yyyy HH:mm";
		}
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
	}

	/** The date a chat separator shows: "today"/"yesterday" in the user's language, else dd/MM/yyyy. */
	public static String formatTime(long time, Resources res) {
		long now = getCurrentTime();
		// If time plus one day falls today, time was yesterday. DateUtils at day resolution then
		// gives the localized today or yesterday text; older times use the birthday pattern.
		if (isToday(time) || isToday(time + ONE_DAY)) {
			return DateUtils.getRelativeTimeSpanString(time, now, DateUtils.DAY_IN_MILLIS).toString();
		}
		return formatBirthday(time);
	}

	/** How long ago a server time was, the server's clock offset (delta = server - device) removed. */
	public static String formatTimeAgo(ApplicationController app, long time, long delta) {
		// Example: server time 10000 with delta 2000 is 8000 on the device clock.
		long localTime = time - delta;
		long now = getCurrentTime();
		if (localTime > now) {
			// A time still ahead of the device clock after the offset is clamped to now, so the
			// text never reads as being in the future.
			localTime = now;
		}
		return DateUtils.getRelativeTimeSpanString(localTime, now, DateUtils.MINUTE_IN_MILLIS).toString();
	}

	public static String formatTime(ApplicationController app, long time, long delta) {
		return formatTimeAgo(app, time, delta);
	}

	public static String formatFeedTime(ApplicationController app, long time, long delta) {
		return formatTimeAgo(app, time, delta);
	}

	/** For "offline %s": one minute's own text under a minute, else the time gone by. */
	public static String formatLastSeen(long lastActive, Resources res) {
		long now = getCurrentTime();
		// Under one minute there is no whole minute to count at this resolution, so a resource
		// string is shown instead.
		if (now - lastActive < DateUtils.MINUTE_IN_MILLIS) {
			return res.getString(R.string.offline_one_minute);
		}
		return DateUtils.getRelativeTimeSpanString(lastActive, now, DateUtils.MINUTE_IN_MILLIS).toString();
	}

	public static String formatDateTime(long time) {
		return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(new Date(time));
	}

	public static String getDateTimeLog(long time) {
		// Locale.US and milliseconds give log stamps the same form on every device.
		return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.US).format(new Date(time));
	}

	/** Seconds as mm:ss. */
	public static String formatDuration(long seconds) {
		// The seconds are passed on as milliseconds.
		return TimeFormatter.formatDuration(seconds * 1000L);
	}

	public static String formatDuration(int seconds) {
		return formatDuration((long) seconds);
	}

	public static String getDurationString(long seconds) {
		return formatDuration(seconds);
	}

	/** position as a whole percent of total; 0 when total is 0 or less. */
	public static int calculatePercent(int position, int total) {
		if (total <= 0) {
			return 0;
		}
		// Multiplied as a long before dividing so position * 100 cannot overflow an int. The
		// result truncates, so 2 of 3 gives 66.
		return (int) (position * 100L / total);
	}
}
