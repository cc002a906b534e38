/*
 * Reads and writes three SQLite tables: sticker collections, sticker items and recently used
 * stickers. One shared instance holds a writable and a readable handle, both taken from the
 * application's database helper. Private mapping helpers turn models into ContentValues for
 * inserts and updates, and the public cursorTo* methods turn rows back into models by column
 * position, so they depend on the column order that SELECT * returns. Batch writes run each list
 * inside one transaction: if any step throws, setTransactionSuccessful is skipped and
 * endTransaction rolls the batch back. Errors are caught and printed or logged rather than thrown,
 * so callers see only -1, an empty list or an unchanged row.
 */
package com.jalrolix.mocha.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.model.StickerCollection;
import com.jalrolix.mocha.database.model.StickerItem;
import com.jalrolix.mocha.helper.ClipboardHelper;
import com.jalrolix.mocha.log.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class StickerDao {
    /**
     * Created lazily by getInstance; once it exists, later calls ignore their argument and return
     * this same object.
     */
    private static StickerDao instance;
    /**
     * Both handles are captured once at construction, and the null checks in the methods below
     * depend on them.
     */
    private SQLiteDatabase writableDb;
    private SQLiteDatabase readableDb;
    private static String TAG = "m";

    private StickerDao(ApplicationController application) {
        writableDb = application.getDbHelper().getWritable();
        readableDb = application.getDbHelper().getReadable();
    }

    public static StickerDao getInstance(ApplicationController application) {
        if (instance == null) {
            instance = new StickerDao(application);
        }
        return instance;
    }

    /**
     * Maps a collection onto STICKER_COLLECTION columns by name. The local id is never put, so the
     * database assigns it on insert and updates leave it untouched. The downloaded and new flags
     * are stored as 1 or 0.
     */
    private ContentValues collectionToValues(StickerCollection collection) {
        ContentValues values = new ContentValues();
        values.put("COLLECTION_SERVER_ID", collection.getServerId());
        values.put("COLLECTION_NUMBER", collection.getNumberSticker());
        values.put("COLLECTION_DOWNLOADED", collection.isDownloaded() ? 1 : 0);
        values.put("COLLECTION_ICON_PATH", collection.getCollectionIconPath());
        values.put("COLLECTION_TYPE", collection.getCollectionType());
        values.put("COLLECTION_NAME", collection.getCollectionName());
        values.put("COLLECTION_COLUMN_10", collection.getCollectionState());
        values.put("COLLECTION_IMAGE_PREVIEW", collection.getCollectionPreviewPath());
        // last sticky time is stored as text
        values.put("COLLECTION_COLUMN_9", String.valueOf(collection.getLastSticky()));
        values.put("IS_NEW", collection.isNew() ? 1 : 0);
        values.put("COLLECTION_IS_DEFAULT", collection.isDefault());
        // A last local update of 0 counts as unset and the column is left out, so an update keeps
        // whatever value is already stored instead of writing 0.
        if (collection.getLastLocalUpdate() != 0) {
            values.put("COLLECTION_LAST_LOCAL_UPDATE", collection.getLastLocalUpdate());
        }
        values.put("COLLECTION_PREFIX", collection.getCollectionPrefix());
        values.put("COLLECTION_IS_STICKY", collection.isSticky());
        values.put("COLLECTION_LAST_SERVER_UPDATE", collection.getLastServerUpdate());
        values.put("COLLECTION_LAST_ITEM_UPDATE", collection.getLastInfoUpdate());
        values.put("COLLECTION_ORDER", collection.getOrder());
        return values;
    }

    /**
     * Accepts null so the finally blocks can call it even when the query never produced a cursor.
     */
    private void closeCursor(Cursor c) {
        if (c != null) {
            c.close();
        }
    }

    /**
     * The row id is not put, so recent rows are told apart only through the "id" column that
     * updateRecentItem and deleteRecentItem match on.
     */
    private ContentValues recentToValues(StickerItem item) {
        ContentValues values = new ContentValues();
        values.put("recent_item_id", item.getItemId());
        values.put("recent_collection_id", item.getCollectionId());
        values.put("recent_time", item.getRecentTime());
        return values;
    }

    private ContentValues stickerItemToValues(StickerItem stickerItem) {
        ContentValues values = new ContentValues();
        values.put("item_id", stickerItem.getItemId());
        values.put("collection_id", stickerItem.getCollectionId());
        values.put("type", stickerItem.getType());
        values.put("image_path", stickerItem.getImagePath());
        values.put("voice_path", stickerItem.getVoicePath());
        values.put("is_download_image", stickerItem.isDownloadImage() ? 1 : 0);
        values.put("is_download_voice", stickerItem.isDownloadVoice() ? 1 : 0);
        return values;
    }

    /**
     * Returns the new row id, or -1 when insert reports failure or throws. Unlike the other insert
     * methods, it does not write the id back onto the item.
     */
    public long insertRecentItem(StickerItem recentItem) {
        ContentValues values = recentToValues(recentItem);
        long rowInsertId = -1;
        try {
            rowInsertId = writableDb.insert("sticker_recent_table", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowInsertId;
    }

    /**
     * Reads columns 0 to 17 by index, with the local id at 0. Because of this, the table's column
     * order must match these indexes. Any non-zero value in columns 3 and 10 counts as true.
     */
    public StickerCollection cursorToStickerCollection(Cursor cursor) {
        StickerCollection stickerCollection = new StickerCollection();
        stickerCollection.setLocalId(cursor.getInt(0));
        stickerCollection.setServerId(cursor.getInt(1));
        stickerCollection.setNumberSticker(cursor.getInt(2));
        if (cursor.getInt(3) == 0) {
            stickerCollection.setDownloaded(false);
        } else {
            stickerCollection.setDownloaded(true);
        }
        stickerCollection.setCollectionIconPath(cursor.getString(4));
        stickerCollection.setCollectionName(cursor.getString(5));
        stickerCollection.setCollectionType(cursor.getInt(6));
        stickerCollection.setCollectionPreviewPath(cursor.getString(7));
        // Column 8 holds the last sticky time as text; it is parsed back into a long, with 0L
        // passed as the fallback.
        stickerCollection.setLastSticky(ClipboardHelper.parseLongOrDefault(cursor.getString(8), 0L));
        stickerCollection.setCollectionState(cursor.getInt(9));
        if (cursor.getInt(10) == 0) {
            stickerCollection.setIsNew(false);
        } else {
            stickerCollection.setIsNew(true);
        }
        stickerCollection.setIsDefault(cursor.getInt(11));
        stickerCollection.setLastLocalUpdate(cursor.getLong(12));
        stickerCollection.setCollectionPrefix(cursor.getString(13));
        stickerCollection.setIsSticky(cursor.getInt(14));
        stickerCollection.setLastServerUpdate(cursor.getLong(15));
        stickerCollection.setLastInfoUpdate(cursor.getLong(16));
        stickerCollection.setOrder(cursor.getInt(17));
        return stickerCollection;
    }

    /**
     * Returns an empty list when the read handle is null, the table has no rows or the query
     * throws. Otherwise rows come back in the order the query returns them, and each one is
     * logged.
     */
    public List<StickerCollection> getAllStickerCollections() {
        List<StickerCollection> stickerCollectionList = new ArrayList<>();
        Cursor c = null;
        try {
            if (readableDb != null) {
                c = readableDb.rawQuery("SELECT * FROM STICKER_COLLECTION", null);
                if (c != null && c.getCount() > 0) {
                    stickerCollectionList = new ArrayList<>();
                    if (c.moveToFirst()) {
                        do {
                            StickerCollection stickerCollection = cursorToStickerCollection(c);
                            AppLogger.info(TAG, "getAllStickerCollection " + stickerCollection);
                            stickerCollectionList.add(stickerCollection);
                        } while (c.moveToNext());
                    }

                }
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "getAllStrangerPhoneNumber ", e);
        } finally {
            closeCursor(c);
        }
        return stickerCollectionList;
    }

    /**
     * A null collection or a null write handle makes this a no-op. The single insert still runs
     * inside a transaction, and the returned row id becomes the local id. That id is -1 when
     * insert reports failure.
     */
    public void insertStickerCollection(StickerCollection stickerCollection) {
        if (stickerCollection == null) {
            return;
        }
        if (writableDb == null) {
            return;
        }
        try {
            writableDb.beginTransaction();
            try {
                ContentValues values = collectionToValues(stickerCollection);
                long currentTemplate = writableDb.insert("STICKER_COLLECTION", null, values);
                stickerCollection.setLocalId(currentTemplate);
                writableDb.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                writableDb.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts all collections in one transaction and sets each local id in list order. If
     * something throws partway through, the whole batch is rolled back, but the items already
     * handled keep the local ids that were set in memory.
     */
    public void insertListStickerCollections(List<StickerCollection> stickerCollections) {
        if (stickerCollections == null || stickerCollections.isEmpty()) {
            return;
        }
        if (writableDb == null) {
            return;
        }
        try {
            writableDb.beginTransaction();
            try {
                for (StickerCollection stickerCollection : stickerCollections) {
                    ContentValues values = collectionToValues(stickerCollection);
                    long currentTemplate = writableDb.insert("STICKER_COLLECTION", null, values);
                    stickerCollection.setLocalId(currentTemplate);
                }
                writableDb.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                writableDb.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads id from column 0, item id from 1, collection id from 3 and recent time from 4; column
     * 2 is not read.
     */
    public StickerItem cursorToRecentItem(Cursor cursor) {
        StickerItem item = new StickerItem();
        item.setId(cursor.getLong(0));
        item.setItemId(cursor.getInt(1));
        item.setCollectionId(cursor.getInt(3));
        item.setRecentTime(cursor.getLong(4));
        return item;
    }

    /**
     * Loads every recent row in query order without sorting, and returns an empty list on a null
     * handle, an empty table or an error.
     */
    public ArrayList<StickerItem> getAllRecentItems() {
        ArrayList<StickerItem> recentItems = new ArrayList<>();
        Cursor cursor = null;
        try {
            if (readableDb != null) {
                cursor = readableDb.rawQuery("SELECT * FROM sticker_recent_table", null);
                if (cursor != null && cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        do {
                            recentItems.add(cursorToRecentItem(cursor));
                        } while (cursor.moveToNext());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return recentItems;
    }

    /**
     * Matches on the server id rather than the local id, so every row with that server id is
     * overwritten with all mapped columns.
     */
    public void updateStickerCollection(StickerCollection stickerCollection) {
        if (stickerCollection == null) {
            return;
        }
        AppLogger.info(TAG, "updateStickerCollection " + stickerCollection);
        try {
            // For example, server id 42 gives the clause "COLLECTION_SERVER_ID = 42".
            String where = "COLLECTION_SERVER_ID = " + stickerCollection.getServerId();
            writableDb.update("STICKER_COLLECTION", collectionToValues(stickerCollection), where, null);
            AppLogger.info(TAG, "updateStickerCollection " + where);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches the "id" column against getId, which cursorToRecentItem loads from column 0.
     */
    public void updateRecentItem(StickerItem recentItem) {
        if (recentItem == null) {
            return;
        }
        try {
            String where = "id = " + recentItem.getId();
            writableDb.update("sticker_recent_table", recentToValues(recentItem), where, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates each collection by its server id, all in one transaction, so a throw anywhere rolls
     * back every update in the list.
     */
    public void updateListStickerCollections(List<StickerCollection> stickerCollections) {
        if (stickerCollections == null || stickerCollections.isEmpty()) {
            return;
        }
        try {
            writableDb.beginTransaction();
            try {
                for (StickerCollection stickerCollection : stickerCollections) {
                    AppLogger.info(TAG, "updateListStickerCollection " + stickerCollection);
                    String where = "COLLECTION_SERVER_ID = " + stickerCollection.getServerId();
                    writableDb.update("STICKER_COLLECTION", collectionToValues(stickerCollection), where, null);
                }
                writableDb.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                writableDb.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads columns 0 to 7: the row id first, then the same seven values in the order
     * stickerItemToValues puts them. Non-zero download flags count as true.
     */
    public StickerItem cursorToStickerItem(Cursor cursor) {
        StickerItem stickerItem = new StickerItem();
        stickerItem.setId(cursor.getLong(0));
        stickerItem.setItemId(cursor.getInt(1));
        stickerItem.setCollectionId(cursor.getInt(2));
        stickerItem.setType(cursor.getString(3));
        stickerItem.setImagePath(cursor.getString(4));
        stickerItem.setVoicePath(cursor.getString(5));
        if (cursor.getInt(6) == 0) {
            stickerItem.setDownloadImage(false);
        } else {
            stickerItem.setDownloadImage(true);
        }
        if (cursor.getInt(7) == 0) {
            stickerItem.setDownloadVoice(false);
        } else {
            stickerItem.setDownloadVoice(true);
        }
        return stickerItem;
    }

    /**
     * Removes every recent row. Failures are logged, not thrown.
     */
    public void deleteAllRecentItems() {
        try {
            String sqlDelete = "DELETE FROM sticker_recent_table";
            writableDb.execSQL(sqlDelete);
        } catch (Exception e) {
            AppLogger.error(TAG, "deleteAllTable", e);
        }
    }

    /**
     * The two deletes are separate statements outside any transaction. If the second throws, the
     * collections stay deleted while the sticker items remain.
     */
    public void deleteAllStickerData() {
        try {
            String sqlDelete = "DELETE FROM STICKER_COLLECTION";
            writableDb.execSQL(sqlDelete);
            String sqlDeleteItem = "DELETE FROM sticker_table";
            writableDb.execSQL(sqlDeleteItem);
        } catch (Exception e) {
            AppLogger.error(TAG, "deleteAllTable", e);
        }
    }

    /**
     * Deletes the single recent row whose id equals the item's id. A null item is ignored.
     */
    public void deleteRecentItem(StickerItem item) {
        if (item == null) {
            return;
        }
        try {
            String where = "id = " + item.getId();
            writableDb.delete("sticker_recent_table", where, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes each listed recent row by id inside one transaction. An empty list, a null list or a
     * null write handle does nothing.
     */
    public void deleteListRecentItems(List<StickerItem> recentItems) {
        if (recentItems == null || recentItems.isEmpty()) {
            return;
        }
        if (writableDb == null) {
            return;
        }
        try {
            writableDb.beginTransaction();
            try {
                for (StickerItem recentItem : recentItems) {
                    String where = "id = " + recentItem.getId();
                    writableDb.delete("sticker_recent_table", where, null);
                }
                writableDb.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                writableDb.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the item's id to the new row id, which is -1 when insert reports failure. If insert
     * throws, the id is left as it was.
     */
    public void insertStickerItem(StickerItem stickerItem) {
        ContentValues values = stickerItemToValues(stickerItem);
        try {
            long itemId = writableDb.insert("sticker_table", null, values);
            stickerItem.setId(itemId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts all items in one transaction and writes each row id back in list order. A throw
     * rolls back the batch, but ids already set on earlier items stay in memory.
     */
    public void insertListStickerItems(List<StickerItem> stickerItems) {
        if (stickerItems == null || stickerItems.isEmpty()) {
            return;
        }
        if (writableDb == null) {
            return;
        }
        try {
            writableDb.beginTransaction();
            try {
                for (StickerItem stickerItem : stickerItems) {
                    ContentValues values = stickerItemToValues(stickerItem);
                    long itemId = writableDb.insert("sticker_table", null, values);
                    stickerItem.setId(itemId);
                }
                writableDb.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                writableDb.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns every sticker item in query order and logs each one. An empty list comes back when
     * the handle is null, the table is empty or the read fails.
     */
    public ArrayList<StickerItem> getAllStickerItems() {
        ArrayList<StickerItem> stickerItems = new ArrayList<>();
        Cursor cursor = null;
        try {
            if (readableDb != null) {
                cursor = readableDb.rawQuery("SELECT * FROM sticker_table", null);
                if (cursor != null && cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        do {
                            StickerItem stickerItem = cursorToStickerItem(cursor);
                            AppLogger.info(TAG, "getAllStickerItem " + stickerItem);
                            stickerItems.add(stickerItem);
                        } while (cursor.moveToNext());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return stickerItems;
    }

    /**
     * Rewrites every mapped column of the row whose sticker_id equals the item's id.
     */
    public void updateStickerItem(StickerItem stickerItem) {
        if (stickerItem == null) {
            return;
        }
        if (writableDb == null) {
            return;
        }
        try {
            // For example, an item with id 7 gives the clause "sticker_id = 7".
            String clause = "sticker_id = " + stickerItem.getId();
            writableDb.update("sticker_table", stickerItemToValues(stickerItem), clause, null);
        } catch (Exception e) {
            AppLogger.error(TAG, "Exception", e);
        }
    }

    /**
     * Same per-row update as updateStickerItem, applied to every item in a single transaction.
     */
    public void updateListStickerItems(List<StickerItem> stickerItems) {
        if (stickerItems == null || stickerItems.isEmpty()) {
            return;
        }
        if (writableDb == null) {
            return;
        }
        try {
            writableDb.beginTransaction();
            try {
                for (StickerItem stickerItem : stickerItems) {
                    ContentValues contentValues = stickerItemToValues(stickerItem);
                    String clause = "sticker_id = " + stickerItem.getId();
                    writableDb.update("sticker_table", contentValues, clause, null);
                }
                writableDb.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                writableDb.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes only image_path and voice_path, so the type, ids and download flags already stored
     * stay unchanged.
     */
    public void updateStickerItemPaths(List<StickerItem> stickerItems) {
        if (stickerItems == null || stickerItems.isEmpty()) {
            return;
        }
        if (writableDb == null) {
            return;
        }
        try {
            writableDb.beginTransaction();
            try {
                for (StickerItem stickerItem : stickerItems) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("image_path", stickerItem.getImagePath());
                    contentValues.put("voice_path", stickerItem.getVoicePath());
                    String clause = "sticker_id = " + stickerItem.getId();
                    writableDb.update("sticker_table", contentValues, clause, null);
                }
                writableDb.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                writableDb.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes each item by sticker_id in one transaction; a throw rolls back every delete in the
     * list.
     */
    public void deleteListStickerItems(List<StickerItem> stickerItems) {
        if (stickerItems == null || stickerItems.isEmpty()) {
            return;
        }
        if (writableDb == null) {
            return;
        }
        try {
            writableDb.beginTransaction();
            try {
                for (StickerItem stickerItem : stickerItems) {
                    String clause = "sticker_id = " + stickerItem.getId();
                    writableDb.delete("sticker_table", clause, null);
                }
                writableDb.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                writableDb.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
