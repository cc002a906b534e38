/*
 * Stores and reads image profile rows in TABLE_IMAGE_PROFILE through the shared database helper,
 * converting between ImageProfile objects and columns. Writes build their columns with
 * toContentValues. Each read runs a raw query, turns the cursor rows into objects with
 * cursorToImageProfile, and closes the cursor in a finally block. One instance holds the writable
 * and readable handles opened when it is built, and callers reach it through getInstance. Each
 * public method catches its own exceptions and logs or prints them instead of throwing.
 */
package com.jalrolix.mocha.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.model.ImageProfile;
import com.jalrolix.mocha.log.AppLogger;

import java.io.File;
import java.util.ArrayList;

public class ImageProfileDao {
    private static String TAG = "d";
    /**
     * Built on the first getInstance call, then reused.
     */
    private static ImageProfileDao instance = null;
    private SQLiteDatabase writeDatabase;
    private SQLiteDatabase readDatabase;

    /**
     * Both handles are opened once here, so every later call works on the handles obtained from
     * the helper at first use.
     */
    private ImageProfileDao(ApplicationController applicationController) {
        writeDatabase = applicationController.getDbHelper().getWritableDatabase();
        readDatabase = applicationController.getDbHelper().getReadableDatabase();
    }

    /**
     * Only the first call builds the instance; later calls return it and ignore their argument.
     */
    public static ImageProfileDao getInstance(ApplicationController app) {
        if (instance == null)
            instance = new ImageProfileDao(app);
        return instance;
    }

    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * ID_IMAGE is not among the written columns, so insert takes the id the database returns and
     * update leaves the key as it is. The boolean upload flag is stored as 1 or 0.
     */
    private ContentValues toContentValues(ImageProfile imageProfile) {
        ContentValues values = new ContentValues();
        values.put("TYPE_IMAGE", imageProfile.getTypeImage());
        values.put("IMAGE_PATH", imageProfile.getImagePathLocal());
        values.put("IMAGE_URL", imageProfile.getImageUrl());
        values.put("IS_UPLOADED", imageProfile.isUploaded() ? 1 : 0);
        values.put("TIME", imageProfile.getTime());
        values.put("ID_SERVER_STRING", imageProfile.getIdServerString());
        return values;
    }

    /**
     * Reads by position, so SELECT * must return columns in this order: 0 id, 1 type, 2 local
     * path, 3 url, 4 upload flag, 5 time, 6 numeric server id, 7 string server id. A time that is
     * not a number makes Long.valueOf throw, and the calling query methods catch that.
     */
    public ImageProfile cursorToImageProfile(Cursor cursor) {
        ImageProfile imageProfile = new ImageProfile();
        imageProfile.setId(cursor.getLong(0));
        imageProfile.setTypeImage(cursor.getInt(1));
        imageProfile.setImagePathLocal(cursor.getString(2));
        imageProfile.setImageUrl(cursor.getString(3));
        // Any non-zero value counts as uploaded, which matches the 1 or 0 that toContentValues
        // writes.
        int isUploaded = cursor.getInt(4);
        if (isUploaded == 0) {
            imageProfile.setUploaded(false);
        } else {
            imageProfile.setUploaded(true);
        }
        imageProfile.setTime(Long.valueOf(cursor.getString(5)));

        // Falls back to the numeric server id when the string id is empty
        String idServer = cursor.getString(7);
        // For example, a row with an empty column 7 and 42 in column 6 yields the id string "42".
        if (TextUtils.isEmpty(idServer))
            imageProfile.setIdServerString(String.valueOf(cursor.getLong(6)));
        else
            imageProfile.setIdServerString(idServer);

        return imageProfile;
    }

    /**
     * Returns rows with TYPE_IMAGE 2 that are marked uploaded, with the highest ID_IMAGE first. It
     * never returns null. With no handle or no rows the list is empty, and after an exception it
     * holds the rows read before the failure.
     */
    public ArrayList<ImageProfile> getUploadedImageProfiles() {
        ArrayList<ImageProfile> profileList = new ArrayList<>();
        Cursor cursor = null;
        try {
            if (readDatabase == null) {
                return profileList;
            }
            String SQL = "SELECT * FROM TABLE_IMAGE_PROFILE WHERE TYPE_IMAGE = 2 AND IS_UPLOADED = 1 ORDER BY ID_IMAGE DESC ";
            cursor = readDatabase.rawQuery(SQL, null);
            if (cursor != null && cursor.getCount() > 0) {
                profileList = new ArrayList<>();
                if (cursor.moveToFirst()) {
                    do {
                        ImageProfile imageProfile = cursorToImageProfile(cursor);
                        profileList.add(imageProfile);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early return, where the cursor is still null.
            closeCursor(cursor);
        }
        return profileList;
    }

    /**
     * Copies the id returned by insert back into the caller's object, so a later
     * updateImageProfile or deleteImageProfile targets the new row. SQLiteDatabase.insert returns
     * -1 when the row cannot be written, and that value is stored as is.
     */
    public void insertImageProfile(ImageProfile imageProfile) {
        try {
            ContentValues values = toContentValues(imageProfile);
            long id = writeDatabase.insert("TABLE_IMAGE_PROFILE", null, values);
            imageProfile.setId(id);
            AppLogger.warn(TAG, "insertImageProfile id=" + imageProfile.getId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the row with TYPE_IMAGE 1 and the highest ID_IMAGE. It returns null when no such row
     * exists, when there is no handle, or when rawQuery throws.
     */
    public ImageProfile getLastImageProfile() {
        ImageProfile imageProfile = null;
        Cursor cursor = null;
        try {
            if (readDatabase == null) {
                return null;
            }
            String SQL = "SELECT * FROM TABLE_IMAGE_PROFILE WHERE TYPE_IMAGE = 1 ORDER BY ID_IMAGE DESC LIMIT 1";
            cursor = readDatabase.rawQuery(SQL, null);
            if (cursor != null && cursor.getCount() > 0) {
                imageProfile = new ImageProfile();
                if (cursor.moveToFirst()) {
                    imageProfile = cursorToImageProfile(cursor);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return imageProfile;
    }

    /**
     * Rewrites every mapped column of the row whose ID_IMAGE equals the object's id. If no row has
     * that id, nothing changes and no error is raised.
     */
    public void updateImageProfile(ImageProfile imageProfile) {
        if (imageProfile == null)
            return;
        try {
            String whereClause = "ID_IMAGE = " + imageProfile.getId();
            writeDatabase.update("TABLE_IMAGE_PROFILE",
                    toContentValues(imageProfile), whereClause, null);
            AppLogger.warn(TAG, "updateImageProfile id=" + imageProfile.getId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the table with one statement and leaves image files alone, unlike deleteImageProfile.
     */
    public void deleteAllImageProfiles() {
        try {
            writeDatabase.execSQL("DELETE FROM TABLE_IMAGE_PROFILE");
        } catch (Exception e) {
            AppLogger.error(TAG, "deleteAllTable", e);
        }
    }

    /**
     * Deletes the local file first and then the row. The two steps are in separate try blocks, so
     * a failure on the file still lets the row be deleted.
     */
    public void deleteImageProfile(ImageProfile imageProfile) {
        if (imageProfile == null)
            return;
        try {
            if (!TextUtils.isEmpty(imageProfile.getImagePathLocal())) {
                File file = new File("file://" + imageProfile.getImagePathLocal());
                if (file.exists()) {
                    AppLogger.warn(TAG, "deleteImageProfile path=" + imageProfile.getImagePathLocal());
                    file.delete();
                }
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "delete file exception", e);
        }

        try {
            String whereClause = "ID_IMAGE = " + imageProfile.getId();
            writeDatabase.delete("TABLE_IMAGE_PROFILE", whereClause, null);
        } catch (Exception e) {
            AppLogger.error(TAG, "Exception", e);
        }
    }
}
