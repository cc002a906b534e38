/*
 * Keeps a flat cache of MediaModel rows in the "allmodel" table through one shared instance that
 * holds readable and writable handles taken from the application's database helper. Writes go
 * through toContentValues, either as a batch insert inside one transaction or as a wipe of the
 * whole table. Reads rebuild models row by row with getMediaFromCursor.
 */
package com.jalrolix.mocha.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.model.MediaModel;

import java.util.ArrayList;

public class MediaDao2 {
    private static MediaDao2 instance;
    private SQLiteDatabase readableDb;
    private SQLiteDatabase writableDb;
    private static String TAG = "p";

    /**
     * Both handles are fetched once here and reused by every later call on the shared instance.
     */
    private MediaDao2(ApplicationController application) {
        this.readableDb = application.getDbHelper().getReadable();
        this.writableDb = application.getDbHelper().getWritable();
    }

    /**
     * Each key must match a column name of "allmodel"; the row id is written explicitly from the
     * model rather than left to the database.
     */
    private ContentValues toContentValues(MediaModel model) {
        ContentValues values = new ContentValues();
        values.put("id", model.getId());
        values.put("name", model.getName());
        values.put("singer", model.getSinger());
        values.put("media_url", model.getMedia_url());
        values.put("url", model.getUrl());
        values.put("image", model.getImage());
        values.put("type", model.getType());
        values.put("crbt_code", model.getCrbtCode());
        values.put("crbt_price", model.getCrbtPrice());

        return values;
    }

    /**
     * All inserts share one transaction. If any insert throws, setTransactionSuccessful is skipped
     * and endTransaction rolls back the batch, so one call stores either the whole list or none of
     * it. A null or empty list returns before the database is touched.
     */
    public void insertList(ArrayList<MediaModel> models) {
        if (models == null || models.isEmpty()) {
            return;
        }

        try {
            this.writableDb.beginTransaction();

            try {
                for (MediaModel model : models) {
                    ContentValues values = toContentValues(model);
                    this.writableDb.insert("allmodel", null, values);
                }
                this.writableDb.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                this.writableDb.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first call builds the instance; later calls return that same object and ignore their
     * argument.
     */
    public static MediaDao2 getInstance(ApplicationController application) {
        if (instance == null) {
            instance = new MediaDao2(application);
        }
        return instance;
    }

    private void closeCursor(Cursor cursor) {
        if (cursor != null)
            cursor.close();
    }

    public void deleteAll() {
        try {
            String sql = "DELETE FROM allmodel";
            writableDb.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns null, not an empty list, when there is no readable handle, the table is empty or the
     * query fails at once, so callers must null-check. If a row fails mid-loop, the rows read
     * before it are returned.
     */
    public ArrayList<MediaModel> getAll() {
        ArrayList<MediaModel> result = null;
        String query = "SELECT * FROM allmodel";
        Cursor cursor = null;
        try {
            if (this.readableDb == null) return null;

            cursor = readableDb.rawQuery(query, null);
            if (cursor != null && cursor.getCount() > 0) {
                result = new ArrayList<>();
                if (cursor.moveToFirst()) {
                    do {
                        result.add(getMediaFromCursor(cursor));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return result;
    }

    /**
     * Columns are read by position from "SELECT *", so the indexes follow the table's column
     * order, not the key order in toContentValues. The id comes back as text and is parsed as a
     * long; a non-numeric value throws, and getAll catches it.
     */
    private MediaModel getMediaFromCursor(Cursor cursor) {
        MediaModel model = new MediaModel();
        String idStr = cursor.getString(0);
        model.setId(Long.parseLong(idStr));
        model.setName(cursor.getString(1));
        model.setSinger(cursor.getString(2));
        model.setImage(cursor.getString(3));
        model.setMedia_url(cursor.getString(4));
        model.setUrl(cursor.getString(5));
        model.setType(cursor.getInt(6));
        model.setCrbtCode(cursor.getString(7));
        model.setCrbtPrice(cursor.getString(8));
        return model;
    }
}
