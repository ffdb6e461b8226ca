/*
 * Stores values as serialized files, one per key, under an ACache folder in the app cache
 * directory. get returns one shared instance per folder path. JSON values are saved as their text
 * and parsed back on read, so getAsJSONObject and getAsJSONArray work only for keys written by the
 * matching put. Reads return null rather than throwing when a file is missing or unreadable.
 */
package com.ralrano.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;

/**
 * 文件缓存：每个key一个文件，放在应用缓存目录的ACache下
 */
public class ACache {

	/**
	 * Instances keyed by folder path, so all callers of one folder share one object and its lock.
	 */
	private static final Map<String, ACache> instances = new HashMap<String, ACache>();

	private final File mDir;

	private ACache(File dir) {
		mDir = dir;
		mDir.mkdirs();
	}

	public static synchronized ACache get(Context context) {
		File dir = new File(context.getCacheDir(), "ACache");
		ACache cache = instances.get(dir.getAbsolutePath());
		if (cache == null) {
			cache = new ACache(dir);
			instances.put(dir.getAbsolutePath(), cache);
		}
		return cache;
	}

	public void put(String key, JSONObject value) {
		put(key, value.toString());
	}

	public void put(String key, JSONArray value) {
		put(key, value.toString());
	}

	public synchronized void put(String key, Serializable value) {
		ObjectOutputStream out = null;
		try {
			// The file is overwritten on each put; a failed write deletes it so a later read does
			// not see a partial object.
			out = new ObjectOutputStream(new FileOutputStream(file(key)));
			out.writeObject(value);
		} catch (IOException e) {
			file(key).delete();
		} finally {
			close(out);
		}
	}

	/**
	 * @return 缓存的对象；没有或读不出时为null
	 */
	public synchronized Object getAsObject(String key) {
		File file = file(key);
		if (!file.exists()) {
			return null;
		}
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(file));
			return in.readObject();
		} catch (Exception e) {
			return null;
		} finally {
			close(in);
		}
	}

	public JSONObject getAsJSONObject(String key) {
		Object value = getAsObject(key);
		try {
			// Anything not stored as a String, or text that is not valid JSON, yields null.
			return value instanceof String ? new JSONObject((String) value) : null;
		} catch (JSONException e) {
			return null;
		}
	}

	public JSONArray getAsJSONArray(String key) {
		Object value = getAsObject(key);
		try {
			return value instanceof String ? new JSONArray((String) value) : null;
		} catch (JSONException e) {
			return null;
		}
	}

	private File file(String key) {
		// Files are named after the key's hashCode, e.g. key "a" becomes file "97".
		return new File(mDir, String.valueOf(key.hashCode()));
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
