/*
 * Stores MediaTrack objects in more_app_table. toContentValues writes track fields into that
 * table's columns, and cursorToMoreApp reads them back by position. A single lazily built instance
 * keeps the readable and writable handles opened when it is built. Reads return every row. Writes
 * either add one row inside a transaction or update the row whose app_id equals the track id.
 */
package com.jalrolix.mocha.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.model.MediaTrack;

import java.util.ArrayList;

public class MoreAppDao {
    private static String TAG = "f";
    private static MoreAppDao instance = null;
    private SQLiteDatabase readDatabase;
    private SQLiteDatabase writeDatabase;

    private MoreAppDao(ApplicationController applicationController) {
        readDatabase = applicationController.getDbHelper().getReadableDatabase();
        writeDatabase = applicationController.getDbHelper().getWritableDatabase();
    }

    public static MoreAppDao getInstance(ApplicationController app) {
        if (instance == null)
            instance = new MoreAppDao(app);
        return instance;
    }

    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Reads columns by position in table order. Column 0 is read as a string and parsed, so an id
     * that is not a number throws NumberFormatException, which getAllMoreApps catches. Duration
     * comes from column 5 and rating from column 7, both as ints.
     */
    private MediaTrack cursorToMoreApp(Cursor cursor) {
        MediaTrack moreApp = new MediaTrack();
        moreApp.setTrackId(Integer.parseInt(cursor.getString(0)));
        moreApp.setTitle(cursor.getString(1));
        moreApp.setUrl(cursor.getString(2));
        moreApp.setPath(cursor.getString(3));
        moreApp.setCover(cursor.getString(4));
        moreApp.setDuration(cursor.getInt(5));
        moreApp.setArtist(cursor.getString(6));
        moreApp.setRating(cursor.getInt(7));
        return moreApp;
    }

    /**
     * Each field goes to a fixed column: track id to app_id, title to app_name, url to package,
     * path to link_download, cover to long_des, duration to short_des, artist to link_icon, and
     * rating to state. cursorToMoreApp reads them back in that order.
     */
    private ContentValues toContentValues(MediaTrack moreApp) {
        ContentValues values = new ContentValues();
        values.put("app_id", moreApp.getTrackId());
        values.put("app_name", moreApp.getTitle());
        values.put("package", moreApp.getUrl());
        values.put("link_download", moreApp.getPath());
        values.put("long_des", moreApp.getCover());
        values.put("short_des", moreApp.getDuration());
        values.put("link_icon", moreApp.getArtist());
        values.put("state", moreApp.getRating());
        return values;
    }

    /**
     * Returns null, not an empty list, when there is no handle, the table is empty, or the query
     * throws.
     */
    public ArrayList<MediaTrack> getAllMoreApps() {
        ArrayList<MediaTrack> list = null;
        Cursor cursor = null;
        try {
            if (readDatabase == null)
                return null;

            String SQL = "SELECT * FROM more_app_table";
            cursor = readDatabase.rawQuery(SQL, null);
            if (cursor != null && cursor.getCount() > 0) {
                list = new ArrayList<>();
                if (cursor.moveToFirst()) {
                    do {
                        MediaTrack moreApp = cursorToMoreApp(cursor);
                        list.add(moreApp);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return list;
    }

    /**
     * The single insert runs in its own transaction. setTransactionSuccessful is reached only when
     * insert does not throw, and endTransaction in the finally commits or rolls back to match. The
     * outer catch covers a failing beginTransaction.
     */
    public void insertMoreApp(MediaTrack moreApp) {
        if (moreApp == null)
            return;
        try {
            writeDatabase.beginTransaction();
            try {
                ContentValues values = toContentValues(moreApp);
                writeDatabase.insert("more_app_table", null, values);
                writeDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                writeDatabase.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other writes in this class, this method lets exceptions reach the caller, and a
     * null track throws in toContentValues.
     */
    public void updateMoreApp(MediaTrack moreApp) {
        ContentValues values = toContentValues(moreApp);
        String whereClause = "app_id = " + moreApp.getTrackId();
        writeDatabase.update("more_app_table", values, whereClause, null);
    }
}
