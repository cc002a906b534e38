/*
 * Parses decimal strings into an int or a long. Null, empty or malformed input returns the
 * caller's default, and a parse failure is logged.
 */
package com.jalrolix.util;

import android.text.TextUtils;

import com.jalrolix.mocha.log.AppLogger;

public class ParseUtils {

    private static final String TAG = "a";

    public static int parseIntOr(String data, int defaultValue) {
        int num = defaultValue;
        if (TextUtils.isEmpty(data)) {
            return defaultValue;
        }
        try {
            // Out-of-range text such as 3000000000 throws NumberFormatException, so num keeps the
            // default.
            num = Integer.valueOf(data);
        } catch (NumberFormatException e) {
            AppLogger.error(TAG, "NumberFormatException", e);
        }
        return num;
    }

    public static long parseLongOr(String data, long defaultValue) {
        if (TextUtils.isEmpty(data)) {
            return defaultValue;
        }
        try {
            // For example, "12x" fails here and the default is returned after logging.
            return Long.parseLong(data);
        } catch (NumberFormatException e) {
            AppLogger.error(TAG, "NumberFormatException", e);
        }
        return defaultValue;
    }
}
