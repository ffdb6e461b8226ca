/*
 * Keeps a single, lazily opened writable connection to the cache database and reads or deletes
 * favorite rows for the current user. The user's ue_id is read from Preferences on every call.
 * Each public method is synchronized on the singleton and calls open() first, so callers never
 * open the database themselves.
 */
package com.ralrano.persistence;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralrano.utils.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The one access point to the cache database (CacheDB).
 */
public class CacheDBManager {

	private static CacheDBManager instance;

	private final CacheDB mHelper;
	private SQLiteDatabase mDb;

	private CacheDBManager(Context context) {
		// Keeps the application context, so the singleton never holds on to an activity.
		mHelper = new CacheDB(context.getApplicationContext());
	}

	public static synchronized CacheDBManager getInstance(Context context) {
		if (instance == null) {
			instance = new CacheDBManager(context);
		}
		return instance;
	}

	public synchronized void open() {
		// Reopens the connection if it was closed elsewhere, not only on first use.
		if (mDb == null || !mDb.isOpen()) {
			mDb = mHelper.getWritableDatabase();
		}
	}

	/** 当前用户收藏的记录（json），没有时为空列表 */
	public synchronized List<JSONObject> getAllJsonObjFromFavorite() {
		List<JSONObject> list = new ArrayList<JSONObject>();
		open();
		// Rows come back with the highest HISTORY_FAVORITE_ID first. A row whose JSON fails to
		// parse is logged and skipped, so the list can be shorter than the row count.
		Cursor c = mDb.query(CacheConfig.HISTORY_FAVORITE_TABLE, new String[]{CacheConfig.HISTORY_FAVORITE_JSON},
				CacheConfig.HISTORY_FAVORITE_UE_ID + "=?", new String[]{Preferences.getString("ue_id", "")},
				null, null, CacheConfig.HISTORY_FAVORITE_ID + " DESC");
		while (c.moveToNext()) {
			try {
				list.add(new JSONObject(c.getString(0)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		c.close();
		return list;
	}

	/** 当前用户收藏的任务id */
	public synchronized List<String> getAllTaskFromFavorite() {
		List<String> list = new ArrayList<String>();
		open();
		// This query has no ORDER BY, so the tasks come back in whatever order SQLite returns
		// them.
		Cursor c = mDb.query(CacheConfig.HISTORY_FAVORITE_TABLE, new String[]{CacheConfig.HISTORY_FAVORITE_TASK},
				CacheConfig.HISTORY_FAVORITE_UE_ID + "=?", new String[]{Preferences.getString("ue_id", "")},
				null, null, null);
		while (c.moveToNext()) {
			list.add(c.getString(0));
		}
		c.close();
		return list;
	}

	public synchronized void removeFavorite(String task) {
		open();
		// Deletes only rows that match both the current ue_id and the task, so another user's
		// favorite of the same task stays.
		mDb.delete(CacheConfig.HISTORY_FAVORITE_TABLE, CacheConfig.HISTORY_FAVORITE_UE_ID + "=? AND "
				+ CacheConfig.HISTORY_FAVORITE_TASK + "=?", new String[]{Preferences.getString("ue_id", ""), task});
	}
}
