/*
 * A static gate in front of android.util.Log: info, verbose and logFormat check the private
 * writeDebug copy, and warn and error do not. Setting debugEnabled is only a request, and it takes
 * effect when applyDebugFlag copies it into writeDebug, so set the field first and then apply it.
 * Every message goes through String.valueOf, so a null message is written as the text "null".
 */
package com.jalrolix.logging;

import android.util.Log;

/**
 * Writes the app's log lines to the platform log. Info, verbose and debug lines are written only
 * while debug output is on; warnings and errors are always written.
 */
public class LogWriter {
    /**
     * Both flags start true, so debug lines are written until applyDebugFlag copies a false here.
     */
    public static boolean debugEnabled = true;
    private static boolean writeDebug = true;

    /**
     * Takes the value of debugEnabled into effect.
     */
    public static void applyDebugFlag() {
        writeDebug = debugEnabled;
    }

    public static void info(String tag, String message) {
        if (writeDebug) Log.i(tag, String.valueOf(message));
    }

    public static void info(String tag, String message, Throwable throwable) {
        if (writeDebug) Log.i(tag, String.valueOf(message), throwable);
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, String.valueOf(message), throwable);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void warn(String tag, String message, Throwable throwable) {
        Log.w(tag, String.valueOf(message), throwable);
    }

    public static void verbose(String tag, String message) {
        if (writeDebug) Log.v(tag, String.valueOf(message));
    }

    public static void logFormat(String tag, String message, Object... args) {
        logFormat(tag, message, null, args);
    }

    /**
     * Formats message with args (when there are any) and writes it at debug level.
     */
    public static void logFormat(String tag, String message, Throwable throwable, Object... args) {
        if (!writeDebug) return;
        // Formatting happens only with at least one arg and a non-null message: logFormat(tag, "%d
        // rows", 3) writes "3 rows", while "100%" with no args is written as it stands.
        String text = (args == null || args.length == 0 || message == null) ? String.valueOf(message)
                : String.format(message, args);
        if (throwable != null) {
            Log.d(tag, text, throwable);
        } else {
            Log.d(tag, text);
        }
    }
}
