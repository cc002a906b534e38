/*
 * Holds logging constants: a tag, a Mocha folder under external storage that is resolved when the
 * class loads, and a date format. log(tag, msg) has an empty body.
 */
package com.jalrolix.util;

import android.os.Environment;

import java.text.SimpleDateFormat;

public class FileLog {
    public static final String TAG = "b";
    public static final String STORAGE_DIR = Environment.getExternalStorageDirectory()
            .getPath() + "/Mocha";
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");

    public static void log(String tag, String msg) {
    }
}
