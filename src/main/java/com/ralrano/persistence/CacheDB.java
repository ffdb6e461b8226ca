/*
 * Opens the app's SQLite cache file through SQLiteOpenHelper, which calls onCreate when the file
 * is first made and onUpgrade when its stored version is below CacheConfig.CACHE_DATABASE_VERSION.
 * All table and column names come from CacheConfig, so the DDL here and any queries elsewhere must
 * use the same constants. onUpgrade drops the eight tables and then calls onCreate, so any version
 * change discards every cached row instead of migrating it.
 */
package com.ralrano.persistence;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class CacheDB extends SQLiteOpenHelper {

    private static final String TAG = "CacheDB";

    /**
     * Each CREATE string uses IF NOT EXISTS, so running it against a table already present leaves
     * that table and its old columns untouched; a column added here only reaches existing installs
     * through a version bump. Every table gets an INTEGER PRIMARY KEY AUTOINCREMENT _id, payloads
     * go in BLOB columns, and all other fields, times and ids included, are stored as TEXT.
     */
    private static final String CREATE_D_SQL = "CREATE TABLE IF NOT EXISTS "
            + CacheConfig.D_TABLE_NAME + "(" + CacheConfig.D_AUTO_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT," + CacheConfig.D_TASK_ID
            + " TEXT," + CacheConfig.D_COURSE_ID + " TEXT,"
            + CacheConfig.D_ACCOUNT_NAME + " TEXT," + CacheConfig.D_JSON
            + " BLOB);";

    private static final String CREATE_U_SQL = "CREATE TABLE IF NOT EXISTS "
            + CacheConfig.U_TABLE_NAME + "(" + CacheConfig.U_AUTO_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT," + CacheConfig.U_ID
            + " TEXT," + CacheConfig.U_JSON + " BLOB);";

    /**
     * Columns are matched by name, not position, so the order here (order_control before
     * release_time) need not follow CacheConfig; R has search_key, while T adds category_auto,
     * category_custom, plan_type and depends.
     */
    private static final String CREATE_R_SQL = "CREATE TABLE IF NOT EXISTS "
            + CacheConfig.R_TABLE_NAME + "("
            + CacheConfig.R_AUTO_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + CacheConfig.R_ACCOUNT_NAME + " TEXT,"
            + CacheConfig.R_SEARCH_KEY + " TEXT,"
            + CacheConfig.R_ID + " TEXT,"
            + CacheConfig.R_TASK + " TEXT,"
            + CacheConfig.R_TITLE + " TEXT,"
            + CacheConfig.R_TYPE + " TEXT,"
            + CacheConfig.R_URGENCY + " TEXT,"
            + CacheConfig.R_STATUS + " TEXT,"
            + CacheConfig.R_RATIO + " TEXT,"
            + CacheConfig.R_CATEGORY + " TEXT,"
            + CacheConfig.R_PLAN_SETTOP + " TEXT,"
            + CacheConfig.R_LAST_UPDATE_TIME + " TEXT,"
            + CacheConfig.R_CREATE_TIME + " TEXT,"
            + CacheConfig.R_EXPIRED_TIME + " TEXT,"
            + CacheConfig.R_ORDER_CONTROL + " TEXT,"
            + CacheConfig.R_RELEASE_TIME + " TEXT,"
            + CacheConfig.R_INVALID + " TEXT,"
            + CacheConfig.R_CONTENT + " BLOB);";

    private static final String CREATE_T_SQL = "CREATE TABLE IF NOT EXISTS "
            + CacheConfig.T_TABLE_NAME + "("
            + CacheConfig.T_AUTO_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + CacheConfig.T_ACCOUNT_NAME + " TEXT,"
            + CacheConfig.T_CATEGORY_AUTO + " TEXT,"
            + CacheConfig.T_CATEGORY_CUSTOM + " TEXT,"
            + CacheConfig.T_ID + " TEXT,"
            + CacheConfig.T_TASK + " TEXT,"
            + CacheConfig.T_TITLE + " TEXT,"
            + CacheConfig.T_TYPE + " TEXT,"
            + CacheConfig.T_URGENCY + " TEXT,"
            + CacheConfig.T_STATUS + " TEXT,"
            + CacheConfig.T_RATIO + " TEXT,"
            + CacheConfig.T_CATEGORY + " TEXT,"
            + CacheConfig.T_PLAN_SETTOP + " TEXT,"
            + CacheConfig.T_LAST_UPDATE_TIME + " TEXT,"
            + CacheConfig.T_CREATE_TIME + " TEXT,"
            + CacheConfig.T_EXPIRED_TIME + " TEXT,"
            + CacheConfig.T_RELEASE_TIME + " TEXT,"
            + CacheConfig.T_PLAN_TYPE + " TEXT,"
            + CacheConfig.T_ORDER_CONTROL + " TEXT,"
            + CacheConfig.T_INVALID + " TEXT,"
            + CacheConfig.T_CONTENT + " BLOB,"
            + CacheConfig.T_DEPENDS + " BLOB);";

    private static final String CREATE_N_SQL = "CREATE TABLE IF NOT EXISTS "
            + CacheConfig.N_TABLE_NAME + "(" + CacheConfig.N_AUTO_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + CacheConfig.N_ACCOUNT_NAME + " TEXT," + CacheConfig.N_JSON
            + " BLOB);";

    private static final String CREATE_ND_SQL = "CREATE TABLE IF NOT EXISTS "
            + CacheConfig.ND_TABLE_NAME + "(" + CacheConfig.ND_AUTO_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT," + CacheConfig.ND_ID
            + " TEXT," + CacheConfig.ND_ACCOUNT_NAME + " TEXT,"
            + CacheConfig.ND_JSON + " BLOB);";

    private static final String CREATE_E_SQL = "CREATE TABLE IF NOT EXISTS "
            + CacheConfig.E_TABLE_NAME + "(" + CacheConfig.E_AUTO_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT," + CacheConfig.E_SAVE_TIME
            + " TEXT," + CacheConfig.E_RESULT_ID + " TEXT,"
            + CacheConfig.E_EXAM_TYPE + " TEXT," + CacheConfig.E_CONTENT
            + " BLOB);";

    private static final String CREATE_HISTORY_FAVORITE_SQL = "CREATE TABLE IF NOT EXISTS "
            + CacheConfig.HISTORY_FAVORITE_TABLE + "("
            + CacheConfig.HISTORY_FAVORITE_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + CacheConfig.HISTORY_FAVORITE_UE_ID + " TEXT,"
            + CacheConfig.HISTORY_FAVORITE_TASK + " TEXT,"
            + CacheConfig.HISTORY_FAVORITE_JSON + " BLOB);";

    /**
     * Passing a null CursorFactory gives the default cursors; the helper opens the file lazily, so
     * onCreate or onUpgrade only runs on the first getReadableDatabase or getWritableDatabase
     * call.
     */
    public CacheDB(Context context) {
        super(context, CacheConfig.CACHE_DATABASE_NAME, null,
                CacheConfig.CACHE_DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // All eight CREATE statements share one try block: if one throws SQLException, the
            // ones after it are skipped, the trace is printed and the method returns normally, so
            // the helper still records the new version.
            db.execSQL(CREATE_T_SQL);
            db.execSQL(CREATE_D_SQL);
            db.execSQL(CREATE_R_SQL);
            db.execSQL(CREATE_N_SQL);
            db.execSQL(CREATE_ND_SQL);
            db.execSQL(CREATE_U_SQL);
            db.execSQL(CREATE_E_SQL);
            db.execSQL(CREATE_HISTORY_FAVORITE_SQL);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        Log.v(TAG, "Cache Database has created.");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // The cache is disposable: drop every table and recreate it
        try {
            // Drops are wrapped the same way; a failing DROP skips the rest, and the onCreate call
            // below then keeps any surviving table as it is because of IF NOT EXISTS.
            db.execSQL("DROP TABLE IF EXISTS " + CacheConfig.T_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + CacheConfig.D_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + CacheConfig.R_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + CacheConfig.N_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + CacheConfig.ND_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + CacheConfig.U_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + CacheConfig.E_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS "
                    + CacheConfig.HISTORY_FAVORITE_TABLE);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        Log.v(TAG, "Cache Database has been droped.");
        // Recreating through onCreate keeps one definition of the schema, and it runs inside the
        // same helper-managed transaction as the drops.
        onCreate(db);
    }

}
