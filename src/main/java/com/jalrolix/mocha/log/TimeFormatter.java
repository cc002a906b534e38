package com.jalrolix.mocha.log;

import java.text.DecimalFormat;

public class TimeFormatter {
	private long startTime;
	private long stopTime;
	private boolean running;

	/** Starts (or restarts) the stopwatch. */
	public void start() {
		startTime = System.currentTimeMillis();
		stopTime = 0;
		running = true;
	}

	/** Stops the stopwatch; the elapsed time stays fixed from here. */
	public void stop() {
		if (running) {
			stopTime = System.currentTimeMillis();
			running = false;
		}
	}

	/** Milliseconds since start, up to stop once stopped; 0 if never started. */
	public long getElapsedMillis() {
		if (startTime == 0) {
			return 0;
		}
		return (running ? System.currentTimeMillis() : stopTime) - startTime;
	}

	/** Whole seconds since start (up to stop). */
	public long getDuration() {
		return getElapsedMillis() / 1000;
	}

	/** The elapsed time as mm:ss. */
	public String getFormattedTime() {
		return formatDuration(getElapsedMillis());
	}

	/**
	 * Seconds as text: with secondsOnly the plain count of seconds (89 gives "89"), otherwise
	 * mm:ss (89 gives "01:29").
	 */
	public static String formatDuration(boolean secondsOnly, long seconds) {
		if (seconds < 0) {
			seconds = 0;
		}
		if (secondsOnly) {
			return String.valueOf(seconds);
		}
		return formatDuration(seconds * 1000);
	}

	public static String format(boolean secondsOnly, long seconds) {
		return formatDuration(secondsOnly, seconds);
	}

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
