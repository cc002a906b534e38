/*
 * Keeps the list of official accounts in the offical table and converts between its rows and
 * OfficialAccount objects. Writes go through toContentValues, which covers every column except the
 * row id. Reads go through cursorToOfficialAccount, which maps columns by position.
 * createOfficialAccount builds a model, inserts it and stores the new row id on it, and
 * updateOfficialAccount later finds that row by the same id. The database methods log exceptions
 * and return instead of throwing.
 */
package com.jalrolix.mocha.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.model.OfficialAccount;
import com.jalrolix.mocha.log.AppLogger;

import java.util.ArrayList;

public class OfficialAccountDao {
    // log tag
    private static String TAG = "i";
    // instance
    private static OfficialAccountDao instance = null;
    // database
    private SQLiteDatabase writeDb;
    private SQLiteDatabase readDb;

    /**
     * Instantiates a new official account data source.
     *
     * @param app the app
     */
    private OfficialAccountDao(ApplicationController app) {
        writeDb = app.getDbHelper().getWritable();
        readDb = app.getDbHelper().getReadable();
    }

    /**
     * Gets the single instance of OfficialAccountDao.
     *
     * @param app the app
     * @return single instance of OfficialAccountDao
     */
    public static OfficialAccountDao getInstance(ApplicationController app) {
        // Built on the first call only; later calls ignore their app argument and reuse the
        // handles from the first one.
        if (instance == null) {
            instance = new OfficialAccountDao(app);
        }
        return instance;
    }

    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Maps the current row by position: 0 row id, 1 official id, 2 name, 3 avatar url, 4 state, 5
     * officer type, 6 room state. If a step throws, for example parseInt on a null state, the
     * error is logged and the object comes back filled only up to the failing column.
     */
    private OfficialAccount cursorToOfficialAccount(Cursor cursor) {
        OfficialAccount offical = new OfficialAccount();
        try {
            offical.setRowId(Integer.parseInt(cursor.getString(0)));
            offical.setOfficialId(cursor.getString(1));//offical_id
            offical.setName(cursor.getString(2));//name
            offical.setAvatarUrl(cursor.getString(3));//avatar
            offical.setState(Integer.parseInt(cursor.getString(4)));
            offical.setOfficerType(cursor.getInt(5));
            offical.setRoomState(cursor.getInt(6));
        } catch (Exception e) {
            AppLogger.e(TAG, "getOfficalAccontFromCursor", e);
        }
        return offical;
    }

    /**
     * The row id is not included, so an update through these values leaves the id column
     * unchanged.
     */
    private ContentValues toContentValues(OfficialAccount f) {
        ContentValues values = new ContentValues();
        values.put("offical_id", f.getOfficialId());
        values.put("name", f.getName());
        values.put("avatar_url", f.getAvatarUrl());
        values.put("state", f.getState());
        values.put("officer_type", f.getOfficerType());
        values.put("room_state", f.getRoomState());
        return values;
    }


    /**
     * Returns the new row id. SQLiteDatabase.insert itself gives -1 for a failed insert, and this
     * method returns 0 only when an exception is thrown.
     */
    public long insertOfficialAccount(OfficialAccount f) {
        long id;
        try {
            ContentValues values = toContentValues(f);
            id = writeDb.insert("offical", null, values);
            return id;
        } catch (Exception e) {
            AppLogger.e(TAG, "createThread", e);
        }
        return 0;
    }

    public OfficialAccount createOfficialAccount(String idOffical, String name, String avatarUrl,
                                                 int state, int officerType, int roomState) {
        OfficialAccount currentOfficialUser = new OfficialAccount();
        currentOfficialUser.setOfficialId(idOffical);
        currentOfficialUser.setName(name);
        currentOfficialUser.setAvatarUrl(avatarUrl);
        currentOfficialUser.setState(state);
        currentOfficialUser.setOfficerType(officerType);
        currentOfficialUser.setRoomState(roomState);
        long id = insertOfficialAccount(currentOfficialUser);
        // The long row id is narrowed to int, so a -1 or 0 from a failed insert becomes the
        // model's row id.
        currentOfficialUser.setRowId((int) id);
        return currentOfficialUser;
    }

    public ArrayList<OfficialAccount> getAllOfficialAccount() {
        ArrayList<OfficialAccount> listOffical = new ArrayList<OfficialAccount>();
        OfficialAccount entry = null;
        Cursor cursor = null;
        try {
            final String selectQuery = "SELECT * FROM offical";
            cursor = readDb.rawQuery(selectQuery, null);
            // The list is created up front, so callers get an empty, non-null list when the table
            // is empty or the query throws.
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        entry = cursorToOfficialAccount(cursor);
                        listOffical.add(entry);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            AppLogger.e(TAG, "", e);
        } finally {
            closeCursor(cursor);
        }
        return listOffical;
    }

    public void deleteAllOfficialAccount() {
        try {
            // Removes every row but keeps the table itself.
            final String DROP_TABLE = "DELETE FROM offical";
            writeDb.execSQL(DROP_TABLE);
        } catch (Exception e) {
            AppLogger.e(TAG, "deleteAllTable", e);
        }
    }

    public void updateOfficialAccount(OfficialAccount account) {
        ContentValues values;
        // Matches by row id, so the account must carry the id set by createOfficialAccount or read
        // from the table; an unknown id updates nothing.
        String where = "id = " + account.getRowId();
        try {
            values = toContentValues(account);
            writeDb.update("offical", values, where, null);
        } catch (Exception e) {
            AppLogger.e(TAG, "updateOfficalAccount", e);
        }
    }
}
