/*
 * Keeps a list of blocked numbers in the block_number table through one shared instance that holds
 * the app's readable and writable database handles. Reads return the first column of each row,
 * while inserts and single deletes use the number column. The query and write methods log database
 * errors and swallow them instead of throwing.
 */
package com.jalrolix.mocha.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.log.AppLogger;

import java.util.ArrayList;

public class BlockNumberDao {
    private static String TAG = ContactDao.class.getSimpleName();
    private static BlockNumberDao instance;
    private SQLiteDatabase readableDatabase;
    private SQLiteDatabase writableDatabase;

    private BlockNumberDao(ApplicationController mApplication) {
        writableDatabase = mApplication.getDbHelper().getWritable();
        readableDatabase = mApplication.getDbHelper().getReadable();
    }

    /**
     * Creates the shared instance on the first call. Later calls return that same instance and
     * ignore their argument, so the first caller's handles are the ones kept.
     */
    public static BlockNumberDao getInstance(ApplicationController mApplication) {
        if (instance == null) {
            instance = new BlockNumberDao(mApplication);
        }
        return instance;
    }

    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }

    }

    /**
     * Returns null rather than an empty list when the handle is missing, when the table has no
     * rows, or when the query throws, so callers must null-check. Otherwise the list holds column
     * 0 of every row in cursor order.
     */
    public ArrayList<String> getAllBlockNumbers() {
        ArrayList<String> blocks = null;
        String sqlQuery = "SELECT * FROM block_number";
        Cursor cursor = null;
        try {
            if (readableDatabase == null) {
                return null;
            }
            cursor = readableDatabase.rawQuery(sqlQuery, null);
            if (cursor != null && cursor.getCount() > 0) {
                blocks = new ArrayList<>();
                if (cursor.moveToFirst()) {
                    do {
                        String block = cursor.getString(0);
                        blocks.add(block);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "getAllContact", e);
        } finally {
            // Closing in finally releases the cursor on both the normal path and the error path.
            closeCursor(cursor);
        }
        return blocks;
    }

    public void insertNumber(String number) {
        try {
            if (writableDatabase == null) {
                return;
            }
            ContentValues value = new ContentValues();
            value.put("number", number);
            // The row id returned by insert is not used, so callers get no signal of whether a row
            // was added.
            writableDatabase.insert("block_number", null, value);
        } catch (Exception e) {
            AppLogger.error(TAG, "insertNumber", e);
        }
    }

    public void deleteAll() {
        try {
            String DELETE_ALL = "DELETE FROM block_number";
            writableDatabase.execSQL(DELETE_ALL);
        } catch (Exception e) {
            AppLogger.error(TAG, "deleteAllTable", e);
        }
    }

    public void deleteNumber(String number) {
        try {
            if (writableDatabase == null) {
                return;
            }
            String where = "number =? ";
            String[] whereArgs = {number};
            // Removes every row whose number equals the argument exactly, so repeated copies of
            // that number all go at once. The value is bound as a parameter.
            writableDatabase.delete("block_number", where, whereArgs);
        } catch (Exception e ){
            AppLogger.error(TAG, "deleteNumber",e);
        }
    }

}
