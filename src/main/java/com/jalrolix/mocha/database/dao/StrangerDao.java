/*
 * Stores stranger records in STRANGER_TABLE through one shared instance holding writable and
 * readable handles from the application's database helper. strangerToValues maps a StrangerInfo
 * onto the table's columns by name for inserts and updates. cursorToStranger maps a row back by
 * column position, so it depends on the column order that SELECT * returns. Errors are caught and
 * printed or logged instead of thrown, so callers get an empty list or an unchanged model on
 * failure.
 */
package com.jalrolix.mocha.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.model.StrangerInfo;
import com.jalrolix.mocha.helper.TimeHelper;
import com.jalrolix.mocha.log.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class StrangerDao {
    private static StrangerDao instance;
    private SQLiteDatabase writableDb;
    private SQLiteDatabase readableDb;
    private static String TAG = "n";

    private StrangerDao(ApplicationController application) {
        writableDb = application.getDbHelper().getWritable();
        readableDb = application.getDbHelper().getReadable();
    }

    /**
     * Created lazily on the first call; later calls ignore their argument and return the existing
     * instance.
     */
    public static StrangerDao getInstance(ApplicationController application) {
        if (instance == null) {
            instance = new StrangerDao(application);
        }
        return instance;
    }

    private void closeCursor(Cursor c) {
        if (c != null) {
            c.close();
        }
    }

    /**
     * The row id is not put, so insert lets the database assign it. The item's timestamp goes into
     * STRANGER_CREATE_DATE.
     */
    private ContentValues strangerToValues(StrangerInfo item) {
        ContentValues values = new ContentValues();
        values.put("STRANGER_PHONE_NUMBER", item.getTitle());
        values.put("STRANGER_PHONE_MY_NAME", item.getSenderJid());
        values.put("STRANGER_PHONE_FRIEND_NAME", item.getRoomJid());
        values.put("STRANGER_APP_ID", item.getType());
        values.put("STRANGER_UNKNOWN_COLUMN_1", item.getAcceptorNumber());
        values.put("STRANGER_UNKNOWN_COLUMN_2", item.getAcceptStatusText());
        values.put("STRANGER_CREATE_DATE", item.getTimestamp());
        return values;
    }

    /**
     * Reads the id from column 0, then columns 1 to 7 in the same order strangerToValues puts its
     * seven values.
     */
    public StrangerInfo cursorToStranger(Cursor cursor) {
        StrangerInfo strangerInfo = new StrangerInfo();
        strangerInfo.setId(cursor.getLong(0));
        strangerInfo.setTitle(cursor.getString(1));
        strangerInfo.setSenderJid(cursor.getString(2));
        strangerInfo.setRoomJid(cursor.getString(3));
        strangerInfo.setType(cursor.getString(4));
        strangerInfo.setAcceptorNumber(cursor.getString(5));
        strangerInfo.setAcceptStatusText(cursor.getString(6));
        strangerInfo.setTimestamp(cursor.getLong(7));
        return strangerInfo;
    }

    /**
     * Returns an empty list when the read handle is null, the table has no rows or the query
     * throws.
     */
    public List<StrangerInfo> getAllStrangers() {
        List<StrangerInfo> items = new ArrayList<>();
        Cursor c = null;
        try {
            if (readableDb != null) {
                c = readableDb.rawQuery("SELECT * FROM STRANGER_TABLE", null);
                if (c != null && c.getCount() > 0) {
                    items = new ArrayList<>();
                    if (c.moveToFirst()) {
                        do {
                            StrangerInfo stranger = cursorToStranger(c);
                            items.add(stranger);
                        } while (c.moveToNext());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(c);
        }
        return items;
    }

    /**
     * Overwrites the item's timestamp with the current time before mapping, so the stored create
     * date is always the insert time. The returned row id, or -1 on reported failure, becomes the
     * item's id.
     */
    public void insertStranger(StrangerInfo item) {
        try {
            item.setTimestamp(TimeHelper.getCurrentTime());
            ContentValues values = strangerToValues(item);
            long itemId = writableDb.insert("STRANGER_TABLE", null, values);
            item.setId(itemId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every stranger row. Failures are logged instead of thrown.
     */
    public void deleteAllStrangers() {
        try {
            String sqlDelete = "DELETE FROM STRANGER_TABLE";
            writableDb.execSQL(sqlDelete);
        } catch (Exception e) {
            AppLogger.error(TAG, "deleteAllTable", e);
        }
    }

    /**
     * A null item is ignored; otherwise all seven mapped columns are written.
     */
    public void updateStranger(StrangerInfo item) {
        if (item == null) {
            return;
        }
        try {
            String where = "STRANGER_TABLE = " + item.getId();
            writableDb.update("STRANGER_TABLE", strangerToValues(item), where, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
