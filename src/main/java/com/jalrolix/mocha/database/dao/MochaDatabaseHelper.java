/*
 * Defines and migrates the local SQLite schema for MOCHA.db through Android's SQLiteOpenHelper and
 * hands out cached database handles. A fresh install goes through onCreate, which builds every
 * table and the message index in their final shape at once. An existing file at an older version
 * goes through onUpgrade, which applies the per-version steps in ascending order and uses
 * columnExists to skip columns that an earlier drop-and-recreate already added. getInstance must
 * run before getReadable or getWritable, because both handle getters read the static instance
 * rather than this.
 */
package com.jalrolix.mocha.database.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalrolix.mocha.log.AppLogger;

public class MochaDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this above the stored file version makes SQLiteOpenHelper call onUpgrade on the next
     * open. A schema change therefore needs this bump, the final shape in createTables for fresh
     * installs, and a new guarded step at the end of onUpgrade for existing files.
     */
    private static final int DATABASE_VERSION = 43;
    private static final String DATABASE_NAME = "MOCHA.db";
    /**
     * Log tag passed to every AppLogger call in this class.
     */
    private static final String TAG = "l";

    /**
     * Lazily built singleton that getInstance returns and that the two handle getters open their
     * databases through.
     */
    private static MochaDatabaseHelper instance;
    /**
     * Cached handles are static, so every caller shares them and they are reopened only when null
     * or closed.
     */
    private static SQLiteDatabase readableDatabase;
    private static SQLiteDatabase writableDatabase;

    public MochaDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

    }

    /**
     * The first call builds the helper from the given context; every later call returns that same
     * helper and ignores its argument.
     */
    public static MochaDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new MochaDatabaseHelper(context);
        }
        return instance;
    }

    /**
     * Builds the complete current schema for a new file, so a fresh install at version 43 needs no
     * onUpgrade step. Each table uses IF NOT EXISTS, while the index statement near the end does
     * not, and it relies on the message table created just before it.
     */
    private void createTables(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS allmodel (id TEXT, name TEXT, singer TEXT, image TEXT, media_url TEXT, url TEXT, type INTEGER, crbt_code TEXT, crbt_price TEXT)");
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS contact (contact_id TEXT, name TEXT, favorite INTEGER, name_unicode TEXT)");
        // Its columns match what the upgrade path adds step by step: MESSAGE_MUSIC_STATE at step
        // 16, IMAGE_URL at step 18, DIRECT_LINK_MEDIA at step 28, ROOM_INFO at step 38 and
        // MESSAGE_FILE_ID_NEW at step 40.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS message(id INTEGER PRIMARY KEY, content TEXT, is_read INTEGER, sender TEXT, receiver TEXT, time TEXT, thread_id INTEGER, is_send INTEGER, file_type TEXT, packet_id TEXT, status INTEGER, duration INTEGER, file_path TEXT, type TEXT, server_file_id INTEGER, chat_mode INTEGER, file_name TEXT, file_size INTEGER, delivered_members TEXT, MESSAGE_DIRECTION TEXT, MESSAGE_MUSIC_STATE INTEGER, IMAGE_URL TEXT, DIRECT_LINK_MEDIA TEXT, ROOM_INFO TEXT, MESSAGE_FILE_ID_NEW TEXT );");
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS my_account (id INTEGER PRIMARY KEY, is_active INTEGER, phone_number TEXT, name TEXT, token TEXT, avatar_last_change TEXT, status TEXT, gender INTEGER, birthday TEXT, region_code TEXT, birthday_string TEXT, avatar_path TEXT, need_upload INTEGER, permission INTEGER)");
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS phone_number (number_id TEXT, number TEXT, status TEXT, lc_avatar TEXT, state INTEGER, is_new INTEGER, contact_id TEXT, name TEXT, add_roster INTEGER, name_unicode TEXT, favorite INTEGER, gender INTEGER, birthday TEXT, number_format_e164 TEXT, birthday_string TEXT, cover TEXT, albums TEXT, permission INTEGER)");
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS thread(id INTEGER PRIMARY KEY, name TEXT, THREAD_IS_GROUP INTEGER, numbers TEXT, thread_chat_room_id TEXT, thread_is_joined INTEGER, num_unread_msg INTEGER, time_last_change TEXT, draft_msg TEXT, background TEXT, last_time_share_music INTEGER, last_time_save_draft INTEGER, thread_state INTEGER, time_last_show_invite TEXT, last_message_id INTEGER, admin_numbers TEXT);");
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS offical(id INTEGER PRIMARY KEY, offical_id TEXT, name TEXT, avatar_url TEXT, state INTEGER, officer_type INTEGER, room_state INTEGER);");
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS block_number (number TEXT)");
        // Same column list that onUpgrade step 12 uses when it drops and recreates this table, so
        // both paths end with identical columns.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS STICKER_COLLECTION(COLLECTION_ID INTEGER PRIMARY KEY, COLLECTION_SERVER_ID INTEGER, COLLECTION_NUMBER INTEGER, COLLECTION_DOWNLOADED INTEGER, COLLECTION_ICON_PATH TEXT, COLLECTION_NAME TEXT, COLLECTION_TYPE INTEGER, COLLECTION_IMAGE_PREVIEW TEXT, COLLECTION_COLUMN_9 TEXT, COLLECTION_COLUMN_10 INTEGER, IS_NEW INTEGER, COLLECTION_IS_DEFAULT INTEGER, COLLECTION_LAST_LOCAL_UPDATE LONG, COLLECTION_PREFIX TEXT, COLLECTION_IS_STICKY INTEGER, COLLECTION_LAST_SERVER_UPDATE LONG, COLLECTION_LAST_ITEM_UPDATE LONG, COLLECTION_ORDER INTEGER)");
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS event_message(id INTEGER PRIMARY KEY, mesage_id INTEGER, sender TEXT, time INTEGER, state INTEGER, packet_id TEXT, thread_id INTEGER );");
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS media_table (song_id INTEGER, name TEXT, singer TEXT, image_url TEXT, media_url TEXT, url TEXT, type INTEGER, crbt_code TEXT, crbt_price TEXT)");
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS sticker_recent_table(id INTEGER PRIMARY KEY, recent_item_id INTEGER, recent_server_id INTEGER, recent_collection_id INTEGER, recent_time INTEGER );");
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS STRANGER_TABLE (STRANGER_TABLE INTEGER PRIMARY KEY, STRANGER_PHONE_NUMBER TEXT, STRANGER_PHONE_MY_NAME TEXT, STRANGER_PHONE_FRIEND_NAME TEXT, STRANGER_APP_ID TEXT, STRANGER_UNKNOWN_COLUMN_1 TEXT, STRANGER_UNKNOWN_COLUMN_2 TEXT, STRANGER_CREATE_DATE INTEGER)");
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS non_contact_table (non_contact_id INTEGER PRIMARY KEY, non_contact_number TEXT, non_contact_state INTEGER, non_contact_status TEXT, non_contact_last_avatar TEXT, non_contact_gender INTEGER, non_contact_birthday TEXT, non_contact_unknown_column_1 TEXT, non_contact_unknown_column_2 TEXT, non_contact_birthday_string TEXT, non_contact_cover TEXT, non_contact_albums TEXT, non_contact_permission INTEGER)");
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS sticker_table(sticker_id INTEGER PRIMARY KEY, item_id INTEGER, collection_id INTEGER, type TEXT, image_path TEXT, voice_path TEXT, is_download_image INTEGER, is_download_voice INTEGER, sticker_column_8 TEXT, sticer_column_9 INTEGER)");
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS keeng_profile (id INTEGER PRIMARY KEY, phone_number TEXT, keeng_user_id TEXT, collum_4 TEXT, collum_5 TEXT)");
        // Must follow the message table's creation; onUpgrade step 30 creates the same index for
        // files that predate it.
        sqLiteDatabase.execSQL("CREATE INDEX thread_idx ON message(thread_id);");
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS TABLE_IMAGE_PROFILE (ID_IMAGE INTEGER PRIMARY KEY, TYPE_IMAGE INTEGER, IMAGE_PATH TEXT, IMAGE_URL TEXT, IS_UPLOADED INTEGER, TIME TEXT, ID_SERVER INTEGER, ID_SERVER_STRING TEXT )");
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS more_app_table (app_id INTEGER PRIMARY KEY, app_name TEXT, package TEXT, link_download TEXT, long_des TEXT, short_des INTEGER, link_icon TEXT, state INTEGER)");
    }

    // Looks the column up through PRAGMA table_info; errors are logged and reported as "not found".
    private boolean columnExists(SQLiteDatabase db, String tableName, String columnName) {
        Cursor cursor = null;
        boolean found = false;
        try {
            cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
            // An unknown table yields no rows, so moveToFirst is false and the method returns
            // false.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String name = cursor.getString(1);
                    // The match is exact and case-sensitive. For example, looking up "is_new" on
                    // STICKER_COLLECTION does not find the column stored as IS_NEW, and a null
                    // columnName never matches.
                    if (columnName != null && columnName.equals(name)) {
                        found = true;
                        break;
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            AppLogger.error(TAG, "Exception", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // A false result makes the caller run ALTER TABLE ADD COLUMN. It is false when the column
        // is absent, when the table has no columns listed, or when the query threw.
        return found;
    }

    /**
     * Opens through the static instance, so calling this before getInstance has set that field
     * fails. The handle stays cached until something closes it, and the next call then reopens it.
     */
    public SQLiteDatabase getWritable() {
        if (writableDatabase == null || !writableDatabase.isOpen()) {
            writableDatabase = instance.getWritableDatabase();
        }
        return writableDatabase;
    }

    /**
     * Same caching as getWritable, with its own separate static handle obtained through
     * getReadableDatabase.
     */
    public SQLiteDatabase getReadable() {
        if (readableDatabase == null || !readableDatabase.isOpen()) {
            readableDatabase = instance.getReadableDatabase();
        }
        return readableDatabase;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        // Runs only when the file does not exist yet; SQLiteOpenHelper then records
        // DATABASE_VERSION without calling onUpgrade.
        createTables(sqLiteDatabase);

    }

    /**
     * Each step is guarded by oldVersion <= N && newVersion > N, moves the schema from version N
     * to N+1, and runs in ascending N. For example, oldVersion 36 and newVersion 43 run the blocks
     * for 36, 37, 38, 39, 40, 41 and 42 and skip all earlier ones. SQLiteOpenHelper runs this
     * inside a transaction, so a statement that throws leaves the stored version unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        AppLogger.warn(TAG, "onUpgrade oldVersion = " + oldVersion + " newVersion = " + newVersion);
        // Steps up to 21 use plain ALTER TABLE with no existence check. They rely on the column
        // being absent at that version; SQLite rejects a duplicate column.
        if (oldVersion <= 6 && newVersion > 6) {
            sqLiteDatabase.execSQL("ALTER TABLE thread ADD COLUMN draft_msg TEXT;");
        }
        if (oldVersion <= 7 && newVersion > 7) {
            sqLiteDatabase.execSQL("ALTER TABLE thread ADD COLUMN background TEXT;");
        }
        // Dropping and recreating clears any stored collections and leaves STICKER_COLLECTION with
        // the full current column list. That is why steps 24, 32 and 37 check for their columns
        // before adding them: a file coming from version 12 or lower already has them.
        if (oldVersion <= 12 && newVersion > 12) {
            AppLogger.info(TAG, "drop and re-create sticker");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS STICKER_COLLECTION");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS STICKER_ITEM_TABLE");
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS STICKER_COLLECTION(COLLECTION_ID INTEGER PRIMARY KEY, COLLECTION_SERVER_ID INTEGER, COLLECTION_NUMBER INTEGER, COLLECTION_DOWNLOADED INTEGER, COLLECTION_ICON_PATH TEXT, COLLECTION_NAME TEXT, COLLECTION_TYPE INTEGER, COLLECTION_IMAGE_PREVIEW TEXT, COLLECTION_COLUMN_9 TEXT, COLLECTION_COLUMN_10 INTEGER, IS_NEW INTEGER, COLLECTION_IS_DEFAULT INTEGER, COLLECTION_LAST_LOCAL_UPDATE LONG, COLLECTION_PREFIX TEXT, COLLECTION_IS_STICKY INTEGER, COLLECTION_LAST_SERVER_UPDATE LONG, COLLECTION_LAST_ITEM_UPDATE LONG, COLLECTION_ORDER INTEGER)");
        }
        if (oldVersion <= 13 && newVersion > 13) {
            AppLogger.warn(TAG, "create table event_message");
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS event_message(id INTEGER PRIMARY KEY, mesage_id INTEGER, sender TEXT, time INTEGER, state INTEGER, packet_id TEXT, thread_id INTEGER );");
        }
        if (oldVersion <= 14 && newVersion > 14) {
            AppLogger.warn(TAG, "alter table thread");
            sqLiteDatabase.execSQL("ALTER TABLE thread ADD COLUMN last_time_share_music INTEGER;");
        }
        if (oldVersion <= 15 && newVersion > 15) {
            AppLogger.warn(TAG, "create media_table");
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS media_table (song_id INTEGER, name TEXT, singer TEXT, image_url TEXT, media_url TEXT, url TEXT, type INTEGER, crbt_code TEXT, crbt_price TEXT)");
        }
        // STICKER_ITEM_TABLE is dropped again here, which changes nothing when step 12 already ran
        // and covers files starting at versions 13 to 16.
        if (oldVersion <= 16 && newVersion > 16) {
            AppLogger.warn(TAG, "create recent_sticker_table, drop STICKER_ITEM_TABLE");
            sqLiteDatabase.execSQL("ALTER TABLE message ADD COLUMN MESSAGE_MUSIC_STATE INTEGER;");
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS sticker_recent_table(id INTEGER PRIMARY KEY, recent_item_id INTEGER, recent_server_id INTEGER, recent_collection_id INTEGER, recent_time INTEGER );");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS STICKER_ITEM_TABLE");
        }
        if (oldVersion <= 17 && newVersion > 17) {
            AppLogger.warn(TAG, "create CREATE_STRANGER_STATEMENT, create CREATE_STATEMENT");
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS STRANGER_TABLE (STRANGER_TABLE INTEGER PRIMARY KEY, STRANGER_PHONE_NUMBER TEXT, STRANGER_PHONE_MY_NAME TEXT, STRANGER_PHONE_FRIEND_NAME TEXT, STRANGER_APP_ID TEXT, STRANGER_UNKNOWN_COLUMN_1 TEXT, STRANGER_UNKNOWN_COLUMN_2 TEXT, STRANGER_CREATE_DATE INTEGER)");
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS non_contact_table (non_contact_id INTEGER PRIMARY KEY, non_contact_number TEXT, non_contact_state INTEGER, non_contact_status TEXT, non_contact_last_avatar TEXT, non_contact_gender INTEGER, non_contact_birthday TEXT, non_contact_unknown_column_1 TEXT, non_contact_unknown_column_2 TEXT, non_contact_birthday_string TEXT, non_contact_cover TEXT, non_contact_albums TEXT, non_contact_permission INTEGER)");
        }
        if (oldVersion <= 18 && newVersion > 18) {
            AppLogger.warn(TAG, "ALTER_COLUMN_MESSAGE_IMAGE_URL");
            sqLiteDatabase.execSQL("ALTER TABLE message ADD COLUMN IMAGE_URL TEXT;");
            // Recreating event_message discards any rows written under step 13, and the table
            // keeps the same columns.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS event_message");
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS event_message(id INTEGER PRIMARY KEY, mesage_id INTEGER, sender TEXT, time INTEGER, state INTEGER, packet_id TEXT, thread_id INTEGER );");
        }
        if (oldVersion <= 19 && newVersion > 19) {
            AppLogger.warn(TAG, "create item sticker");
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS sticker_table(sticker_id INTEGER PRIMARY KEY, item_id INTEGER, collection_id INTEGER, type TEXT, image_path TEXT, voice_path TEXT, is_download_image INTEGER, is_download_voice INTEGER, sticker_column_8 TEXT, sticer_column_9 INTEGER)");
        }
        if (oldVersion <= 20 && newVersion > 20) {
            AppLogger.warn(TAG, "alter draft time, alter account region code, alter number e164");
            sqLiteDatabase.execSQL("ALTER TABLE thread ADD COLUMN last_time_save_draft INTEGER;");
            sqLiteDatabase.execSQL("ALTER TABLE my_account ADD COLUMN region_code TEXT;");
            sqLiteDatabase.execSQL("ALTER TABLE phone_number ADD COLUMN number_format_e164 TEXT;");
        }
        if (oldVersion <= 21 && newVersion > 21) {
            AppLogger.warn(TAG, "create table keeng");
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS keeng_profile (id INTEGER PRIMARY KEY, phone_number TEXT, keeng_user_id TEXT, collum_4 TEXT, collum_5 TEXT)");
        }
        if (oldVersion <= 22 && newVersion > 22) {
            // non_contact_table is created by step 17 with non_contact_birthday_string already
            // present. A file upgraded from 17 or lower therefore has that column, and the check
            // keeps the ALTER from failing on a duplicate column.
            if (!columnExists(sqLiteDatabase, "my_account", "birthday_string")) {
                AppLogger.info(TAG, "alter birthday string table reengAccount");
                sqLiteDatabase.execSQL("ALTER TABLE my_account ADD COLUMN birthday_string TEXT;");
            }
            if (!columnExists(sqLiteDatabase, "phone_number", "birthday_string")) {
                AppLogger.info(TAG, "alter birthday string table number");
                sqLiteDatabase.execSQL("ALTER TABLE phone_number ADD COLUMN birthday_string TEXT;");
            }
            if (!columnExists(sqLiteDatabase, "non_contact_table", "non_contact_birthday_string")) {
                AppLogger.info(TAG, "alter birthday string table nonContact");
                sqLiteDatabase.execSQL("ALTER TABLE non_contact_table ADD COLUMN non_contact_birthday_string TEXT;");
            }
        }
        if (oldVersion <= 23 && newVersion > 23) {
            if (!columnExists(sqLiteDatabase, "my_account", "avatar_path")) {
                AppLogger.info(TAG, "alter avatar path table reengAccount");
                sqLiteDatabase.execSQL("ALTER TABLE my_account ADD COLUMN avatar_path TEXT;");
            }
            if (!columnExists(sqLiteDatabase, "my_account", "need_upload")) {
                AppLogger.info(TAG, "alter ALTER_COLUMN_NEED_UPLOAD table reengAccount");
                sqLiteDatabase.execSQL("ALTER TABLE my_account ADD COLUMN need_upload INTEGER;");
            }
        }
        if (oldVersion <= 24 && newVersion > 24) {
            // Needed for files that passed step 12, whose recreated collection table already holds
            // IS_NEW.
            if (!columnExists(sqLiteDatabase, "STICKER_COLLECTION", "IS_NEW")) {
                AppLogger.info(TAG, "alter is new table sticker collection");
                sqLiteDatabase.execSQL("ALTER TABLE STICKER_COLLECTION ADD COLUMN IS_NEW INTEGER;");
            }
        }
        if (oldVersion <= 27 && newVersion > 27) {
            if (!columnExists(sqLiteDatabase, "offical", "officer_type")) {
                AppLogger.info(TAG, "alter officer_type  table officer_table");
                // DEFAULT 0 fills the new column for rows already stored, so existing rows read 0
                // instead of NULL.
                sqLiteDatabase.execSQL("ALTER TABLE offical ADD COLUMN officer_type INTEGER DEFAULT 0;");
            }
            if (!columnExists(sqLiteDatabase, "offical", "room_state")) {
                AppLogger.info(TAG, "alter room_state  table officer_table");
                sqLiteDatabase.execSQL("ALTER TABLE offical ADD COLUMN room_state INTEGER DEFAULT 0;");
            }
            if (!columnExists(sqLiteDatabase, "thread", "thread_state")) {
                AppLogger.info(TAG, "alter thread_state  table thread_message");
                sqLiteDatabase.execSQL("ALTER TABLE thread ADD COLUMN thread_state INTEGER DEFAULT 0;");
            }
        }
        if (oldVersion <= 28 && newVersion > 28) {
            if (!columnExists(sqLiteDatabase, "message", "DIRECT_LINK_MEDIA")) {
                AppLogger.info(TAG, "alter message directlink to message table");
                sqLiteDatabase.execSQL("ALTER TABLE message ADD COLUMN DIRECT_LINK_MEDIA TEXT;");
            }
        }
        if (oldVersion <= 29 && newVersion > 29) {
            if (!columnExists(sqLiteDatabase, "thread", "time_last_show_invite")) {
                sqLiteDatabase.execSQL("ALTER TABLE thread ADD COLUMN time_last_show_invite TEXT;");
            }
        }
        if (oldVersion <= 30 && newVersion > 30) {
            // Not guarded by IF NOT EXISTS or a check. It relies on thread_idx being absent in any
            // file at version 30 or lower.
            sqLiteDatabase.execSQL("CREATE INDEX thread_idx ON message(thread_id);");
        }
        if (oldVersion <= 31 && newVersion > 31) {
            if (!columnExists(sqLiteDatabase, "thread", "last_message_id")) {
                AppLogger.warn(TAG, "alter last_message_id to thread table");
                // Existing threads get -2 in this column through the DEFAULT; rows inserted later
                // without a value also get -2.
                sqLiteDatabase.execSQL("ALTER TABLE thread ADD COLUMN last_message_id INTEGER DEFAULT -2;");
            }
        }
        if (oldVersion <= 32 && newVersion > 32) {
            // One check stands for all six columns added below. It assumes they are either all
            // present, as after step 12's recreate, or all absent. If only some existed, the ALTER
            // for a duplicate would throw and abort the upgrade.
            if (!columnExists(sqLiteDatabase, "STICKER_COLLECTION", "COLLECTION_IS_DEFAULT")) {
                AppLogger.info(TAG, "alter is default table sticker collection");
                sqLiteDatabase.execSQL("ALTER TABLE STICKER_COLLECTION ADD COLUMN COLLECTION_IS_DEFAULT INTEGER;");
                sqLiteDatabase.execSQL("ALTER TABLE STICKER_COLLECTION ADD COLUMN COLLECTION_LAST_LOCAL_UPDATE LONG;");
                sqLiteDatabase.execSQL("ALTER TABLE STICKER_COLLECTION ADD COLUMN COLLECTION_PREFIX TEXT;");
                sqLiteDatabase.execSQL("ALTER TABLE STICKER_COLLECTION ADD COLUMN COLLECTION_IS_STICKY INTEGER;");
                sqLiteDatabase.execSQL("ALTER TABLE STICKER_COLLECTION ADD COLUMN COLLECTION_LAST_SERVER_UPDATE LONG;");
                sqLiteDatabase.execSQL("ALTER TABLE STICKER_COLLECTION ADD COLUMN COLLECTION_LAST_ITEM_UPDATE LONG;");
            }
        }
        if (oldVersion <= 33 && newVersion > 33) {
            if (!columnExists(sqLiteDatabase, "thread", "admin_numbers")) {
                AppLogger.warn(TAG, "alter admin numbers to thread table");
                sqLiteDatabase.execSQL("ALTER TABLE thread ADD COLUMN admin_numbers TEXT;");
            }
        }
        if (oldVersion <= 34 && newVersion > 34) {
            AppLogger.info(TAG, "create table image profile");
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS TABLE_IMAGE_PROFILE (ID_IMAGE INTEGER PRIMARY KEY, TYPE_IMAGE INTEGER, IMAGE_PATH TEXT, IMAGE_URL TEXT, IS_UPLOADED INTEGER, TIME TEXT, ID_SERVER INTEGER, ID_SERVER_STRING TEXT )");
            // The cover and albums columns, like permission at step 36, are already part of
            // non_contact_table when step 17 created it, so each needs its own check.
            if (!columnExists(sqLiteDatabase, "non_contact_table", "non_contact_cover")) {
                AppLogger.info(TAG, "alter cover string table nonContact");
                sqLiteDatabase.execSQL("ALTER TABLE non_contact_table ADD COLUMN non_contact_cover TEXT;");
            }
            if (!columnExists(sqLiteDatabase, "non_contact_table", "non_contact_albums")) {
                AppLogger.info(TAG, "alter nickname string table nonContact");
                sqLiteDatabase.execSQL("ALTER TABLE non_contact_table ADD COLUMN non_contact_albums TEXT;");
            }
            if (!columnExists(sqLiteDatabase, "phone_number", "cover")) {
                AppLogger.info(TAG, "alter cover table number");
                sqLiteDatabase.execSQL("ALTER TABLE phone_number ADD COLUMN cover TEXT;");
            }
            if (!columnExists(sqLiteDatabase, "phone_number", "albums")) {
                AppLogger.info(TAG, "alter albums table number");
                sqLiteDatabase.execSQL("ALTER TABLE phone_number ADD COLUMN albums TEXT;");
            }
        }
        // DEFAULT -1 is applied to rows that already exist in all three tables when the column is
        // added.
        if (oldVersion <= 36 && newVersion > 36) {
            if (!columnExists(sqLiteDatabase, "phone_number", "permission")) {
                sqLiteDatabase.execSQL("ALTER TABLE phone_number ADD COLUMN permission INTEGER DEFAULT -1;");
            }
            if (!columnExists(sqLiteDatabase, "non_contact_table", "non_contact_permission")) {
                sqLiteDatabase.execSQL("ALTER TABLE non_contact_table ADD COLUMN non_contact_permission INTEGER DEFAULT -1;");
            }
            if (!columnExists(sqLiteDatabase, "my_account", "permission")) {
                sqLiteDatabase.execSQL("ALTER TABLE my_account ADD COLUMN permission INTEGER DEFAULT -1;");
            }
        }
        if (oldVersion <= 37 && newVersion > 37) {
            if (!columnExists(sqLiteDatabase, "STICKER_COLLECTION", "COLLECTION_ORDER")) {
                sqLiteDatabase.execSQL("ALTER TABLE STICKER_COLLECTION ADD COLUMN COLLECTION_ORDER INTEGER DEFAULT 0;");
            }
        }
        if (oldVersion <= 38 && newVersion > 38) {
            if (!columnExists(sqLiteDatabase, "message", "ROOM_INFO")) {
                sqLiteDatabase.execSQL("ALTER TABLE message ADD COLUMN ROOM_INFO TEXT;");
            }
        }
        if (oldVersion <= 39 && newVersion > 39) {
            if (!columnExists(sqLiteDatabase, "STRANGER_TABLE", "STRANGER_CREATE_DATE")) {
                sqLiteDatabase.execSQL("ALTER TABLE STRANGER_TABLE ADD COLUMN STRANGER_CREATE_DATE INTEGER DEFAULT 0;");
            }
        }
        if (oldVersion <= 40 && newVersion > 40) {
            if (!columnExists(sqLiteDatabase, "message", "MESSAGE_FILE_ID_NEW")) {
                sqLiteDatabase.execSQL("ALTER TABLE message ADD COLUMN MESSAGE_FILE_ID_NEW TEXT;");
            }
            if (!columnExists(sqLiteDatabase, "TABLE_IMAGE_PROFILE", "ID_SERVER_STRING")) {
                sqLiteDatabase.execSQL("ALTER TABLE TABLE_IMAGE_PROFILE ADD COLUMN ID_SERVER_STRING TEXT;");
            }
        }
        if (oldVersion <= 41 && newVersion > 41) {
            // media_table from step 15 already carries crbt_code and crbt_price, so the check
            // skips both additions. As at step 32, crbt_price is assumed present exactly when
            // crbt_code is.
            if (!columnExists(sqLiteDatabase, "media_table", "crbt_code")) {
                sqLiteDatabase.execSQL("ALTER TABLE media_table ADD COLUMN crbt_code TEXT;");
                sqLiteDatabase.execSQL("ALTER TABLE media_table ADD COLUMN crbt_price TEXT;");
            }
            if (!columnExists(sqLiteDatabase, "allmodel", "crbt_code")) {
                sqLiteDatabase.execSQL("ALTER TABLE allmodel ADD COLUMN crbt_code TEXT;");
                sqLiteDatabase.execSQL("ALTER TABLE allmodel ADD COLUMN crbt_price TEXT;");
            }
        }
        // Final step, ending at version 43 to match DATABASE_VERSION. The next schema change
        // appends a block guarded by oldVersion <= 43.
        if (oldVersion <= 42 && newVersion > 42) {
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS more_app_table (app_id INTEGER PRIMARY KEY, app_name TEXT, package TEXT, link_download TEXT, long_des TEXT, short_des INTEGER, link_icon TEXT, state INTEGER)");
        }
    }
}
