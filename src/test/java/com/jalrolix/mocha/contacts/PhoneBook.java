/*
 * Serves the device contacts authority from an in-memory list, so the app's contact sync reads the
 * entries the test adds. install creates the provider and registers it under
 * ContactsContract.AUTHORITY. add appends a row and notifies Phone.CONTENT_URI observers so that
 * the app can react. query answers every URI alike and builds each row's values from the
 * projection; writes change nothing.
 */
package com.jalrolix.mocha.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** The phone's contacts provider for the tests: one number per contact, read-only to the app. */
public class PhoneBook extends ContentProvider {
    /**
     * Each row holds its id as a string counting from 1, the display name, and the number as
     * given.
     */
    private final List<String[]> rows = new ArrayList<String[]>(); // id, name, number

    public static PhoneBook install() {
        return Robolectric.buildContentProvider(PhoneBook.class).create(ContactsContract.AUTHORITY).get();
    }

    public void add(String name, String number) {
        // The id is the list size plus one, so the ids run 1, 2, 3 and double as contact_id.
        rows.add(new String[]{String.valueOf(rows.size() + 1), name, number});
        getContext().getContentResolver().notifyChange(Phone.CONTENT_URI, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (String[] row : rows) {
            // A selection naming contact_id is treated as a lookup of the contact whose id is
            // args[0]; any other selection returns every row. With two rows and args {"2"}, only
            // the second row comes back.
            if (selection != null && selection.contains("contact_id") && !row[0].equals(args[0])) {
                continue;
            }
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                String column = projection[i];
                // Unmatched columns fall through to the row id, so _id and contact_id both get it.
                // Every contact is reported as unstarred and as having a number.
                values[i] = column.equals(Phone.NUMBER) ? row[2] : column.equals(Phone.DISPLAY_NAME) ? row[1]
                        : column.equals(Phone.STARRED) ? "0" : column.equals(ContactsContract.Contacts.HAS_PHONE_NUMBER) ? "1"
                        : row[0]; // _id, contact_id: one number per contact
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts, deletes and updates report nothing done and leave the rows as the test set
        // them.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
