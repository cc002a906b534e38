/*
 * Stores and reads the signed-in user's account in the my_account table through Android SQLite,
 * using a writable and a readable handle taken once from the app's database helper.
 * insertMyAccount clears the table before inserting, so the table holds a single row.
 * getCurrentAccount reads that row back, and updateMyAccount rewrites it by its id. Reads map
 * columns by position through cursorToMyAccount, so the table's column order must match the order
 * used there. Callers obtain the object only through getInstance.
 */
package com.jalrolix.mocha.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.log.AppLogger;

public class MyAccountDao {
    // log tag
    private static String TAG = "j";
    // instance
    private static MyAccountDao instance = null;
    // database
    private SQLiteDatabase writeDb;
    private SQLiteDatabase readDb;

    /**
     * Instantiates a new account data source.
     *
     * @param app the app
     */
    private MyAccountDao(ApplicationController app) {
        writeDb = app.getDbHelper().getWritable();
        readDb = app.getDbHelper().getReadable();
    }


    /**
     * Gets the single instance of MyAccountDao.
     *
     * @param app the app
     * @return single instance of MyAccountDao
     */
    public static MyAccountDao getInstance(ApplicationController app) {
        // The instance is built on the first call only. Later calls return it and ignore their app
        // argument, so the database handles always come from the app passed first.
        if (instance == null) {
            instance = new MyAccountDao(app);
        }
        return instance;
    }

    /**
     * Maps the cursor's current row by column position, from 0 (id) to 13 (permission), so the
     * caller must move to a row first. Returns null when the cursor is null or has no rows.
     * Integer.parseInt on column 7 throws NumberFormatException when gender is null or not
     * numeric; getCurrentAccount catches that.
     */
    private ReengAccount cursorToMyAccount(Cursor cursor) {
        if (cursor != null && cursor.getCount() > 0) {
            ReengAccount account = new ReengAccount();
            account.setId(cursor.getLong(0));
            int isActive = cursor.getInt(1);
            // Any positive is_active value counts as active; 0 or a negative value counts as
            // inactive.
            if (isActive > 0) {
                account.setActive(true);
            } else {
                account.setActive(false);
            }
            account.setName(cursor.getString(2));
            account.setPhoneNumber(cursor.getString(3));
            account.setToken(cursor.getString(4));
            account.setAvatarLastChange(cursor.getString(5));
            account.setStatus(cursor.getString(6));
            account.setGender(Integer.parseInt(cursor.getString(7)));
            account.setBirthday(cursor.getString(8));
            account.setRegionCode(cursor.getString(9));
            account.setBirthdayString(cursor.getString(10));
            account.setAvatarPath(cursor.getString(11));
            int needUpload = cursor.getInt(12);
            // Only 0 means no upload is needed; any other value, for example 2, sets the flag to
            // true.
            if (needUpload == 0) {
                account.setNeedUpload(false);
            } else {
                account.setNeedUpload(true);
            }
            account.setPermission(cursor.getInt(13));
            return account;
        }
        return null;
    }

    private void deleteMyAccount() {
        // A null where clause removes every row in my_account.
        writeDb.delete("my_account", null, null);
    }


    public ReengAccount getCurrentAccount() {
        ReengAccount currentUser = null;
        Cursor cursor = null;
        try {
            // The limit "1" fetches at most one row. Because insertMyAccount keeps a single row,
            // that row is the current account.
            cursor = readDb.query("my_account", null, null, null, null, null,
                    null + " DESC", "1");
            if (cursor == null) return null;
            // On an empty table moveToFirst returns false, and cursorToMyAccount then returns null
            // because getCount is 0.
            cursor.moveToFirst();
            currentUser = cursorToMyAccount(cursor);
        } catch (Exception e) {
            // Any failure, including a parse error during mapping, leaves currentUser null, so the
            // method returns null.
            AppLogger.warn(TAG, "getCurrentAccount");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return currentUser;
    }

    public ReengAccount insertMyAccount(ReengAccount account) {
        ContentValues values = new ContentValues();
        values.put("is_active", account.isActive());
        values.put("name", account.getName());
        values.put("phone_number", account.getPhoneNumber());
        values.put("token", account.getToken());
        values.put("avatar_last_change", account.getAvatarLastChange());

        values.put("status", account.getStatus());
        values.put("gender", account.getGender());
        values.put("birthday", account.getBirthday());
        values.put("region_code", account.getRegionCode());
        values.put("birthday_string", account.getBirthdayString());
        values.put("avatar_path", account.getAvatarPath());
        values.put("need_upload", account.isNeedUpload());
        values.put("permission", account.getPermission());
        // only one account row is kept
        deleteMyAccount();
        // SQLiteDatabase.insert returns -1 when the row is not written, and that value then
        // becomes the account's id.
        long id = writeDb.insert("my_account", null, values);
        account.setId(id);
        return account;
    }


    /**
     * Overwrites every stored column of the row whose id equals account.getId(). If no row has
     * that id, the update changes nothing.
     */
    public void updateMyAccount(ReengAccount account) {
        AppLogger.warn(TAG, "updateDb : " + account.toString());
        long id = account.getId();
        ContentValues values = new ContentValues();
        values.put("is_active", account.isActive());
        values.put("name", account.getName());
        values.put("phone_number", account.getPhoneNumber());
        values.put("token", account.getToken());
        values.put("avatar_last_change", account.getAvatarLastChange());

        values.put("status", account.getStatus());
        values.put("gender", account.getGender());
        values.put("birthday", account.getBirthday());
        values.put("region_code", account.getRegionCode());
        values.put("birthday_string", account.getBirthdayString());
        values.put("avatar_path", account.getAvatarPath());
        // need_upload is stored as 1 or 0, which cursorToMyAccount reads back as true or false.
        values.put("need_upload", account.isNeedUpload() ? 1 : 0);
        values.put("permission", account.getPermission());
        String where = "id = " + id;
        writeDb.update("my_account", values, where, null);
    }

}
