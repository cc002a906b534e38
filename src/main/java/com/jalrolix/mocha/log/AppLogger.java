/*
 * Static facade that forwards each call to LogWriter, so call sites depend only on this class.
 * Each method passes the tag and message, and the throwable where one is given, to the matching
 * LogWriter call.
 */
package com.jalrolix.mocha.log;

import com.jalrolix.logging.LogWriter;

public class AppLogger {

    public static void info(String tag, String message) {
        LogWriter.info(tag, message);
    }

    public static void info(String tag, String message, Throwable throwable) {
        LogWriter.info(tag, message, throwable);
    }

    /**
     * Sets the flag and then calls applyDebugFlag so the new value takes effect.
     */
    public static void setDebugEnabled(boolean config) {
        LogWriter.debugEnabled = config;
        LogWriter.applyDebugFlag();
    }

    public static void error(String tag, String message) {
        LogWriter.error(tag, message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        LogWriter.error(tag, message, throwable);
    }

    public static void warn(String tag, String message) {
        LogWriter.warn(tag, message);
    }

    public static void warn(String tag, String message, Throwable throwable) {
        LogWriter.warn(tag, message, throwable);
    }

    public static void verbose(String tag, String message) {
        LogWriter.verbose(tag, message);
    }

    /**
     * This overload and debug both go through logFormat with an empty argument array, not a
     * level-named call.
     */
    public static void verbose(String tag, String message, Throwable throwable) {
        LogWriter.logFormat(tag, message, throwable, new Object[0]);
    }

    public static void debug(String tag, String message) {
        LogWriter.logFormat(tag, message, new Object[0]);
    }

    /**
     * This method, logError and warnException are aliases that delegate to error or warn.
     */
    public static void e(String tag, String message, Exception exception) {
        error(tag, message, exception);
    }

    public static void logError(String tag, String message) {
        error(tag, message);
    }

    public static void warnException(String tag, String message, Exception exception) {
        warn(tag, message, exception);
    }
}
