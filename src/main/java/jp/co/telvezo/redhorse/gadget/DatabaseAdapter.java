/*
 * Stores and reads three kinds of per-user records in an app-local SQLite database: contacts
 * (destination name and number), history entries (number, time in milliseconds, type) and cache
 * entries keyed by company code and user. The nested item classes carry row data between callers
 * and the database. The private SQLiteOpenHelper subclass creates the tables on a fresh install
 * and adds the cache table when moving from version 1 to 2. Every database method opens a
 * connection through that helper, closes the cursor and connection in finally, and logs
 * SQLException instead of rethrowing it, so callers see failure only as a -1 id, a -1 count or an
 * empty or partial list. The add methods assign row ids themselves, as one more than the current
 * maximum _id.
 */
package jp.co.telvezo.redhorse.gadget;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.telvezo.redhorse.R;

/**
 * データベースアダプタ
 * 
 */
public class DatabaseAdapter {
    // ログ用タグ
    private static final String TAG = DatabaseAdapter.class.getName();
    // アプリ内DB共通項目定義
    protected static final String DB_ID = "_id";
    /**
     * Column shared by all three tables; the contact and history reads filter on it so each user
     * sees only their own rows.
     */
    protected static final String USER_ID = "user_id";
    // 接続先テーブル関連
    public static final String CONTACT_TABLE = "contact_table";
    protected static final String DEST_NAME = "dest_name";
    protected static final String DEST_NUMBER = "dest_number";
    /**
     * Contact schema: _id is the integer primary key and the other three columns are TEXT NOT
     * NULL, so inserting a null user id, name or number raises a constraint error that the add
     * method catches and logs.
     */
    private static final String DB_CONTACT_CREATE = String.format(
            "CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s TEXT NOT NULL, %s TEXT NOT NULL, %s TEXT NOT NULL);",
            CONTACT_TABLE, DB_ID, USER_ID, DEST_NAME, DEST_NUMBER);
    /**
     * Positional insert: the four values must be bound in table column order, _id, user_id,
     * dest_name, dest_number.
     */
    private static final String DB_INSERT_CONTACT = String.format("INSERT INTO %s VALUES (?, ?, ?, ?);",
            CONTACT_TABLE);
    private static final String DB_DELETE_CONTACT = String.format("DELETE FROM %s WHERE %s=?;", CONTACT_TABLE, DB_ID);
    /**
     * Only name and number change; the row's user_id is kept, and the row is found by _id alone.
     */
    private static final String DB_UPDATE_CONTACT = String.format("UPDATE %s SET %s=?, %s=? WHERE %s=?;",
            CONTACT_TABLE, DEST_NAME, DEST_NUMBER, DB_ID);
    /**
     * Returns one user's contacts, sorted by name in ascending order.
     */
    private static final String DB_SELECT_CONTACT = String.format("SELECT * FROM %s WHERE %s=? ORDER BY %s ASC;",
            CONTACT_TABLE, USER_ID, DEST_NAME);
    /**
     * Template for the max-id query. The same formatted text, "MAX (_id)" for DB_ID, is used both
     * in the SELECT and as the column name read back from the cursor, because an unaliased result
     * column takes its name from the expression text; the two uses must stay identical.
     */
    protected static final String MAX = "MAX (%s)";
    /**
     * An aggregate without GROUP BY yields exactly one row even on an empty table, with NULL as
     * its value.
     */
    private static final String DB_SELECT_MAX_ID_CONTACT = String.format("SELECT %s FROM %s;",
            String.format(MAX, DB_ID), CONTACT_TABLE);
    /**
     * One contact row. An id of -1 means the item has not been stored yet.
     */
    public static class ContactItem implements Serializable {
        public static final String KEY = "ContactItem";
        private int _id = -1;
        private String _userId = null;
        private String _destName = null;
        private String _destNumber = null;

        /**
         * For a new contact. addContact returns the assigned id but does not write it back, so
         * callers use setId to record it.
         */
        public ContactItem(String userId, String destName, String destNumber) {
            this(-1, userId, destName, destNumber);
        }

        public ContactItem(int id, String userId, String destName, String destNumber) {
            super();
            this._id = id;
            this._userId = userId;
            this._destName = destName;
            this._destNumber = destNumber;
        }

        public void setId(int id) {
            _id = id;
        }

        public void setDestName(String destName) {
            _destName = destName;
        }

        public void setDestNumber(String destNumber) {
            _destNumber = destNumber;
        }

        public int getId() {
            return _id;
        }

        public String getUserId() {
            return _userId;
        }

        public String getDestName() {
            return _destName;
        }

        public String getDestNumber() {
            return _destNumber;
        }

        /**
         * Compares user id, name and number and ignores _id, so a stored item and an unstored copy
         * with the same fields are equal. This overloads Object.equals rather than overriding it,
         * so it applies only where the argument's static type is ContactItem. This item's three
         * fields must be non-null.
         */
        public boolean equals(ContactItem item) {
            return _userId.equals(item.getUserId()) && _destName.equals(item.getDestName())
                    && _destNumber.equals(item.getDestNumber());
        }

    }

    // 発着履歴テーブル関連
    public static final String HISTORY_TABLE = "history_table";
    /**
     * Event time stored as epoch milliseconds in an INTEGER column.
     */
    protected static final String TIME = "time";
    protected static final String TYPE = "type";
    /**
     * History schema. Unlike contacts, dest_number may be NULL, while time and type are required
     * integers.
     */
    private static final String DB_HISTORY_CREATE = String.format(
            "CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s TEXT NOT NULL, %s TEXT, %s INTEGER NOT NULL, %s INTEGER NOT NULL);",
            HISTORY_TABLE, DB_ID, USER_ID, DEST_NUMBER, TIME, TYPE);
    /**
     * Values are bound in column order: _id, user_id, dest_number, time, type.
     */
    private static final String DB_INSERT_HISTORY = String.format("INSERT INTO %s VALUES (?, ?, ?, ?, ?);",
            HISTORY_TABLE);
    private static final String DB_DELETE_HISTORY = String.format("DELETE FROM %s WHERE %s=?;", HISTORY_TABLE, DB_ID);
    /**
     * One user's history, newest first, because the order is by time descending.
     */
    private static final String DB_SELECT_HISTORY = String.format("SELECT * FROM %s WHERE %s=? ORDER BY %s DESC;",
            HISTORY_TABLE, USER_ID, TIME);
    private static final String DB_SELECT_MAX_ID_HISTORY = String.format("SELECT %s FROM %s;",
            String.format(MAX, DB_ID), HISTORY_TABLE);

    /**
     * One history row. Each instance carries its own date formatter, built from the pattern passed
     * in, for display.
     */
    public static class HistoryItem implements Serializable {
        public static final String KEY = "HistoryItem";
        private int _id = -1;
        private String _userId = null;
        private String _destNumber = null;
        private long _time = -1;
        private int _type = -1;

        /**
         * Each item owns its formatter, so items never share SimpleDateFormat state.
         */
        private final DateFormat DATE_FORMAT;

        /**
         * For a new entry; the time is stamped at construction, not when the entry is stored.
         */
        public HistoryItem(String userId, String destNumber, int type, String format) {
            this(-1, userId, destNumber, System.currentTimeMillis(), type, format);
        }

        public HistoryItem(int id, String userId, String destNumber, long time, int type, String format) {
            super();
            this._id = id;
            this._userId = userId;
            this._destNumber = destNumber;
            this._time = time;
            this._type = type;
            // The pattern uses SimpleDateFormat syntax in the default locale; a malformed pattern
            // throws IllegalArgumentException here.
            DATE_FORMAT = new SimpleDateFormat(format);
        }

        public void setId(int id) {
            _id = id;
        }

        public int getId() {
            return _id;
        }

        public String getUserId() {
            return _userId;
        }

        public String getDestNumber() {
            return _destNumber;
        }

        public long getMilliTime() {
            return _time;
        }

        /**
         * Converts the stored milliseconds to a Date and formats it in the device's default time
         * zone.
         */
        public String getTimeString() {
            return DATE_FORMAT.format(new Date(_time));
        }

        public int getType() {
            return _type;
        }
    }

    // キャッシュテーブル関連
    public static final String CACHE_TABLE = "cache_table";
    protected static final String COMPANY_CODE = "company_code";
    protected static final String CACHE_NAME = "cache_name";
    /**
     * Cache schema. Here company_code precedes user_id, unlike the other tables, and
     * DB_INSERT_CACHE and CacheItem's constructor follow this order.
     */
    private static final String DB_CACHE_CREATE = String.format(
            "CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s TEXT NOT NULL, %s TEXT NOT NULL, %s TEXT NOT NULL);",
            CACHE_TABLE, DB_ID, COMPANY_CODE, USER_ID, CACHE_NAME);
    private static final String DB_SELECT_CACHE = String.format("SELECT * FROM %s;", CACHE_TABLE);
    /**
     * LIMIT is bound as a parameter. With no ORDER BY, SQL does not specify which matching rows
     * are returned when more exist than the limit.
     */
    private static final String DB_SELECT_CACHE_LIMIT = String.format(
            "SELECT * FROM %s WHERE %s=? AND %s=? LIMIT ?;",
            CACHE_TABLE, COMPANY_CODE, USER_ID);
    /**
     * Bare condition without the WHERE keyword, in the form DatabaseUtils.queryNumEntries expects
     * for its selection.
     */
    private static final String DB_CACHE_WHERE = String.format("%s=? AND %s=?", COMPANY_CODE, USER_ID);
    private static final String DB_SELECT_MAX_ID_CACHE = String.format("SELECT %s FROM %s;",
            String.format(MAX, DB_ID), CACHE_TABLE);
    private static final String DB_INSERT_CACHE = String.format("INSERT INTO %s VALUES (?, ?, ?, ?);", CACHE_TABLE);
    /**
     * Deletes by cache name across every user and company code.
     */
    private static final String DB_DELETE_CACHE = String.format("DELETE FROM %s WHERE %s=?;", CACHE_TABLE, CACHE_NAME);
    private static final String DB_DELETE_CACHE_USER = String.format("DELETE FROM %s WHERE %s=?;", CACHE_TABLE,
            USER_ID);
    /**
     * Since user_id is NOT NULL, the != test matches every row that belongs to a different user.
     */
    private static final String DB_SELECT_CACHE_OTHER_USER = String.format("SELECT * FROM %s WHERE %s!=?;",
            CACHE_TABLE, USER_ID);
    private static final String DB_DELETE_CACHE_OTHER_USER = String.format("DELETE FROM %s WHERE %s!=?;",
            CACHE_TABLE, USER_ID);

    /**
     * One cache row, linking a cache name to a company code and user; -1 id means not yet stored.
     */
    public static class CacheItem implements Serializable {
        public static final String KEY = "CacheItem";
        private int _id = -1;
        private String _companyCode = null;
        private String _userId = null;
        private String _cacheName = null;

        public CacheItem(String companyCode, String userId, String cacheName) {
            this(-1, companyCode, userId, cacheName);
        }

        public CacheItem(int id, String companyCode, String userId, String cacheName) {
            super();
            this._id = id;
            this._companyCode = companyCode;
            this._userId = userId;
            this._cacheName = cacheName;
        }

        public void setId(int id) {
            _id = id;
        }

        public int getId() {
            return _id;
        }

        public void setCompanyCode(String companyCode) {
            _companyCode = companyCode;
        }

        public String getCompanyCode() {
            return _companyCode;
        }

        public void setUserId(String userId) {
            _userId = userId;
        }

        public String getUserId() {
            return _userId;
        }

        public void setCacheName(String cacheName) {
            _cacheName = cacheName;
        }

        public String getCacheName() {
            return _cacheName;
        }
    }

    /**
     * Kept for resource access: getHistory reads the date pattern from it.
     */
    private Context _context = null;
    private DatabaseHelper _dbHelper = null;

    /**
     * データベースヘルパー
     * アプリ内DB操作を担う
     * 
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Database file name. Raising DB_VERSION makes SQLiteOpenHelper call onUpgrade with the
         * old version on the next open.
         */
        private static final String DB_NAME = "second_sight.db";
        private static final int DB_VERSION = 2;

        public DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        /**
         * Runs only when the database file does not exist yet, and creates all three tables at the
         * current schema.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d(TAG, "onCreate");

            db.execSQL(DB_CONTACT_CREATE);
            db.execSQL(DB_HISTORY_CREATE);
            db.execSQL(DB_CACHE_CREATE);
        }

        /**
         * Handles only the step from version 1 to 2, which adds the cache table. Any other pair of
         * versions leaves the schema as it is.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d(TAG, "onUpgrade");

            Log.i(TAG, "Upgrade database version from " + oldVersion +
                    " to " + newVersion + ".");

            if (oldVersion == 1 && newVersion == 2) {
                db.execSQL(DB_CACHE_CREATE);
            }
        }
    }

    /**
     * Builds the helper only. SQLiteOpenHelper does not open or create the database until the
     * first get…Database call.
     */
    public DatabaseAdapter(Context context) {
        super();
        this._context = context;
        this._dbHelper = new DatabaseHelper(_context);
    }

    /**
     * データベースにContactItemを新規登録
     * 
     * @param item Contact情報
     */
    public int addContact(ContactItem item) {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        // Stays -1 if opening, the max query or the row check fails, and is returned as the
        // failure signal.
        int id = -1;
        try {
            db = _dbHelper.getWritableDatabase();

            cursor = db.rawQuery(DB_SELECT_MAX_ID_CONTACT, null);
            if (null != cursor && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // The next id is the current maximum plus one. For example, rows with ids 3 and 7
                // give MAX 7, so the new row gets id 8.
                id = 1 + cursor.getInt(cursor.getColumnIndex(String.format(MAX, DB_ID)));
                // Values are bound as strings. The INTEGER PRIMARY KEY column converts the numeric
                // id text into an integer rowid.
                db.execSQL(DB_INSERT_CONTACT,
                        new String[] { String.valueOf(id), item.getUserId(), item.getDestName(), item.getDestNumber() });
            }
        } catch (SQLException e) {
            Log.e(TAG, "addContact: SQLException occurs.");
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            if (null != db) {
                // Each call closes its connection. The helper opens a new one on the next call.
                db.close();
            }
        }
        return id;
    }

    /**
     * データベースから指定IDのContactItemを削除
     * 
     * @param item IDをセットしたContact情報
     */
    public void removeContact(ContactItem item) {
        SQLiteDatabase db = null;
        try {
            db = _dbHelper.getWritableDatabase();

            // Only the item's id is used; its other fields are ignored. An id that matches no row
            // deletes nothing and reports nothing.
            db.execSQL(DB_DELETE_CONTACT, new String[] { String.valueOf(item.getId()) });
        } catch (SQLException e) {
            Log.e(TAG, "removeContact: SQLException occurs.");
        } finally {
            if (null != db) {
                db.close();
            }
        }
    }

    /**
     * Updates the name and number of the row whose _id equals the item's id. If no row matches,
     * nothing changes and nothing is reported.
     */
    public void updateContact(ContactItem item) {
        SQLiteDatabase db = null;
        try {
            db = _dbHelper.getWritableDatabase();

            db.execSQL(DB_UPDATE_CONTACT,
                    new String[] { item.getDestName(), item.getDestNumber(), String.valueOf(item.getId()) });
        } catch (SQLException e) {
            Log.e(TAG, "updateContact: SQLException occurs.");
        } finally {
            if (null != db) {
                db.close();
            }
        }
    }

    /**
     * データベースからContactItemリストを取得
     * 
     */
    public List<ContactItem> getContact(String userId) {
        // Returned even after a caught SQLException, so a failure yields an empty list or the rows
        // read before the error.
        List<ContactItem> result = new ArrayList<ContactItem>();
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = _dbHelper.getReadableDatabase();

            cursor = db.rawQuery(DB_SELECT_CONTACT, new String[] { userId });
            // The cursor starts before the first row, so moveToNext visits each row once, in the
            // query's name order.
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex(DB_ID));
                String _userId = cursor.getString(cursor.getColumnIndex(USER_ID));
                String destName = cursor.getString(cursor.getColumnIndex(DEST_NAME));
                String destNumber = cursor.getString(cursor.getColumnIndex(DEST_NUMBER));

                ContactItem item = new ContactItem(id, _userId, destName, destNumber);
                result.add(item);
            }
        } catch (SQLException e) {
            Log.e(TAG, "getContact: SQLException occurs.");
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            if (null != db) {
                db.close();
            }
        }
        return result;
    }

    /**
     * データベースにHistoryItemを新規登録
     * 
     * @param item History情報
     */
    public int addHistory(HistoryItem item) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        int id = -1;
        try {
            db = _dbHelper.getWritableDatabase();

            // The aggregate query always returns one row, so moveToFirst can go straight to it
            // without the count check the other add methods make.
            cursor = db.rawQuery(DB_SELECT_MAX_ID_HISTORY, null);
            cursor.moveToFirst();
            id = 1 + cursor.getInt(cursor.getColumnIndex(String.format(MAX, DB_ID)));
            // The time and type are bound as text. SQLite's INTEGER affinity stores them as
            // integers, which getHistory reads back with getLong and getInt.
            db.execSQL(DB_INSERT_HISTORY,
                    new String[] { String.valueOf(id), item.getUserId(), item.getDestNumber(),
                            String.valueOf(item.getMilliTime()), String.valueOf(item.getType()) });
        } catch (SQLException e) {
            Log.e(TAG, "addHistory: SQLException occurs.");
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            if (null != db) {
                db.close();
            }
        }
        return id;
    }

    /**
     * データベースから指定IDのHistoryItemを削除
     * 
     * @param item IDをセットしたHistory情報
     */
    public void removeHistory(HistoryItem item) {
        SQLiteDatabase db = null;
        try {
            db = _dbHelper.getWritableDatabase();

            // Deletes by id only, in the same way as removeContact.
            db.execSQL(DB_DELETE_HISTORY, new String[] { String.valueOf(item.getId()) });
        } catch (SQLException e) {
            Log.e(TAG, "removeHistory: SQLException occurs.");
        } finally {
            if (null != db) {
                db.close();
            }
        }
    }

    /**
     * データベースからHistoryItemリストを取得
     * 
     */
    public List<HistoryItem> getHistory(String userId) {
        // Ordered newest first; empty or partial if a caught SQLException occurs.
        List<HistoryItem> result = new ArrayList<HistoryItem>();
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = _dbHelper.getReadableDatabase();

            cursor = db.rawQuery(DB_SELECT_HISTORY, new String[] { userId });
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex(DB_ID));
                String _userId = cursor.getString(cursor.getColumnIndex(USER_ID));
                String destNumber = cursor.getString(cursor.getColumnIndex(DEST_NUMBER));
                long time = cursor.getLong(cursor.getColumnIndex(TIME));
                int type = cursor.getInt(cursor.getColumnIndex(TYPE));

                // The display pattern is read from the app's string resources for each row, so
                // every item gets its own formatter with that pattern.
                HistoryItem item = new HistoryItem(id, _userId, destNumber, time, type,
                        _context.getString(R.string.history_date_format));
                result.add(item);
            }
        } catch (SQLException e) {
            Log.e(TAG, "getHistory: SQLException occurs.");
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            if (null != db) {
                db.close();
            }
        }
        return result;
    }

    /**
     * データベースにCacheItemを新規登録
     * 
     * @param item Cache情報
     */
    public int addCache(CacheItem item) {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        int id = -1;

        try {
            db = _dbHelper.getWritableDatabase();

            cursor = db.rawQuery(DB_SELECT_MAX_ID_CACHE, null);
            if (null != cursor && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Uses the same maximum-plus-one scheme as addContact. For example, an existing
                // maximum of 4 gives the new cache row id 5.
                id = 1 + cursor.getInt(cursor.getColumnIndex(String.format(MAX, DB_ID)));
                db.execSQL(DB_INSERT_CACHE, new String[] { String.valueOf(id), item.getCompanyCode(),
                        item.getUserId(), item.getCacheName() });
            }
        } catch (SQLException e) {
            Log.e(TAG, "addCache: SQLException occurs.");
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            if (null != db) {
                db.close();
            }
        }
        return id;
    }

    /**
     * データベースからCacheItemを削除
     * 
     * @param cacheName
     */
    public void removeCache(String cacheName) {
        SQLiteDatabase db = null;
        try {
            db = _dbHelper.getWritableDatabase();

            // Removes every row with this cache name, whatever its user or company code.
            db.execSQL(DB_DELETE_CACHE, new String[] { cacheName });
        } catch (SQLException e) {
            Log.e(TAG, "removeCache: SQLException occurs.");
        } finally {
            if (null != db) {
                db.close();
            }
        }
    }

    /**
     * データベースからユーザーのCache情報を削除
     * 
     * @param userId
     */
    public void removeCacheUser(String userId) {
        SQLiteDatabase db = null;
        try {
            db = _dbHelper.getWritableDatabase();

            // Removes all cache rows for this user across all company codes.
            db.execSQL(DB_DELETE_CACHE_USER, new String[] { userId });
        } catch (SQLException e) {
            Log.e(TAG, "removeUser: SQLException occurs.");
        } finally {
            if (null != db) {
                db.close();
            }
        }
    }

    /**
     * データベースから指定ユーザー以外のCache情報をすべて取得
     * 
     */
    public List<CacheItem> getCacheOtherUser(String userId) {
        List<CacheItem> result = new ArrayList<CacheItem>();
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = _dbHelper.getReadableDatabase();

            // Binds userId into the != condition, so the result holds every other user's cache
            // rows in table order.
            cursor = db.rawQuery(DB_SELECT_CACHE_OTHER_USER, new String[] { userId });
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex(DB_ID));
                String companyCode = cursor.getString(cursor.getColumnIndex(COMPANY_CODE));
                String _userId = cursor.getString(cursor.getColumnIndex(USER_ID));
                String cacheName = cursor.getString(cursor.getColumnIndex(CACHE_NAME));

                CacheItem item = new CacheItem(id, companyCode, _userId, cacheName);
                result.add(item);
            }
        } catch (SQLException e) {
            Log.e(TAG, "getCacheAll: SQLException occurs.");
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            if (null != db) {
                db.close();
            }
        }
        return result;
    }

    /**
     * データベースから指定ユーザー以外のCache情報を削除
     * 
     * @param userId
     */
    public void removeCacheOtherUser(String userId) {
        SQLiteDatabase db = null;
        try {
            db = _dbHelper.getWritableDatabase();

            // Counterpart of getCacheOtherUser: keeps only rows whose user_id equals userId.
            db.execSQL(DB_DELETE_CACHE_OTHER_USER, new String[] { userId });
        } catch (SQLException e) {
            Log.e(TAG, "removeOtherUser: SQLException occurs.");
        } finally {
            if (null != db) {
                db.close();
            }
        }
    }

    /**
     * データベースからCache情報をすべて削除
     * 
     */
    public void removeCacheAll() {
        SQLiteDatabase db = null;
        try {
            db = _dbHelper.getWritableDatabase();

            // A null where clause makes delete remove every row; the table itself stays.
            db.delete(CACHE_TABLE, null, null);
        } catch (SQLException e) {
            Log.e(TAG, "removeCacheAll: SQLException occurs.");
        } finally {
            if (null != db) {
                db.close();
            }
        }
    }

    /**
     * データベースからCache情報をすべて取得
     * 
     */
    public List<CacheItem> getCacheAll() {
        List<CacheItem> result = new ArrayList<CacheItem>();
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = _dbHelper.getReadableDatabase();

            // Unfiltered read of every cache row, for all users and companies.
            cursor = db.rawQuery(DB_SELECT_CACHE, null);
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex(DB_ID));
                String companyCode = cursor.getString(cursor.getColumnIndex(COMPANY_CODE));
                String userId = cursor.getString(cursor.getColumnIndex(USER_ID));
                String cacheName = cursor.getString(cursor.getColumnIndex(CACHE_NAME));

                CacheItem item = new CacheItem(id, companyCode, userId, cacheName);
                result.add(item);
            }
        } catch (SQLException e) {
            Log.e(TAG, "getCacheAll: SQLException occurs.");
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            if (null != db) {
                db.close();
            }
        }
        return result;
    }

    /**
     * データベースから指定企業コード、指定ユーザー名のCache情報を指定個数分取得
     * 
     * @param companyCode
     * @param userId
     * @param limit
     */
    public List<CacheItem> getCache(String companyCode, String userId, int limit) {
        List<CacheItem> result = new ArrayList<CacheItem>();
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = _dbHelper.getReadableDatabase();

            // The limit is passed as a string bind value, and SQLite converts it to an integer.
            // For example, limit 3 returns at most three matching rows.
            cursor = db.rawQuery(DB_SELECT_CACHE_LIMIT, new String[] { companyCode, userId, String.valueOf(limit) });
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex(DB_ID));
                String _companyCode = cursor.getString(cursor.getColumnIndex(COMPANY_CODE));
                String _userId = cursor.getString(cursor.getColumnIndex(USER_ID));
                String cacheName = cursor.getString(cursor.getColumnIndex(CACHE_NAME));

                CacheItem item = new CacheItem(id, _companyCode, _userId, cacheName);
                result.add(item);
            }
        } catch (SQLException e) {
            Log.e(TAG, "getCacheAll: SQLException occurs.");
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            if (null != db) {
                db.close();
            }
        }
        return result;
    }

    /**
     * データベースから指定企業コード、指定ユーザーのCache情報の個数を取得
     * 
     * @param companyCode
     * @param userId
     */
    public long getCacheCount(String companyCode, String userId) {
        // -1 separates a failed query from a real count of zero.
        long count = -1;
        SQLiteDatabase db = null;
        try {
            db = _dbHelper.getReadableDatabase();
            // Counts the rows that match both company code and user through a COUNT query on the
            // cache table.
            count = DatabaseUtils.queryNumEntries(db, CACHE_TABLE, DB_CACHE_WHERE,
                    new String[] { companyCode, userId });
        } catch (SQLException e) {
            Log.e(TAG, "getCacheAll: SQLException occurs.");
        } finally {
            if (null != db) {
                db.close();
            }
        }
        return count;
    }
}
