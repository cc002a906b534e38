/*
 * Maps contact entries to and from the contact table through one shared instance that holds the
 * app's readable and writable handles. cursorToContact reads rows by position. contactToValues
 * builds rows for writing, and it also recomputes each entry's label from its name through
 * ClipboardHelper before storing that label as name_unicode. The list variants wrap their per-row
 * writes in a single transaction, so an exception partway through leaves none of them applied.
 * Errors are logged and swallowed, so callers see null results or silent no-ops instead of
 * exceptions.
 */
package com.jalrolix.mocha.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.model.ContactEntry;
import com.jalrolix.mocha.helper.ClipboardHelper;
import com.jalrolix.mocha.log.AppLogger;

import java.util.ArrayList;

public class ContactDao {
    private static String TAG = "b";
    private static ContactDao instance;
    private SQLiteDatabase readableDatabase;
    private SQLiteDatabase writableDatabase;

    private ContactDao(ApplicationController mApplication) {
        this.readableDatabase = mApplication.getDbHelper().getReadable();
        this.writableDatabase = mApplication.getDbHelper().getWritable();
    }

    /**
     * Creates the shared instance on the first call. Later calls return it and ignore their
     * argument.
     */
    public static ContactDao getInstance(ApplicationController mApplication) {
        if (instance == null) {
            instance = new ContactDao(mApplication);
        }
        return instance;
    }

    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Reads columns by position: 0 into id, 1 into name, 2 into favorite as an int, and 3 into
     * label. With SELECT *, this only works if the table's column order matches these positions.
     */
    private ContactEntry cursorToContact(Cursor cursor) {
        ContactEntry contactEntry = new ContactEntry();
        contactEntry.setContactId(cursor.getString(0));
        contactEntry.setName(cursor.getString(1));
        contactEntry.setFavorite(cursor.getInt(2));
        contactEntry.setLabel(cursor.getString(3));
        return contactEntry;
    }

    private ContentValues contactToValues(ContactEntry contact) {
        ContentValues values = new ContentValues();
        values.put("contact_id", contact.getContactId());
        values.put("name", contact.getName());
        values.put("favorite", contact.getFavorite());
        // As a side effect, the passed entry's label is overwritten with the converted name. That
        // same value is what goes into name_unicode, so callers see the label change after any
        // insert or update.
        contact.setLabel(ClipboardHelper.getInstance().toUnicodeName(contact.getName()));
        values.put("name_unicode", contact.getLabel());
        return values;
    }

    /**
     * The id is trimmed before the try block, so a null id throws NullPointerException to the
     * caller. If several rows share the id, the loop keeps overwriting and the last row wins. A
     * null result means no match, no handle, or a logged error.
     */
    public ContactEntry getContactFromId(String contactId) {
        ContactEntry contact = null;
        Cursor cursor = null;
        contactId = contactId.trim();
        String sql = "SELECT * FROM contact WHERE contact_id = ?";
        try {
            if (readableDatabase == null) {
                return null;
            }
            cursor = readableDatabase.rawQuery(sql, new String[]{contactId});
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    contact = cursorToContact(cursor);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "getContactFromId", e);
        } finally {
            closeCursor(cursor);
        }
        return contact;
    }

    /**
     * Returns null when there is no handle, when the table is empty, or on error, and never
     * returns an empty list. When rows exist, the list holds one entry per row in cursor order.
     */
    public ArrayList<ContactEntry> getAllContacts() {
        ArrayList<ContactEntry> contactEntries = null;
        String sqlQuery = "SELECT * FROM contact";
        Cursor cursor = null;
        try {
            if (readableDatabase == null) {
                return null;
            }
            cursor = readableDatabase.rawQuery(sqlQuery, null);
            if (cursor != null && cursor.getCount() > 0) {
                contactEntries = new ArrayList<>();
                if (cursor.moveToFirst()) {
                    do {
                        ContactEntry contact = cursorToContact(cursor);
                        contactEntries.add(contact);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "getAllContact", e);
        } finally {
            closeCursor(cursor);
        }
        return contactEntries;
    }


    public void insertContact(ContactEntry contact) {
        try {
            // Building the values also rewrites the entry's label. The single insert runs outside
            // any transaction.
            ContentValues values = contactToValues(contact);
            this.writableDatabase.insert("contact", null, values);
        } catch (Exception e) {
            AppLogger.error(TAG, "insertContact", e);
        }
    }

    /**
     * A null or empty list returns before any transaction starts.
     */
    public void insertListContacts(ArrayList<ContactEntry> contacts) {
        if (contacts == null || contacts.isEmpty()) {
            return;
        }
        try {
            // The transaction is marked successful only after every row has been built and
            // inserted. endTransaction in finally then commits, or rolls back if an exception
            // skipped setTransactionSuccessful. The outer catch covers failures in
            // beginTransaction or endTransaction themselves.
            this.writableDatabase.beginTransaction();
            try {
                for (ContactEntry contact : contacts) {
                    ContentValues values = contactToValues(contact);
                    this.writableDatabase.insert("contact", null, values);
                }
                this.writableDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                AppLogger.error(TAG, "insertListContact", e);
            } finally {
                this.writableDatabase.endTransaction();
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "insertListContact", e);
        }
    }

    public void deleteAllContacts() {
        try {
            String DELETE_ALL = "DELETE FROM contact";
            this.writableDatabase.execSQL(DELETE_ALL);
        } catch (Exception e) {
            AppLogger.error(TAG, "deleteAllTable", e);
        }
    }

    /**
     * Rewrites contact_id, name, favorite and name_unicode on the rows matching the entry's id. If
     * no row matches, nothing changes and nothing is inserted.
     */
    public void updateContact(ContactEntry contact) {
        try {
            ContentValues values = contactToValues(contact);
            String whereClause = "contact_id = ?";
            String[] whereArgs = new String[]{
                    contact.getContactId()
            };
            this.writableDatabase.update("contact", values, whereClause, whereArgs);
        } catch (Exception e) {
            AppLogger.error(TAG, "updateContact", e);
        }
    }

    public void deleteContact(String contactId) {
        try {
            String whereClause = "contact_id = ?";
            String[] whereArgs = new String[]{contactId};
            this.writableDatabase.delete("contact", whereClause, whereArgs);
        } catch (Exception e) {
            AppLogger.error(TAG, "deleteContact", e);
        }
    }

    public void updateListContacts(ArrayList<ContactEntry> contacts) {
        if (contacts == null || contacts.isEmpty()) {
            return;
        }

        try {
            // With no handle, this returns quietly before a transaction begins.
            if (this.writableDatabase == null) {
                return;
            }
            this.writableDatabase.beginTransaction();
            try {
                for (ContactEntry contact : contacts) {
                    ContentValues values = contactToValues(contact);
                    String whereClause = "contact_id = ?";
                    String[] whereArgs = new String[]{
                            contact.getContactId()
                    };
                    this.writableDatabase.update("contact", values, whereClause, whereArgs);
                }
                // All updates commit together, or none do if any entry threw while being converted
                // or updated.
                this.writableDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                AppLogger.error(TAG, "transaction updateListContact", e);
            } finally {
                this.writableDatabase.endTransaction();
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "updateListContact", e);
        }
    }

    public void deleteListContacts(ArrayList<ContactEntry> contacts) {
        if (contacts != null && contacts.size() > 0) {
            try {
                if (this.writableDatabase == null) {
                    return;
                }
                this.writableDatabase.beginTransaction();
                try {
                    for (ContactEntry contact : contacts) {
                        String whereClause = "contact_id = ?";
                        // String.valueOf turns a null id into the text "null". Such an entry then
                        // matches only a row whose contact_id is that literal string, instead of
                        // failing.
                        String[] whereArgs = new String[]{String.valueOf(contact.getContactId())};
                        this.writableDatabase.delete("contact", whereClause, whereArgs);
                    }
                    // All deletes commit together, or none do.
                    this.writableDatabase.setTransactionSuccessful();
                } catch (Exception e) {
                    AppLogger.error(TAG, "transaction", e);
                } finally {
                    this.writableDatabase.endTransaction();
                }
            } catch (Exception e) {
                AppLogger.error(TAG, "deleteListContact", e);
            }

        }
    }
}
