/*
 * Stores and reads chat messages in the SQLite table "message" through one shared instance that
 * keeps a writable and a readable handle from the app's database helper. Writes turn a ChatMessage
 * into named column values with toContentValues, and reads turn each result row back into a
 * ChatMessage with cursorToMessage, which reads columns by position and so relies on SELECT *
 * returning the table's columns in their defined order. Batch writes put all rows in one
 * transaction, so the batch commits as a whole or not at all. Most methods log a database error
 * and return an empty list, null or 0 instead of throwing, but deleteMessagesOfThread,
 * updateReadStateOfThread, deleteMessage and updateMessage call the database without a try, so
 * their exceptions reach the caller.
 */
package com.jalrolix.mocha.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.enums.MessageQueries;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.MessageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageDao {
    /**
     * Tag passed to every AppLogger call in this class.
     */
    private static String TAG = "k";
    /**
     * Created on the first getInstance call; every later call returns this same object.
     */
    private static MessageDao instance = null;
    private SQLiteDatabase writableDb;
    private SQLiteDatabase readableDb;

    private MessageDao(ApplicationController app) {
        this.writableDb = app.getDbHelper().getWritable();
        this.readableDb = app.getDbHelper().getReadable();
    }

    /**
     * The app argument is used only on the first call, to open the database handles, and later
     * calls ignore it.
     */
    public static MessageDao getInstance(ApplicationController app) {
        if (instance == null)
            instance = new MessageDao(app);
        return instance;
    }

    /**
     * Reads all columns by index from 0 to 24, so the cursor must come from a SELECT * on the
     * message table; a query that returns fewer or reordered columns would put values in the wrong
     * fields or throw.
     */
    private ChatMessage cursorToMessage(Cursor cursor) {
        ChatMessage message = new ChatMessage();
        message.setId(cursor.getInt(0));
        message.setContent(cursor.getString(1));
        int isRead = cursor.getInt(2);
        // For example, is_read 0 gives unread true and read state 0, while is_read 1 gives unread
        // false and read state 1; the raw value is kept so states other than 0 and 1 are not lost.
        message.setUnread((isRead == 0) ? true : false);
        message.setReadState(isRead);
        message.setReceiver(cursor.getString(4));
        message.setSender(cursor.getString(3));
        message.setTime(cursor.getLong(5));
        message.setThreadId(cursor.getInt(6));
        // Any nonzero value in column 7 means the message was sent by this side.
        message.setSend((cursor.getInt(7) == 0) ? false : true);
        message.setFileType(cursor.getString(8));
        message.setPacketId(cursor.getString(9));
        message.setStatus(cursor.getInt(10));
        message.setDuration(cursor.getInt(11));
        message.setFilePath(cursor.getString(12));
        message.setMessageType(MessageQueries.MessageType.fromName(cursor.getString(13)));
        message.setServerFileId((long) cursor.getInt(14));
        message.setChatMode(cursor.getInt(15));
        message.setFileName(cursor.getString(16));
        message.setFileSize(cursor.getInt(17));
        message.setDeliveredMembers(cursor.getString(18));
        message.setDirection(MessageQueries.MessageDirection.fromName(cursor.getString(19)));
        message.setMusicState(cursor.getInt(20));
        message.setImageUrl(cursor.getString(21));
        message.setDirectLinkMedia(cursor.getString(22));
        message.setRoomInfo(cursor.getString(23));
        message.setFileIdNew(cursor.getString(24));
        return message;
    }

    private void closeCursor(Cursor cursor) {
        if (cursor != null)
            cursor.close();
    }

    /**
     * The id is never put here, so insert lets SQLite assign a new row id and update leaves the
     * row's id unchanged. Message type and direction are turned into strings with toString, so a
     * message whose type or direction is null throws a NullPointerException here.
     */
    private ContentValues toContentValues(ChatMessage message) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("content", message.getContent());
        contentValues.put("receiver", message.getReceiver());
        contentValues.put("sender", message.getSender());
        contentValues.put("is_read", message.getReadState());
        contentValues.put("thread_id", message.getThreadId());
        contentValues.put("time", message.getTime());
        contentValues.put("is_send", message.isSend());
        contentValues.put("file_type", message.getFileType());
        contentValues.put("packet_id", message.getPacketId());
        contentValues.put("status", message.getStatus());
        contentValues.put("duration", message.getDuration());
        contentValues.put("file_path", message.getFilePath());
        contentValues.put("type", message.getMessageType().toString());
        contentValues.put("server_file_id", message.getServerFileId());
        contentValues.put("chat_mode", message.getChatMode());
        contentValues.put("file_name", message.getFileName());
        contentValues.put("file_size", message.getFileSize());
        contentValues.put("delivered_members", message.getDeliveredMembers());
        contentValues.put("MESSAGE_DIRECTION", message.getDirection().toString());
        contentValues.put("MESSAGE_MUSIC_STATE", message.getMusicState());
        contentValues.put("IMAGE_URL", message.getImageUrl());
        contentValues.put("DIRECT_LINK_MEDIA", message.getDirectLinkMedia());
        contentValues.put("ROOM_INFO", message.getRoomInfo());
        contentValues.put("MESSAGE_FILE_ID_NEW", message.getFileIdNew());
        return contentValues;
    }

    /**
     * insert message
     *
     * @param message : ChatMessage Object
     * @return long (id of the new row inserted, -1 error, 0 on exception)
     */
    public long insertMessage(ChatMessage message) {
        try {
            ContentValues initialValues = toContentValues(message);
            // insert reports a failed row by returning -1 rather than throwing.
            long id = writableDb.insert("message", null, initialValues);
            AppLogger.info(TAG, "create new message id = " + id);
            return id;
        } catch (Exception e) {
            AppLogger.error(TAG, "createMessage", e);
        }
        // Reached only after an exception, for example a null message type or direction raised in
        // toContentValues.
        return 0;
    }

    /**
     * get chatmessage by packet id
     *
     * @param uuid String: packet id of the message
     * @return ChatMessage
     * or null if not found
     */
    public ChatMessage findMessageByPacketId(String uuid) {
        ChatMessage message = null;
        Cursor cursor = null;
        try {
            // The packet id is wrapped in % on both sides, so any stored packet id that contains
            // uuid matches; a null uuid becomes the pattern "%null%".
            String sql = "SELECT * FROM message WHERE packet_id LIKE ?";
            cursor = readableDb.rawQuery(sql, new String[]{"%" + uuid + "%"});
            if (cursor.moveToFirst()) {
                // When several rows match, each pass overwrites message, so the last row the
                // cursor returns is the one given back; with no ORDER BY that order is chosen by
                // SQLite.
                do {
                    message = cursorToMessage(cursor);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "Exception", e);
        } finally {
            closeCursor(cursor);
        }
        return message;
    }

    /**
     * get limit messages of thread
     *
     * @param threadId
     */
    public CopyOnWriteArrayList<ChatMessage> loadMessages(int threadId, int limit, MessageManager messageManager, int fromId) {
        CopyOnWriteArrayList<ChatMessage> messageList = new CopyOnWriteArrayList<>();
        Cursor cursor = null;
        String query;
        // A fromId of -1 asks for the newest page; any other value pages backward. For threadId 5,
        // limit 20 and fromId 100 the query is "... thread_id = 5 AND id < 100 ORDER BY id DESC
        // LIMIT 20", which picks the 20 highest ids below 100.
        if (fromId == -1) query = String.format("SELECT * FROM message WHERE thread_id = %1$d ORDER BY %2$s DESC LIMIT %3$d",
                threadId, "id", limit);
        else query = String.format("SELECT * FROM message WHERE thread_id = %1$d AND id < %2$d ORDER BY %3$s DESC LIMIT %4$d",
                threadId, fromId, "id", limit);
        try {
            cursor = readableDb.rawQuery(query, null);
            // The query returns newest first, so walking from the last row back to the first
            // builds the list oldest first; rows 99 down to 80 come out as 80 through 99, and
            // onMessageLoaded is called in that same ascending order before the list is returned.
            if (cursor.moveToLast()) {
                do {
                    ChatMessage message = cursorToMessage(cursor);
                    messageList.add(message);
                    messageManager.onMessageLoaded(message);
                } while (cursor.moveToPrevious());
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "getLimitMessagesOfThread", e);
        } finally {
            closeCursor(cursor);
        }
        return messageList;
    }

    /**
     * get messages by id
     *
     * @param messageId
     */
    public CopyOnWriteArrayList<ChatMessage> loadMessagesFromId(int messageId, MessageManager messageManager) {
        CopyOnWriteArrayList<ChatMessage> messageList = new CopyOnWriteArrayList<>();
        Cursor cursor = null;
        // Matches rows whose id equals messageId, so the list normally holds zero or one message.
        String where = "id = " + messageId;
        try {
            cursor = readableDb.query("message", null, where, null, null, null, null, null);
            // Same backward walk as loadMessages, and each loaded message is also passed to the
            // manager.
            if (cursor.moveToLast()) {
                do {
                    ChatMessage message = cursorToMessage(cursor);
                    messageList.add(message);
                    messageManager.onMessageLoaded(message);
                } while (cursor.moveToPrevious());
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "getLimitMessagesOfThread", e);
        } finally {
            closeCursor(cursor);
        }
        return messageList;
    }

    /**
     * delete all messages
     */
    public void deleteAllMessages() {
        try {
            // Removes every row but keeps the table, so later inserts still work.
            writableDb.execSQL("DELETE FROM message");
        } catch (Exception e) {
            AppLogger.error(TAG, "Exception", e);
        }
    }

    /**
     * delete message of a thread
     *
     * @param threadId
     */
    public void deleteMessagesOfThread(int threadId) {
        // Unlike deleteAllMessages, a database error here is not caught and goes to the caller.
        String where = "thread_id = " + threadId;
        writableDb.delete("message", where, null);
    }

    /**
     * set all message of a thread is read
     *
     * @param threadId
     * @param isRead
     */
    public void updateReadStateOfThread(int threadId, int isRead) {
        // Sets the same is_read value on every row of the thread; 0 makes cursorToMessage report
        // them all as unread, and any other value as read.
        ContentValues contentValues = new ContentValues();
        contentValues.put("is_read", isRead);
        String where = "thread_id = " + threadId;
        writableDb.update("message", contentValues, where, null);
    }

    public void insertListMessage(List<ChatMessage> messages) {
        try {
            if (messages == null || messages.isEmpty()) return;
            // Opened before the loop so that no insert is committed until setTransactionSuccessful
            // is reached and endTransaction runs.
            writableDb.beginTransaction();
            try {
                for (ChatMessage message : messages) {
                    ContentValues initialValues = toContentValues(message);
                    // Each message gets its row id as soon as it is inserted, and a failed insert
                    // sets -1. If a later insert throws, the transaction rolls back and every id
                    // in the batch is set to -1.
                    int id = (int) writableDb.insert("message", null, initialValues);
                    message.setId(id);
                }
                writableDb.setTransactionSuccessful();
            } catch (Exception e) {
                AppLogger.error(TAG, "transaction insertNewListMessage", e);
                for (ChatMessage message : messages) message.setId(-1);
            } finally {
                // Always runs; it commits only when the transaction was marked successful and
                // otherwise rolls back every insert made in this batch.
                writableDb.endTransaction();
            }
        } catch (Exception e) {
            // Catches errors raised by beginTransaction or endTransaction themselves, which the
            // inner catch does not cover.
            AppLogger.error(TAG, "insertNewListMessage", e);
        }
    }

    /**
     * get list image message of ThreadId
     *
     * @param threadId
     */
    public ArrayList<ChatMessage> getImageMessages(String threadId) {
        ArrayList<ChatMessage> messageList = new ArrayList<>();
        Cursor cursor = null;
        try {
            // The thread id is bound as a parameter, and type LIKE 'image' has no wildcards, so it
            // matches only the word image, ignoring ASCII case; rows without a file path are left
            // out and the newest come first.
            String query = "SELECT * FROM message WHERE thread_id = ? AND file_path IS NOT NULL AND type like 'image' ORDER BY id DESC";
            cursor = readableDb.rawQuery(query, new String[]{String.valueOf(threadId)});
            if (cursor.moveToFirst()) {
                do {
                    ChatMessage message = cursorToMessage(cursor);
                    messageList.add(message);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "Exception", e);
        } finally {
            closeCursor(cursor);
        }

        return messageList;
    }

    /**
     * delete message
     *
     * @param messages
     */
    public void deleteMessage(long messages) {
        // messages holds a single row id; a value matching no row deletes nothing, and errors are
        // not caught.
        String where = "id = " + messages;
        writableDb.delete("message", where, null);
    }

    /**
     * update message
     *
     * @param message
     */
    public void updateMessage(ChatMessage message) {
        // Overwrites every column of the row whose id is message.getId() with the message's
        // current values; if no row has that id, nothing changes and no error is raised.
        ContentValues values = toContentValues(message);
        String where = "id = " + message.getId();
        writableDb.update("message", values, where, null);

    }

    /**
     * update message
     *
     * @param messages
     */
    public void updateListMessage(List<ChatMessage> messages) {
        try {
            if (messages == null || messages.isEmpty()) return;
            // All updates share one transaction, so an exception on any message rolls back the
            // earlier ones in the batch; unlike insertListMessage, the messages' ids are left as
            // they were.
            writableDb.beginTransaction();
            try {
                for (ChatMessage message : messages) {
                    ContentValues values = toContentValues(message);
                    String where = "id = " + message.getId();
                    writableDb.update("message", values, where, null);
                }
                writableDb.setTransactionSuccessful();
            } catch (Exception e) {
                AppLogger.error(TAG, "Exception updateListMessage", e);
            } finally {
                writableDb.endTransaction();
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "Exception", e);
        }
    }

    /**
     * get LastMessageByThreadId
     *
     * @param threadId
     */
    public ChatMessage getLastMessageByThreadId(int threadId) {
        ChatMessage lastMessage = null;
        Cursor cursor = null;
        String query;
        // Orders the thread's rows by id descending with LIMIT 1, so the result is the row with
        // the highest id, or null when the thread has no messages.
        query = String.format("SELECT * FROM message WHERE thread_id = %1$d ORDER BY %2$s DESC LIMIT %3$d",
                threadId, "id", 1);
        try {
            cursor = readableDb.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                lastMessage = cursorToMessage(cursor);
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "getLastMessageByThreadId", e);
        } finally {
            closeCursor(cursor);
        }
        return lastMessage;
    }

    /**
     * get list of file messages of a type
     *
     * @param type
     */
    public ArrayList<ChatMessage> getMessagesByType(String type) {
        ArrayList<ChatMessage> messageList = new ArrayList<>();
        Cursor cursor = null;
        try {
            // type is used as a LIKE pattern, so a caller can pass % or _ as wildcards; only rows
            // with a file path are returned, and with no ORDER BY the row order is left to SQLite.
            String query = "SELECT * FROM message WHERE file_path IS NOT NULL AND type like ?";
            cursor = readableDb.rawQuery(query, new String[]{String.valueOf(type)});
            if (cursor.moveToFirst()) {
                do {
                    ChatMessage message = cursorToMessage(cursor);
                    messageList.add(message);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "Exception", e);
        } finally {
            closeCursor(cursor);
        }
        return messageList;
    }

    /**
     * Changes only the file_path column of each message's row and leaves the other columns as
     * stored; all rows are updated in one transaction, so an error rolls back the whole batch.
     */
    public void updateFilePaths(List<ChatMessage> messages) {
        try {
            if (messages == null || messages.isEmpty()) return;
            writableDb.beginTransaction();
            try {
                for (ChatMessage message : messages) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("file_path", message.getFilePath());
                    String where = "id = " + message.getId();
                    writableDb.update("message", contentValues, where, null);
                }
                writableDb.setTransactionSuccessful();
            } catch (Exception e) {
                AppLogger.error(TAG, "Exception updateListMessage", e);
            } finally {
                writableDb.endTransaction();
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "Exception", e);
        }
    }

    public ArrayList<String> getRecentPacketIds(int threadId) {
        ArrayList<String> receivedPacketIds = new ArrayList<>();
        Cursor cursor = null;
        String query;
        // The thread id is filled into the query text from MessageQueries, and each result row's
        // first column is read as one packet id.
        query = String.format(MessageQueries.RECEIVED_PACKET_IDS_QUERY, threadId);
        try {
            cursor = readableDb.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    String packetId = cursor.getString(0);
                    receivedPacketIds.add(packetId);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "Exception", e);
        } finally {
            closeCursor(cursor);
        }
        return receivedPacketIds;
    }

    /**
     * The message with this row id, or null.
     */
    public ChatMessage getMessageById(int messageId) {
        ChatMessage message = null;
        Cursor cursor = null;
        try {
            // The id is bound as a query parameter, and only the first matching row is read.
            cursor = readableDb.rawQuery("SELECT * FROM message WHERE id = ?", new String[]{String.valueOf(messageId)});
            if (cursor.moveToFirst()) {
                message = cursorToMessage(cursor);
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "getMessageById", e);
        } finally {
            closeCursor(cursor);
        }
        return message;
    }

    /**
     * Messages whose content contains the keyword, newest first.
     */
    public ArrayList<ChatMessage> getMessagesByContent(String keyword) {
        ArrayList<ChatMessage> messageList = new ArrayList<>();
        // A null keyword returns an empty list without querying; an empty keyword gives the
        // pattern "%%", which matches every row whose content is not null.
        if (keyword == null) return messageList;
        Cursor cursor = null;
        try {
            // Wrapping the keyword in % finds it anywhere in the content, and ordering by id
            // descending puts the newest messages first.
            cursor = readableDb.rawQuery("SELECT * FROM message WHERE content LIKE ? ORDER BY id DESC",
                    new String[]{"%" + keyword + "%"});
            if (cursor.moveToFirst()) {
                do {
                    messageList.add(cursorToMessage(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "getMessagesByContent", e);
        } finally {
            closeCursor(cursor);
        }
        return messageList;
    }
}
