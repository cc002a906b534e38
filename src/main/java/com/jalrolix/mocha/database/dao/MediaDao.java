/*
 * Keeps media entries in media_table, turning MediaModel objects into rows with toContentValues
 * and rows back into models with cursorToMediaModel. One lazily built instance holds the readable
 * and writable handles opened when it is built. getAll reads every row, and insert and update
 * write one model each, keyed by song_id. Exceptions are printed and not thrown.
 */
package com.jalrolix.mocha.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.model.MediaModel;

import java.util.ArrayList;

public class MediaDao {
    private static MediaDao instance = null;
    private SQLiteDatabase readDatabase;
    private SQLiteDatabase writeDatabase;

    private MediaDao(ApplicationController applicationController) {
        readDatabase = applicationController.getDbHelper().getReadableDatabase();
        writeDatabase = applicationController.getDbHelper().getWritableDatabase();
    }

    /**
     * Only the first call builds the instance; later calls return it and ignore the argument.
     */
    public static MediaDao getInstance(ApplicationController app) {
        if (instance == null)
            instance = new MediaDao(app);
        return instance;
    }

    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Reads by position, so the table's columns must run: 0 id, 1 name, 2 singer, 3 image, 4 media
     * url, 5 url, 6 type, 7 crbt code, 8 crbt price.
     */
    private MediaModel cursorToMediaModel(Cursor cursor) {
        MediaModel mediaModel = new MediaModel();
        mediaModel.setId(cursor.getLong(0));
        mediaModel.setName(cursor.getString(1));
        mediaModel.setSinger(cursor.getString(2));
        mediaModel.setImage(cursor.getString(3));
        mediaModel.setMedia_url(cursor.getString(4));
        mediaModel.setUrl(cursor.getString(5));
        mediaModel.setType(cursor.getInt(6));
        mediaModel.setCrbtCode(cursor.getString(7));
        mediaModel.setCrbtPrice(cursor.getString(8));
        return mediaModel;
    }

    /**
     * The model's own id is written into song_id, so the caller chooses the row key, and update
     * matches rows on this same column.
     */
    private ContentValues toContentValues(MediaModel mediaModel) {
        ContentValues values = new ContentValues();
        values.put("song_id", mediaModel.getId());
        values.put("name", mediaModel.getName());
        values.put("singer", mediaModel.getSinger());
        values.put("media_url", mediaModel.getMedia_url());
        values.put("url", mediaModel.getUrl());
        values.put("image_url", mediaModel.getImage());
        values.put("type", mediaModel.getType());
        values.put("crbt_code", mediaModel.getCrbtCode());
        values.put("crbt_price", mediaModel.getCrbtPrice());
        return values;
    }

    /**
     * Returns null, not an empty list, when there is no handle, the table is empty, or the query
     * throws, so callers must check for null before iterating.
     */
    public ArrayList<MediaModel> getAll() {
        ArrayList<MediaModel> list = null;
        Cursor cursor = null;
        try {
            if (readDatabase == null)
                return null;

            String SQL = "SELECT * FROM media_table";
            cursor = readDatabase.rawQuery(SQL, null);
            if (cursor != null && cursor.getCount() > 0) {
                list = new ArrayList<>();
                if (cursor.moveToFirst()) {
                    do {
                        MediaModel mediaModel = cursorToMediaModel(cursor);
                        list.add(mediaModel);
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
     * The row id that insert returns is not read, so the model keeps its existing id, which is the
     * value stored in song_id.
     */
    public void insert(MediaModel mediaModel) {
        try {
            ContentValues values = toContentValues(mediaModel);
            writeDatabase.insert("media_table", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites every mapped column of the rows whose song_id equals the model's id, writing
     * song_id back with the same value. If no row matches, nothing changes.
     */
    public void update(MediaModel mediaModel) {
        try {
            ContentValues values = toContentValues(mediaModel);
            String whereClause = "song_id = " + mediaModel.getId();
            writeDatabase.update("media_table", values, whereClause, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
