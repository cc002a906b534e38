/*
 * Records per-message event rows in event_message, keyed by a message id and a packet id and
 * grouped by thread, through one shared instance that holds the app's database handles.
 * messageToValues and cursorToEventMessage convert between a ChatMessage and a row. The list
 * insert writes each new row id back onto its message, and reads and deletes select rows by
 * message, packet or thread. Errors are logged or printed and are not rethrown.
 */
package com.jalrolix.mocha.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.log.AppLogger;

import java.util.ArrayList;

public class EventMessageDao {
    private static String TAG = "c";
    private static EventMessageDao instance;
    private SQLiteDatabase readableDatabase;
    private SQLiteDatabase writableDatabase;

    private EventMessageDao(ApplicationController mApplication) {
        readableDatabase = mApplication.getDbHelper().getReadable();
        writableDatabase = mApplication.getDbHelper().getWritable();
    }

    /**
     * Creates the shared instance on the first call. Later calls return it and ignore their
     * argument.
     */
    public static EventMessageDao getInstance(ApplicationController mApplication) {
        if (instance == null) {
            instance = new EventMessageDao(mApplication);
        }
        return instance;
    }

    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Leaves out the row id so the database assigns it; insertListEvent later copies that id back
     * onto the message.
     */
    public ContentValues messageToValues(ChatMessage message) {
        ContentValues values = new ContentValues();
        values.put("mesage_id", message.getMessageId());
        values.put("sender", message.getSender());
        values.put("time", message.getTime());
        values.put("state", message.getStatus());
        values.put("packet_id", message.getPacketId());
        values.put("thread_id", message.getThreadId());
        return values;
    }


    /**
     * Reads by position: column 0 is the row id, then the six written fields follow in the same
     * order, so this relies on the table's column order. The state column maps to status.
     */
    public ChatMessage cursorToEventMessage(Cursor cursor) {
        ChatMessage message = new ChatMessage();
        message.setId(cursor.getLong(0));
        message.setMessageId(cursor.getLong(1));
        message.setSender(cursor.getString(2));
        message.setTime(cursor.getLong(3));
        message.setStatus(cursor.getInt(4));
        message.setPacketId(cursor.getString(5));
        message.setThreadId(cursor.getInt(6));
        return message;
    }

    /**
     * The message id is concatenated as a number, while packetId is bound inside a LIKE pattern
     * wrapped in %. A packetId of "abc" therefore also matches a stored "xabcz". The method always
     * returns a list, which is empty when nothing matches or when the query throws, including when
     * there is no readable handle.
     */
    public ArrayList<ChatMessage> getEventsOfMessage(long idMessage, String packetId){
        Cursor cursor = null;
        ChatMessage message;
        ArrayList<ChatMessage> arrayList = new ArrayList<>();
        String sqlQuery = "SELECT * FROM event_message WHERE "
        + "mesage_id = " + idMessage + " AND "
                + "packet_id LIKE ?";
        try {
            cursor = readableDatabase.rawQuery(sqlQuery, new String[]{"%" + packetId + "%"});
            if (cursor.moveToFirst()) {
                do {
                    message = cursorToEventMessage(cursor);
                    arrayList.add(message);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "getListEventMessageFromMessageId", e);
        } finally {
            closeCursor(cursor);
        }
        return arrayList;
    }

    public void deleteAllEventMessages() {
        try {
            String DELETE_ALL = "DELETE FROM event_message";
            writableDatabase.execSQL(DELETE_ALL);
        } catch (Exception e) {
            AppLogger.error(TAG, "deleteAllContact", e);
        }
    }

    /**
     * Returns without doing anything when there is no writable handle. Failures print a stack
     * trace instead of going through AppLogger.
     */
    public void deleteEventsOfThread(int threadId) {
        if (writableDatabase == null) {
            return;
        }
        try {
            String whereClause = "thread_id = " + threadId;
            writableDatabase.delete("event_message", whereClause, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Deletes every event row for this message across all packet ids and threads.
     */
    public void deleteEventsOfMessage(long messageId) {
        if (writableDatabase == null) {
            return;
        }
        try {
            String whereClause = "mesage_id = " + messageId;
            writableDatabase.delete("event_message", whereClause, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Each message receives the id that insert returns, which is -1 if that row failed, before the
     * transaction commits. If the transaction rolls back, the messages keep ids that no longer
     * exist in the table.
     */
    public void insertListEvent(ArrayList<ChatMessage> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        try {
            if (writableDatabase == null) {
                return;
            }
            writableDatabase.beginTransaction();
            try {
                for (ChatMessage message : list) {
                    ContentValues vl = messageToValues(message);
                    long id = writableDatabase.insert("event_message", null, vl);
                    message.setId(id);
                }
                writableDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                AppLogger.error(TAG, "transaction insertListEventMessage", e);
            } finally {
                writableDatabase.endTransaction();
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "insertListEventMessage", e);
        }
    }
}
