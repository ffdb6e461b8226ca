/*
 * Caches exam or survey results as raw JSON strings in a serializable list. addCacheObject parses
 * each string and removes a stored entry with the same result_id before appending, so an update
 * moves to the end. Lookups and deletes scan the list and reparse each entry.
 */
package com.ralrano.model.exam;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ExamOrSurveyCacheEntity implements Serializable{

	private static final long serialVersionUID = 2459209867154501823L;

	/**
	 * getCacheObjects returns this list itself, so callers' changes alter the cache.
	 */
	private List<String> mCacheObjects = new ArrayList<String>();
	
	public static final String RESULT_ID = "result_id";
	public static final String JSON_DATA = "json_data";
	public static final String SAVE_TIME = "save_time";
	//表示是考试还是问卷
	public static final String TYPE = "type";
	
	public List<String> getCacheObjects() {
		return mCacheObjects;
	}
	
	/*
	 * 添加一个新的exam或survey缓存或覆盖
	 */
	public void addCacheObject(String jsonStr) {
		if (jsonStr != null) {
			try {
				// Unparseable JSON throws, is caught below, and leaves the list unchanged.
				JSONObject jsonObj = new JSONObject(jsonStr);
				if (jsonObj != null) {
					String resultId = jsonObj.optString(RESULT_ID);
					String object = getObjectFromResultId(resultId);
					if (object != null) {
						mCacheObjects.remove(object);
					}
					mCacheObjects.add(jsonStr);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void deleteObjectFromResultId(String resultId) {
		String object = getObjectFromResultId(resultId);
		if (object != null) {
			mCacheObjects.remove(object);
		}
	}
	
	public String getObjectFromResultId(String resultId) {
		String rslt = null;
		if (resultId != null) {
			try {
				// A stored string that fails to parse ends the scan, so null comes back even if a
				// later entry matches.
				for (int i = 0; i < mCacheObjects.size(); ++i) {
					String jsonStr = mCacheObjects.get(i);
					if (resultId.equals(new JSONObject(jsonStr).optString(RESULT_ID))) {
						rslt = jsonStr;
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Null resultId or no match yields null, which makes deleteObjectFromResultId do nothing.
		return rslt;
	}
}
