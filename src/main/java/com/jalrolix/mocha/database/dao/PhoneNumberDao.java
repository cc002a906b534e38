/*
 * Persists contact phone numbers in the phone_number table and uses its add_roster column to track
 * which numbers have already been sent to the roster. Rows are read through cursorToPhoneNumber
 * and written through toContentValues, which also recomputes the model's unicode name before
 * storing it. The list insert, update and delete methods each run inside one transaction, so a
 * failure on any entry rolls back the whole batch. getUnSendRosterPhoneNumber selects rows whose
 * add_roster is 0, and updateAddRosterByNumber or updateAllAddRoster set that column to 1.
 */
package com.jalrolix.mocha.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.helper.ClipboardHelper;
import com.jalrolix.mocha.log.AppLogger;

import java.util.ArrayList;

public class PhoneNumberDao {
    // log tag
    private static String TAG = "h";
    // instance
    private static PhoneNumberDao instance = null;
    // database
    private SQLiteDatabase readDb;
    private SQLiteDatabase writeDb;

    /**
     * Instantiates a new phone number data source.
     *
     * @param app the app
     */
    private PhoneNumberDao(ApplicationController app) {
        readDb = app.getDbHelper().getReadable();
        writeDb = app.getDbHelper().getWritable();
    }


    /**
     * Gets the single instance of PhoneNumberDao.
     *
     * @param app the app
     * @return single instance of PhoneNumberDao
     */
    public static PhoneNumberDao getInstance(ApplicationController app) {
        // Built on the first call only; later calls reuse the first app's database handles.
        if (instance == null) {
            instance = new PhoneNumberDao(app);
        }
        return instance;
    }


    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }


    /**
     * Builds values for every column except add_roster; callers add that column themselves when
     * they want it written. It also changes the model: updateNameUnicode is called with the
     * current name before name_unicode is read, so the stored unicode name follows the name at
     * write time.
     */
    public ContentValues toContentValues(ContactModel phoneNumber) {
        ContentValues values = new ContentValues();
        values.put("number_id", phoneNumber.getNumberId());
        values.put("number", phoneNumber.getNumber());
        values.put("status", phoneNumber.getStatus());
        values.put("lc_avatar", phoneNumber.getLastChangeAvatar());
        values.put("state", phoneNumber.getState());
        values.put("is_new", phoneNumber.getIsNew());

        values.put("contact_id", phoneNumber.getContactId());
        values.put("name", phoneNumber.getName());
        phoneNumber.updateNameUnicode(phoneNumber.getName());
        values.put("name_unicode", phoneNumber.getNameUnicode());
        values.put("favorite", phoneNumber.getFavorite());
        values.put("gender", phoneNumber.getGender());
        values.put("number_format_e164", phoneNumber.getNumberE164());
        values.put("birthday_string", phoneNumber.getBirthdayString());
        values.put("permission", phoneNumber.getPermission());
        return values;
    }

    /**
     * Reads by column position and relies on the phone_number column order: 0 (number id) to 11
     * (favorite), 13 (E164 number), 14 (birthday string) and 17 (permission). The cursor must
     * already be on a row.
     */
    public ContactModel cursorToPhoneNumber(Cursor cursor) {
        ContactModel entry = new ContactModel();
        entry.setNumberId(cursor.getString(0));// ID
        entry.setNumber(cursor.getString(1));// number
        entry.setStatus(cursor.getString(2));// status
        entry.setLastChangeAvatar(cursor.getString(3));// lc avatar
        entry.setState(cursor.getInt(4));// state
        entry.setIsNew(cursor.getInt(5));// new

        entry.setContactId(cursor.getString(6));// CONTACT_ID
        entry.setName(cursor.getString(7));// NAME

        entry.setAddRoster(cursor.getInt(8));
        entry.setNameUnicode(cursor.getString(9));//NAME_UNICODE

        entry.setGender(cursor.getInt(10));//GENDER

        entry.setFavorite(cursor.getInt(11));
        String unicode = cursor.getString(13);
        // fall back to the plain number when no E164 form is stored
        if (TextUtils.isEmpty(unicode))
            unicode = entry.getNumber();
        entry.setNumberE164(unicode);
        entry.setBirthdayString(cursor.getString(14));
        entry.setPermission(cursor.getInt(17));
        return entry;
    }


    public ArrayList<ContactModel> getAllPhoneNumber() {
        // Stays null unless the query returns rows. Callers therefore get null when readDb is
        // null, when the table is empty or when the query throws before any row is read.
        ArrayList<ContactModel> listNumber = null;
        Cursor cursor = null;
        try {
            if (readDb == null) {
                return null;
            }
            final String selectQuery = "SELECT * FROM phone_number";
            cursor = readDb.rawQuery(selectQuery, null);
            if (cursor != null && cursor.getCount() > 0) {
                listNumber = new ArrayList<>();
                if (cursor.moveToFirst()) {
                    do {
                        ContactModel entry = cursorToPhoneNumber(cursor);
                        listNumber.add(entry);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            AppLogger.e(TAG, "getAllPhoneNumber", e);
        } finally {
            closeCursor(cursor);
        }
        return listNumber;
    }

    public void deleteByContactId(String contactId) {
        // Returns early because Android SQLite throws when a null selection argument is bound.
        if (contactId == null) return;
        try {
            writeDb.delete("phone_number",
                    "contact_id = ?",
                    new String[]{contactId});
        } catch (Exception e) {
            AppLogger.e(TAG, "deleteListPhoneNumber", e);
        }
    }

    public void updateAddRosterByNumber(ArrayList<ContactModel> listNumber) {
        if (listNumber == null || listNumber.isEmpty()) {
            return;
        }
        try {
            writeDb.beginTransaction();
            try {
                // One ContentValues holding add_roster = 1 is shared by every update in the loop.
                ContentValues values = new ContentValues();
                for (ContactModel entry : listNumber) {
                    entry.setAddRoster(1);
                    values.put("add_roster", 1);
                    // Matches on number rather than number_id, so every row with that number is
                    // marked, for example the same number saved under two contacts.
                    writeDb.update("phone_number", values,
                            "number = ?",
                            new String[]{entry.getNumber()});
                }
                writeDb.setTransactionSuccessful();
            } catch (Exception e) {
                AppLogger.e(TAG, "transaction updateListPhoneNumber", e);
            } finally {
                // endTransaction sits in finally so the transaction is always closed, even after a
                // caught exception. If setTransactionSuccessful was skipped, every update in the
                // loop is rolled back.
                writeDb.endTransaction();
            }
        } catch (Exception e) {
            AppLogger.e(TAG, "updateListPhoneNumber", e);
        }
    }

    public void insertListPhoneNumber(ArrayList<ContactModel> listNumber, PhoneNumberUtil phoneNumberUtil, String regionCode) {
        if (listNumber == null || listNumber.isEmpty()) {
            return;
        }
        try {
            // A missing writable handle skips the insert without logging anything.
            if (writeDb == null) return;
            writeDb.beginTransaction();
            try {
                for (ContactModel entry : listNumber) {
                    ContentValues values = toContentValues(entry);
                    // add_roster is added here from the model because toContentValues leaves it
                    // out; for example, 1 stores the number as already sent.
                    values.put("add_roster", entry.getAddRoster());
                    writeDb.insert("phone_number", null, values);
                }
                writeDb.setTransactionSuccessful();
            } catch (Exception e) {
                AppLogger.e(TAG, "transaction insertListPhoneNumber", e);
            } finally {
                writeDb.endTransaction();
            }
        } catch (Exception e) {
            AppLogger.e(TAG, "insertListPhoneNumber", e);
        }
    }

    public void updateListPhoneNumber(ArrayList<ContactModel> listNumber, boolean includeAddRoster) {
        if (listNumber == null || listNumber.isEmpty()) {
            return;
        }
        try {
            writeDb.beginTransaction();
            try {
                ClipboardHelper clipboardHelper = ClipboardHelper.getInstance();
                for (ContactModel entry : listNumber) {
                    // The converted name is set on the model. toContentValues then calls
                    // updateNameUnicode on the same model before it reads name_unicode for
                    // storage.
                    String number = clipboardHelper.convertNameToUnicode(entry.getName());
                    entry.setNameUnicode(number);
                    ContentValues values = toContentValues(entry);
                    // When includeAddRoster is false, the add_roster column keeps its stored
                    // value, so a roster flag set elsewhere is not overwritten.
                    if (includeAddRoster) {
                        values.put("add_roster", entry.getAddRoster());
                    }

                    // Rows are matched by number_id; an entry whose id has no row changes nothing.
                    writeDb.update("phone_number", values,
                            "number_id = ?",
                            new String[]{entry.getNumberId()});
                }
                writeDb.setTransactionSuccessful();
            } catch (Exception e) {
                AppLogger.e(TAG, "transaction updateListPhoneNumber", e);
            } finally {
                writeDb.endTransaction();
            }
        } catch (Exception e) {
            AppLogger.e(TAG, "updateListPhoneNumber", e);
        }
    }

    public ArrayList<ContactModel> getUnSendRosterPhoneNumber() {
        ArrayList<ContactModel> listNumber = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Selects only rows not yet sent to the roster. The method returns an empty list when
            // none match or when the query throws.
            final String selectQuery = "SELECT * FROM phone_number WHERE add_roster = 0";
            cursor = readDb.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    ContactModel entry = cursorToPhoneNumber(cursor);
                    listNumber.add(entry);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            AppLogger.e(TAG, "getPhoneNumberUnSendRoster", e);
        } finally {
            closeCursor(cursor);
        }
        return listNumber;
    }

    public void deleteListPhoneNumber(ArrayList<ContactModel> listNumber) {
        if (listNumber == null || listNumber.isEmpty()) {
            return;
        }
        try {
            writeDb.beginTransaction();
            try {
                for (ContactModel entry : listNumber) {
                    // Deletes by number_id, one statement per entry, all inside the same
                    // transaction.
                    writeDb.delete("phone_number",
                            "number_id = ?",
                            new String[]{entry.getNumberId()});
                }
                writeDb.setTransactionSuccessful();
            } catch (Exception e) {
                AppLogger.e(TAG, "transaction deleteListPhoneNumber", e);
            } finally {
                writeDb.endTransaction();
            }
        } catch (Exception e) {
            AppLogger.e(TAG, "deleteListPhoneNumber", e);
        }
    }

    public void updateAllAddRoster() {
        try {
            AppLogger.warn(TAG," update all state roster: ");
            ContentValues values = new ContentValues();
            values.put("add_roster", 1);
            // A null where clause marks every row as sent, whatever its previous value.
            writeDb.update("phone_number", values, null, null);
            AppLogger.warn(TAG," update all state roster end: ");
        } catch (Exception e) {
            AppLogger.e(TAG, "updateListPhoneNumber", e);
        }
    }

    public void deleteAllPhoneNumber() {
        try {
            // Clears all rows while keeping the table, so later inserts work without recreating
            // it.
            final String DROP_TABLE = "DELETE FROM phone_number";
            writeDb.execSQL(DROP_TABLE);
        } catch (Exception e) {
            AppLogger.e(TAG, "deleteAllContact", e);
        }
    }
}
