/*
 * Rebuilds a paged plan list into a new JSONObject without changing the input. The paging fields
 * are copied, each plan object is deep-copied as a group, and each group's content keeps only its
 * object entries.
 */
package com.ralrano.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 任务/学习记录列表数据整理
 */
public class JSONDataConverter {

	/**
	 * 整理分页的计划列表 {count, next, previous, results:[计划]}：保留分页字段，results中每个计划为一组，
	 * 其content为该计划下的任务数组(没有时为空数组)，非对象的项被略去。
	 * @return 整理后的列表；response为null时为null
	 */
	public static JSONObject convertTaskAndHistoryJson(JSONObject response) {
		if (response == null) {
			return null;
		}
		try {
			JSONObject result = new JSONObject();
			result.put("count", response.optInt("count"));
			// JSONObject.NULL keeps the key present when the response lacks it; putting a plain
			// null would drop the key.
			result.put("next", response.opt("next") == null ? JSONObject.NULL : response.opt("next"));
			result.put("previous", response.opt("previous") == null ? JSONObject.NULL : response.opt("previous"));
			JSONArray groups = new JSONArray();
			JSONArray plans = response.optJSONArray("results");
			for (int i = 0; plans != null && i < plans.length(); i++) {
				JSONObject plan = plans.optJSONObject(i);
				if (plan == null) {
					continue;
				}
				// Copies through toString so that the puts below do not change the response's own
				// plan object.
				JSONObject group = new JSONObject(plan.toString());
				// the daily reminder names a plan by its title
				group.put("title", plan.optString("name"));
				JSONArray tasks = new JSONArray();
				JSONArray content = plan.optJSONArray("content");
				for (int j = 0; content != null && j < content.length(); j++) {
					if (content.optJSONObject(j) != null) {
						tasks.put(content.optJSONObject(j));
					}
				}
				group.put("content", tasks);
				groups.put(group);
			}
			result.put("results", groups);
			return result;
		} catch (JSONException e) {
			// Any JSONException turns the whole result into null, not a partial list.
			return null;
		}
	}
}
