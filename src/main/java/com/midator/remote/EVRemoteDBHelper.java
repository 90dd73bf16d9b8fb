/*
 * Stores per-user key records in one SQLite table whose primary key is app ID, app hash and user
 * ID. Each public operation follows the same path: validate the arguments, open a writable
 * database, run one parameterized statement, and close the connection in a finally block. User IDs
 * are lowercased both when written and when matched, so lookups ignore case, and stored IDs come
 * back lowercase. Raising the schema version wipes the table instead of migrating rows.
 */
package com.midator.remote;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

public final class EVRemoteDBHelper extends SQLiteOpenHelper {
  private static final String TAG = EVRemoteDBHelper.class.getSimpleName();

  /**
   * The constructor appends this to the caller's data directory, so the file lands in a midator_db
   * subdirectory; for "/data/app" the full name is "/data/app/midator_db/EVService.db".
   */
  private static final String DATABASE_NAME = File.separator + "midator_db" + File.separator + "EVService.db";

  /**
   * Any increase here makes onUpgrade drop and recreate the table, losing every stored key.
   */
  private static final int DATABASE_VERSION = 2;

  private static final String SERVICE_KEY_TABLE = "SERVICE_KEY";

  private static final String APP_ID_COLUMN = "APP_ID";
  private static final String APP_HASH_COLUMN = "APP_HASH";
  private static final String APP_KEY_COLUMN = "APP_KEY";
  private static final String USER_ID_COLUMN = "USER_ID";
  private static final String USER_KEY_COLUMN = "USER_KEY";

  /**
   * Mutable holder for one row. insert needs every field set, while the three-argument select
   * fills only the IDs and the two keys and leaves appHash null.
   */
  public static class DBRecord {
    private String appId;
    private String appHash;
    private String userId;
    private byte[] appKey;
    private byte[] userKey;

    /**
     * Leaves appHash and both keys null; a record built only this way fails insert validation.
     */
    public DBRecord(String appId, String userId) {
      this.appId = appId;
      this.userId = userId;
    }

    public DBRecord(String appId, String appHash, String userId, byte[] appKey, byte[] userKey) {
      this.appId = appId;
      this.appHash = appHash;
      this.userId = userId;
      this.appKey = appKey;
      this.userKey = userKey;
    }

    public String getAppId() {
      return this.appId;
    }

    public void setAppId(String appId) {
      this.appId = appId;
    }

    public String getAppHash() {
      return this.appHash;
    }

    public void setAppHash(String appHash) {
      this.appHash = appHash;
    }

    public String getUserId() {
      return this.userId;
    }

    public void setUserId(String userId) {
      this.userId = userId;
    }

    public byte[] getAppKey() {
      return this.appKey;
    }

    public void setAppKey(byte[] appKey) {
      this.appKey = appKey;
    }

    public byte[] getUserKey() {
      return this.userKey;
    }

    public void setUserKey(byte[] userKey) {
      this.userKey = userKey;
    }
  }

  /**
   * Only records the file path and version; the file is created or upgraded later, on the first
   * getWritableDatabase call inside an operation.
   */
  public EVRemoteDBHelper(Context context, String dataDirectory) {
    super(context, dataDirectory + DATABASE_NAME, null, DATABASE_VERSION);
    Log.d(TAG, "Created MidaTor Remote Service DB: path=" + dataDirectory + DATABASE_NAME);
  }

  /**
   * Catches and logs every Throwable from closing, so a close failure in a finally block never
   * replaces an exception thrown by the operation itself.
   */
  private void close(SQLiteDatabase database) {
    try {
      if (database != null) {
        database.close();
      }
    } catch (Throwable ex) {
      Log.w(TAG, "Failed to close database connection", ex);
    }
  }

  @Override
  public void onCreate(SQLiteDatabase database) {
    // The three text columns together form the primary key, which is what lets insert replace an
    // existing row. The key columns are nullable at schema level; insert is what requires them to
    // be non-empty.
    StringBuilder sql = new StringBuilder("CREATE TABLE ").append(SERVICE_KEY_TABLE).append("(");
    sql.append(APP_ID_COLUMN).append(" TEXT NOT NULL");
    sql.append(", ").append(APP_HASH_COLUMN).append(" TEXT NOT NULL");
    sql.append(", ").append(USER_ID_COLUMN).append(" TEXT NOT NULL");
    sql.append(", ").append(APP_KEY_COLUMN).append(" BLOB");
    sql.append(", ").append(USER_KEY_COLUMN).append(" BLOB");
    sql.append(", PRIMARY KEY(").append(APP_ID_COLUMN).append(", ").append(APP_HASH_COLUMN).append(",").append(USER_ID_COLUMN).append(")");
    sql.append(");");

    database.execSQL(sql.toString());
  }

  @Override
  public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    // Ignores both version numbers: every upgrade drops the whole table and rebuilds it empty
    // through onCreate.
    Log.i(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will clear all old data.");
    database.execSQL("DROP TABLE IF EXISTS " + SERVICE_KEY_TABLE);
    onCreate(database);
  }

  /**
   * Validation runs before the database is opened, so bad input throws IllegalArgumentException
   * without touching the file. INSERT OR REPLACE overwrites a row with the same key, e.g.
   * inserting ("a","h","Bob") and then ("a","h","BOB") leaves one row with user "bob" and the
   * second record's keys.
   */
  public void insert(DBRecord dbRecord) throws Exception {
    Log.d(TAG, "Starting DB insert: userId=" + dbRecord.getUserId() + "; appId=" + dbRecord.getAppId() + "; appHash=" + dbRecord.getAppHash());
    validate(dbRecord);

    SQLiteDatabase database = null;

    try {
      database = getWritableDatabase();

      StringBuilder sql = new StringBuilder("INSERT OR REPLACE INTO ").append(SERVICE_KEY_TABLE).append("(");
      sql.append(" ").append(APP_ID_COLUMN);
      sql.append(", ").append(APP_HASH_COLUMN);
      sql.append(", ").append(USER_ID_COLUMN);
      sql.append(", ").append(APP_KEY_COLUMN);
      sql.append(", ").append(USER_KEY_COLUMN);
      sql.append(") VALUES(?,?,?,?,?)");

      final SQLiteStatement stmt = database.compileStatement(sql.toString());
      stmt.clearBindings();
      stmt.bindString(1, dbRecord.getAppId());
      stmt.bindString(2, dbRecord.getAppHash());
      // Lowercased with the default locale, matching the toLowerCase calls in every lookup and
      // delete so the stored form and the query form agree.
      stmt.bindString(3, dbRecord.getUserId().toLowerCase());
      stmt.bindBlob(4, dbRecord.getAppKey());
      stmt.bindBlob(5, dbRecord.getUserKey());
      stmt.executeInsert();
      stmt.close();

      Log.d(TAG, "Finished DB insert: userId=" + dbRecord.getUserId() + "; appId=" + dbRecord.getAppId() + "; appHash=" + dbRecord.getAppHash());
    } finally {
      close(database);
    }
  }

  /**
   * Returns the app's user IDs in sorted order as stored, so they are lowercase. An app with no
   * users gives an empty set, never null.
   */
  public Set<String> select(String appId, String appHash) throws Exception {
    Log.d(TAG, "Starting DB select: appId=" + appId + "; appHash=" + appHash);
    validateAppId(appId, appHash);

    SQLiteDatabase database = null;
    Set<String> userIds;

    try {
      database = getWritableDatabase();

      StringBuilder sql = new StringBuilder("SELECT ").append(USER_ID_COLUMN);
      sql.append(" FROM ").append(SERVICE_KEY_TABLE);
      sql.append(" WHERE ").append(APP_ID_COLUMN).append("=?").append(" AND ").append(APP_HASH_COLUMN).append("=?");

      final Cursor cursor = database.rawQuery(sql.toString(), new String[]{appId, appHash});
      userIds = new TreeSet<>();

      // moveToFirst is false on an empty result, which skips the loop and leaves the set empty.
      if (cursor.moveToFirst()) {
        do {
          String userId = cursor.getString(0);
          userIds.add(userId);
          Log.d(TAG, "Selected registered user: userId=" + userId + "; appId=" + appId + "; appHash=" + appHash);
        } while (cursor.moveToNext());
      }

      cursor.close();

      Log.d(TAG, "Finished DB records: appId=" + appId + "; appHash=" + appHash);
    } finally {
      close(database);
    }

    return userIds;
  }

  /**
   * Returns null when no row matches. A found record carries the caller's user ID in its original
   * case, the app ID and both keys, but no app hash.
   */
  public DBRecord select(String appId, String appHash, String userId) throws Exception {
    Log.d(TAG, "Starting DB select: userId=" + userId + "; appId=" + appId + "; appHash=" + appHash);
    validate(appId, appHash, userId);

    SQLiteDatabase database = null;
    DBRecord dbRecord = null;

    try {
      database = getWritableDatabase();

      StringBuilder sql = new StringBuilder("SELECT");
      sql.append(" ").append(APP_KEY_COLUMN);
      sql.append(", ").append(USER_KEY_COLUMN);
      sql.append(" FROM ").append(SERVICE_KEY_TABLE);
      sql.append(" WHERE ").append(APP_ID_COLUMN).append("=?");
      sql.append(" AND ").append(APP_HASH_COLUMN).append("=?");
      sql.append(" AND ").append(USER_ID_COLUMN).append("=?");

      final Cursor cursor = database.rawQuery(sql.toString(), new String[]{appId, appHash, userId.toLowerCase()});

      if (cursor.moveToFirst()) {
        // Built from the arguments rather than the row, so the user ID is not the stored lowercase
        // form.
        dbRecord = new DBRecord(appId, userId);
        dbRecord.setAppKey(cursor.getBlob(0));
        dbRecord.setUserKey(cursor.getBlob(1));
      }

      cursor.close();

      Log.d(TAG, "Finished DB select: userId=" + userId + "; appId=" + appId + "; appHash=" + appHash);
    } finally {
      close(database);
    }

    return dbRecord;
  }

  /**
   * All three columns form the primary key, so the result can only be 0 or 1.
   */
  public int count(String appId, String appHash, String userId) throws Exception {
    int result;
    Log.d(TAG, "Starting DB count: userId=" + userId + "; appId=" + appId + "; appHash=" + appHash);
    validate(appId, appHash, userId);

    SQLiteDatabase database = null;

    try {
      database = getWritableDatabase();
      StringBuilder sql = new StringBuilder("SELECT COUNT(").append(USER_ID_COLUMN).append(")");
      sql.append(" FROM ").append(SERVICE_KEY_TABLE);
      sql.append(" WHERE ").append(APP_ID_COLUMN).append("=?");
      sql.append(" AND ").append(APP_HASH_COLUMN).append("=?");
      sql.append(" AND ").append(USER_ID_COLUMN).append("=?");

      final Cursor cursor = database.rawQuery(sql.toString(), new String[]{appId, appHash, userId.toLowerCase()});

      result = 0;

      // COUNT without GROUP BY always yields one row, so this branch normally runs; the preset 0
      // covers an empty cursor.
      if (cursor.moveToFirst()) {
        result = cursor.getInt(0);
      }

      cursor.close();

      Log.d(TAG, "Finished DB count: result=" + result + "; userId=" + userId + "; appId=" + appId + "; appHash=" + appHash);
    } finally {
      close(database);
    }

    return result;
  }

  /**
   * Matches on user ID alone, so it removes that user's rows under every app ID and app hash.
   */
  public void delete(String userId) throws Exception {
    Log.d(TAG, "Starting DB delete: userId=" + userId);
    validateUserId(userId);

    SQLiteDatabase database = null;

    try {
      database = getWritableDatabase();
      final int effectedRows = database.delete(SERVICE_KEY_TABLE, USER_ID_COLUMN + "=?", new String[]{userId.toLowerCase()});
      Log.d(TAG, "Finished DB delete: effectedRows" + effectedRows + "; userId=" + userId);
    } finally {
      close(database);
    }
  }

  /**
   * Does no validation; the null where clause deletes every row while keeping the table.
   */
  public void delete() throws Exception {
    Log.d(TAG, "Starting DB delete.");

    SQLiteDatabase database = null;

    try {
      database = getWritableDatabase();
      final int effectedRows = database.delete(SERVICE_KEY_TABLE, null, null);
      Log.d(TAG, "Finished DB delete: effectedRows" + effectedRows);
    } finally {
      close(database);
    }
  }

  /**
   * Matches the full primary key, so at most one row is removed.
   */
  public void delete(String appId, String appHash, String userId) throws Exception {
    Log.d(TAG, "Starting DB delete: userId=" + userId + "; appId=" + appId + "; appHash=" + appHash);
    validate(appId, appHash, userId);

    SQLiteDatabase database = null;

    try {
      database = getWritableDatabase();
      final int effectedRows = database.delete(SERVICE_KEY_TABLE, APP_ID_COLUMN + "=? AND " + APP_HASH_COLUMN + "=? AND " + USER_ID_COLUMN + "=?", new String[]{appId, appHash, userId.toLowerCase()});
      Log.d(TAG, "Finished DB delete: effectedRows" + effectedRows + "; userId=" + userId + "; appId=" + appId + "; appHash=" + appHash);
    } finally {
      close(database);
    }
  }

  /**
   * Removes every user registered under this app ID and hash.
   */
  public void delete(String appId, String appHash) throws Exception {
    Log.d(TAG, "Starting DB delete: appId=" + appId + "; appHash=" + appHash);
    validateAppId(appId, appHash);

    SQLiteDatabase database = null;

    try {
      database = getWritableDatabase();
      final int effectedRows = database.delete(SERVICE_KEY_TABLE, APP_ID_COLUMN + "=? AND " + APP_HASH_COLUMN + "=?", new String[]{appId, appHash});
      Log.d(TAG, "Finished DB delete: effectedRows" + effectedRows + "; appId=" + appId + "; appHash=" + appHash);
    } finally {
      close(database);
    }
  }

  /**
   * Checks only for null or zero length, so whitespace-only values pass. The app ID is checked
   * before the app hash, so when both are missing the message names the app ID.
   */
  private static void validateAppId(String appId, String appHash) {
    if (appId == null || appId.length() == 0) {
      throw new IllegalArgumentException("App ID is required.");
    }

    if (appHash == null || appHash.length() == 0) {
      throw new IllegalArgumentException("App Hash is required.");
    }
  }

  private static void validateUserId(String userId) {
    if (userId == null || userId.length() == 0) {
      throw new IllegalArgumentException("User ID is required.");
    }
  }

  /**
   * Checks the user ID first, so when several values are missing the exception reports the user
   * ID.
   */
  private static void validate(String appId, String appHash, String userId) {
    validateUserId(userId);
    validateAppId(appId, appHash);
  }

  /**
   * The null check has to come first, because the calls below read fields from the record. Both
   * keys must be non-null and non-empty, though the table itself would accept null blobs.
   */
  private void validate(DBRecord dbRecord) {
    if (dbRecord == null) {
      throw new IllegalArgumentException("DB Record is required.");
    }

    validate(dbRecord.getAppId(), dbRecord.getAppHash(), dbRecord.getUserId());

    if (dbRecord.getAppKey() == null || dbRecord.getAppKey().length == 0) {
      throw new IllegalArgumentException("App Key is required.");
    }

    if (dbRecord.getUserKey() == null || dbRecord.getUserKey().length == 0) {
      throw new IllegalArgumentException("User Key is required.");
    }
  }
}
