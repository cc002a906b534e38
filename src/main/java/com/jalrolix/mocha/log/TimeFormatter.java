package com.jalrolix.mocha.log;

import java.text.DecimalFormat;

public class TimeFormatter {

	/**
	 * "#00" pads to at least two digits, so 5 gives "05" and 123 gives "123".
	 */
	public static String formatTwoDigits(int time) {
		DecimalFormat formatter = new DecimalFormat("#00");
		return formatter.format(time);
	}


    /**
     * Milliseconds to mm:ss, for example 125000 gives "02:05". Minutes are not capped, so 6000000
     * gives "100:00".
     */
    public static String formatDuration(long time) {
        int s = (int) (time / 1000);
        int m = s / 60;
        s %= 60;
        return formatTwoDigits(m) + ":" + formatTwoDigits(s);
    }
}
