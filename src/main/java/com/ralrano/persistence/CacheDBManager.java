package com.ralrano.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * The one access point to the cache database (CacheDB).
 */
public class CacheDBManager {

	private static CacheDBManager instance;

	private final CacheDB mHelper;
	private SQLiteDatabase mDb;

	private CacheDBManager(Context context) {
		mHelper = new CacheDB(context.getApplicationContext());
	}

	public static synchronized CacheDBManager getInstance(Context context) {
		if (instance == null) {
			instance = new CacheDBManager(context);
		}
		return instance;
	}

	public synchronized void open() {
		if (mDb == null || !mDb.isOpen()) {
			mDb = mHelper.getWritableDatabase();
		}
	}
}
