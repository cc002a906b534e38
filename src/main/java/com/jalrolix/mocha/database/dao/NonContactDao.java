/*
 * Reads and writes Room objects in non_contact_table. toContentValues fills columns from Room
 * getters, and cursorToNonContact rebuilds a Room by column position. A single lazily built
 * instance holds the handles opened when it is built. The batch insert and the batch update each
 * run their loop inside one transaction, so if any statement throws, the whole batch is rolled
 * back. The query, insert, update and delete methods catch exceptions and print them instead of
 * throwing.
 */
package com.jalrolix.mocha.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.model.Room;

import java.util.ArrayList;
import java.util.List;

public class NonContactDao {
    private static String TAG = "g";
    private static NonContactDao instance = null;
    private SQLiteDatabase writeDatabase;
    private SQLiteDatabase readDatabase;

    private NonContactDao(ApplicationController applicationController) {
        writeDatabase = applicationController.getDbHelper().getWritableDatabase();
        readDatabase = applicationController.getDbHelper().getReadableDatabase();
    }

    public static NonContactDao getInstance(ApplicationController app) {
        if (instance == null)
            instance = new NonContactDao(app);
        return instance;
    }

    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * non_contact_id is not among the written columns, so insert takes its id from the database
     * and update leaves the key unchanged. The timestamp is stored as its decimal string, so 1500
     * becomes "1500".
     */
    private ContentValues toContentValues(Room nonContact) {
        ContentValues values = new ContentValues();
        values.put("non_contact_number", nonContact.getServerId());
        values.put("non_contact_state", nonContact.getType());
        values.put("non_contact_status", nonContact.getChatName());
        values.put("non_contact_last_avatar", nonContact.getTitle());
        values.put("non_contact_gender", nonContact.getStatus());
        values.put("non_contact_unknown_column_1", String.valueOf(nonContact.getTimestamp()));
        values.put("non_contact_birthday_string", nonContact.getAvatar());
        values.put("non_contact_albums", nonContact.getExtra());
        values.put("non_contact_permission", nonContact.getFlags());
        return values;
    }

    /**
     * Reads by position: 0 id, 1 number, 2 state, 3 username, 4 name, 5 raw contact id as an int,
     * 9 birthday, 11 albums and 12 permission. Columns 6, 7, 8 and 10 are skipped. Both
     * last-change times are set to -1 whatever the row holds.
     */
    public Room cursorToNonContact(Cursor cursor) {
        Room nonContact = new Room();
        nonContact.setId(cursor.getLong(0));
        nonContact.setJidNumber(cursor.getString(1));
        nonContact.setState(cursor.getInt(2));
        nonContact.setUsername(cursor.getString(3));
        nonContact.setName(cursor.getString(4));
        nonContact.setRawContactId(cursor.getInt(5));
        nonContact.setLastChangeAvatar(-1L);
        nonContact.setLastChangeStatus(-1L);
        nonContact.setBirthdayString(cursor.getString(9));
        nonContact.setAlbumsString(cursor.getString(11));
        nonContact.setPermission(cursor.getInt(12));

        return nonContact;
    }

    /**
     * Never returns null. With no handle or no rows it returns an empty list, and after an
     * exception it returns the rows read before the failure.
     */
    public List<Room> getAllNonContacts() {
        ArrayList<Room> phoneNumberList = new ArrayList<>();
        Cursor cursor = null;
        try {
            if (readDatabase == null) {
                return phoneNumberList;
            }
            String SQL = "SELECT * FROM non_contact_table";
            cursor = readDatabase.rawQuery(SQL, null);
            if (cursor != null && cursor.getCount() > 0) {
                phoneNumberList = new ArrayList<>();
                if (cursor.moveToFirst()) {
                    do {
                        Room phoneNumber = cursorToNonContact(cursor);
                        phoneNumberList.add(phoneNumber);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return phoneNumberList;
    }

    /**
     * Stores the id returned by insert back on the object. insert returns -1 when the row cannot
     * be written.
     */
    public void insertNonContact(Room phoneNumber) {
        try {
            ContentValues values = toContentValues(phoneNumber);
            long id = writeDatabase.insert("non_contact_table", null, values);
            phoneNumber.setId(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null or empty input returns before a transaction is opened. Each object gets its new id as
     * the loop runs, so after a rollback the objects already processed still carry ids of rows
     * that were undone.
     */
    public void insertNonContacts(ArrayList<Room> phoneNumbers) {
        if (phoneNumbers == null || phoneNumbers.isEmpty())
            return;
        try {
            writeDatabase.beginTransaction();
            try {
                for (Room phoneNumber : phoneNumbers) {
                    ContentValues values = toContentValues(phoneNumber);
                    long id = writeDatabase.insert("non_contact_table", null, values);
                    phoneNumber.setId(id);
                }
                writeDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                writeDatabase.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every row with one statement.
     */
    public void deleteAllNonContacts() {
        try {
            writeDatabase.execSQL("DELETE FROM non_contact_table");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches non_contact_id against the object's thread id, not the id set by insertNonContact,
     * so the thread id must hold the row key before this is called.
     */
    public void updateNonContact(Room phoneNumber) {
        if (phoneNumber == null)
            return;
        try {
            String whereClause = "non_contact_id = " + phoneNumber.getThreadId();
            writeDatabase.update("non_contact_table", toContentValues(phoneNumber), whereClause, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the same per-row update as updateNonContact inside one transaction. If any update
     * throws, the earlier updates in the batch are rolled back. An update that matches no row does
     * not throw, so it does not stop the batch.
     */
    public void updateNonContacts(ArrayList<Room> phoneNumbers) {
        if (phoneNumbers == null || phoneNumbers.isEmpty())
            return;
        try {
            writeDatabase.beginTransaction();
            try {
                for (Room phoneNumber : phoneNumbers) {
                    String whereClause = "non_contact_id = " + phoneNumber.getThreadId();
                    writeDatabase.update("non_contact_table", toContentValues(phoneNumber), whereClause, null);
                }
                writeDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                writeDatabase.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
