/*
 * Stores and loads ChatThread records in the "thread" table through one shared instance that holds
 * readable and writable handles from the application's database helper. toContentValues maps a
 * thread to columns and getThreadFromCursor maps a row back by column position. List fields such
 * as members and muted users are flattened to comma-joined text by joinStringList and split back
 * by parseStringList. Besides full inserts and updates, the batch and single-thread methods
 * rewrite only the background or last_message_id column, keyed by the thread's id.
 */
package com.jalrolix.mocha.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.log.AppLogger;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class ThreadDao {

    private static ThreadDao instance;
    private SQLiteDatabase writableDb;
    private SQLiteDatabase readableDb;
    private static String TAG = "o";

    /**
     * The handles are taken once, so every method uses the same database objects for the life of
     * the instance.
     */
    private ThreadDao(ApplicationController application) {
        writableDb = application.getDbHelper().getWritable();
        readableDb = application.getDbHelper().getReadable();
    }

    /**
     * The first call creates the instance; later calls return it and ignore the argument.
     */
    public static ThreadDao getInstance(ApplicationController application) {
        if (instance == null) {
            instance = new ThreadDao(application);
        }
        return instance;
    }

    /**
     * Fields are read by position from "SELECT *", so the indexes follow the table's column order.
     * If any read throws, the error is logged and the partly filled thread is still returned.
     * Visibility is true for any nonzero value.
     */
    private ChatThread getThreadFromCursor(Cursor cursor) {
        ChatThread result = new ChatThread();
        try {
            result.setId(cursor.getInt(0));
            result.setName(cursor.getString(1));
            result.setThreadType(cursor.getInt(2));
            String members = cursor.getString(3);
            result.setThreadIcon(cursor.getString(4));
            result.setMembers(parseStringList(members));
            result.setVisible(cursor.getInt(5) != 0);
            result.setUnreadCount(cursor.getInt(6));
            result.setTimeOfLast(cursor.getLong(7));
            result.setDraftMessage(cursor.getString(8));
            result.setBackground(cursor.getString(9));
            result.setLastTimeShareMusic(cursor.getLong(10));
            result.setStrangerTime(cursor.getLong(11));
            result.setState(cursor.getInt(12));
            result.setOwnerJid(cursor.getString(13));
            result.setSharedCount(cursor.getInt(14));
            result.setMutedUsers(parseStringList(cursor.getString(15)));
        } catch (Exception ex) {
            AppLogger.error(TAG, "getThreadFromCursor", ex);
        }

        return result;
    }

    private void closeCursor(Cursor cursor) {
        if (cursor != null)
            cursor.close();
    }

    /**
     * Null or empty text gives an empty list, and empty pieces are dropped. For example, "a,,b"
     * becomes [a, b]. Because items are split on commas, an item that contains a comma comes back
     * as several items.
     */
    private ArrayList<String> parseStringList(String str) {
        ArrayList<String> list = new ArrayList<>();
        if (!TextUtils.isEmpty(str)) {
            String[] items = str.split(",");
            for (String item : items) {
                if (item.length() > 0) {
                    list.add(item);
                }
            }
        }
        return list;
    }

    /**
     * Appends a comma after every item and then removes the last one. For example, [a, b] builds
     * "a,b," and returns "a,b". A null or empty list gives "".
     */
    private String joinStringList(ArrayList<String> list) {
        if (list != null && list.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (String item : list) {
                sb.append(item);
                sb.append(",");
            }
            sb.deleteCharAt(sb.length() - 1);
            return sb.toString();
        } else return "";
    }

    /**
     * No id is put, so on insert the database assigns one, and on update the row's id stays as it
     * is. The column keys must match the table as named; several of them hold fields whose names
     * differ from the column's.
     */
    private ContentValues toContentValues(ChatThread thread) {
        ContentValues values = new ContentValues();
        values.put("name", thread.getName());
        values.put("THREAD_IS_GROUP", thread.getThreadType());
        values.put("numbers", joinStringList(thread.getMembers()));
        values.put("thread_chat_room_id", thread.getThreadIcon());
        values.put("thread_is_joined", thread.isVisible());
        values.put("num_unread_msg", thread.getUnreadCount());
        values.put("time_last_change", thread.getTimeOfLast());
        values.put("draft_msg", thread.getDraftMessage());
        values.put("background", thread.getBackground());
        values.put("last_time_share_music", thread.getLastTimeShareMusic());
        values.put("last_time_save_draft", thread.getStrangerTime());
        values.put("thread_state", thread.getState());
        values.put("time_last_show_invite", thread.getOwnerJid());
        values.put("last_message_id", thread.getSharedCount());
        values.put("admin_numbers", joinStringList(thread.getMutedUsers()));

        return values;
    }

    /**
     * Returns an empty list, never null, when there are no rows or the query fails. The
     * copy-on-write list lets callers iterate it while others add to it.
     */
    public CopyOnWriteArrayList<ChatThread> getAllThreads() {
        CopyOnWriteArrayList<ChatThread> result = new CopyOnWriteArrayList<>();
        String query = "SELECT * FROM thread";
        Cursor cursor = null;
        try {
            cursor = readableDb.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                do {
                    result.add(getThreadFromCursor(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "", e);
        } finally {
            closeCursor(cursor);
        }
        return result;
    }

    /**
     * The int id is concatenated straight into the WHERE clause. Nothing here catches, so a
     * database error reaches the caller.
     */
    public void deleteThread(int id) {
        String whereClause = "id = " + id;
        writableDb.delete("thread", whereClause, null);
    }

    /**
     * insert returns the new row id, or -1 on failure; the value is cast to int and written back
     * into the thread, so a failed insert leaves the thread's id at -1.
     */
    public void insertThread(ChatThread thread) {
        try {
            ContentValues values;
            values = toContentValues(thread);
            int id = (int) writableDb.insert("thread", null, values);
            thread.setId(id);
        } catch (Exception ex) {
            AppLogger.error(TAG, "createThread", ex);
        }
    }

    /**
     * Rewrites every mapped column of the row whose id matches; if no row matches, nothing changes
     * and no error is raised.
     */
    public void updateThread(ChatThread thread) {
        String whereClause = "id = " + thread.getId();
        try {
            ContentValues values = toContentValues(thread);
            writableDb.update("thread", values, whereClause, null);
        } catch (Exception ex) {
            AppLogger.error(TAG, "createThread", ex);
        }
    }

    /**
     * Keeps the last row the cursor yields. It returns null when no row matches or the query
     * fails.
     */
    public ChatThread getThreadById(int id) {
        ChatThread result = null;
        String query = "SELECT * FROM thread WHERE id = " + id;
        Cursor cursor = null;
        try {
            cursor = readableDb.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                do {
                    result = getThreadFromCursor(cursor);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "findMessageInDBByPacketId", e);
        } finally {
            closeCursor(cursor);
        }
        return result;
    }

    public void deleteAllThreads() {
        try {
            String sql = "DELETE FROM thread";
            writableDb.execSQL(sql);
        } catch (Exception e) {
            AppLogger.error(TAG, "deleteAllTable", e);
        }
    }

    /**
     * Writes only the background column for each thread, all inside one transaction. If any update
     * throws, the transaction is not marked successful and every update in the batch rolls back. A
     * null or empty list does nothing.
     */
    public void saveThreadsInBackground(ArrayList<ChatThread> list) {
        if (list == null || list.isEmpty()) {
            return;
        }

        try {
            this.writableDb.beginTransaction();
            try {
                for (ChatThread thread : list) {
                    String whereClause = "id = " + thread.getId();

                    ContentValues values = new ContentValues();
                    values.put("background", thread.getBackground());

                    this.writableDb.update("thread", values, whereClause, null);
                }
                this.writableDb.setTransactionSuccessful();
            } catch (Exception ex) {
                AppLogger.error(TAG, "transaction updateListMessage", ex);
            } finally {
                this.writableDb.endTransaction();
            }

        } catch (Exception e) {
            AppLogger.error(TAG, "updateListMessage", e);
        }
    }

    /**
     * Same pattern as the background batch, but writes each thread's sharedCount into
     * last_message_id. All updates commit together or roll back together.
     */
    public void updateLastMessageIds(ArrayList<ChatThread> list) {
        if (list == null || list.isEmpty()) {
            return;
        }

        try {
            this.writableDb.beginTransaction();
            try {
                for (ChatThread thread : list) {
                    String whereClause = "id = " + thread.getId();

                    ContentValues values = new ContentValues();
                    values.put("last_message_id", thread.getSharedCount());

                    this.writableDb.update("thread", values, whereClause, null);
                }
                this.writableDb.setTransactionSuccessful();
            } catch (Exception ex) {
                AppLogger.error(TAG, "transaction updateListMessage", ex);
            } finally {
                this.writableDb.endTransaction();
            }

        } catch (Exception e) {
            AppLogger.error(TAG, "updateListMessage", e);
        }
    }

    /**
     * The last element of the in-memory message list is taken as the newest message. For example,
     * messages with ids 5 and 9 set sharedCount to 9. With no messages it becomes -1, and the
     * value is then saved by updateLastMessageId.
     */
    public void updateThreadAfterDeleteMessage(ChatThread thread) {
        CopyOnWriteArrayList<ChatMessage> messages = thread.getMessages();
        if (messages != null && !messages.isEmpty()) {
            ChatMessage lastMessage = messages.get(messages.size() - 1);
            // The message id is narrowed to int here, so ids beyond the int range would wrap.
            thread.setSharedCount((int) lastMessage.getId());
        }else{
            thread.setSharedCount(-1);
        }
        updateLastMessageId(thread);
    }

    /**
     * Touches only last_message_id for the matching id. Errors are logged rather than thrown.
     */
    public void updateLastMessageId(ChatThread thread) {
        String whereClause = "id = " + thread.getId();
        try {
            ContentValues values = new ContentValues();
            values.put("last_message_id", thread.getSharedCount());
            writableDb.update("thread", values, whereClause, null);
        } catch (Exception ex) {
            AppLogger.error(TAG, "createThread", ex);
        }
    }
}
