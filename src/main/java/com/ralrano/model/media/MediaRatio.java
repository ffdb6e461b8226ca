/*
 * Reports a finished chapter by posting a ratio of 100 for a user task; the response and any error
 * are ignored.
 */
package com.ralrano.model.media;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * @description: 章节学完（文档读到最后一页、视频播放完）时上报学习进度100
 */
final class MediaRatio {

	static void finished(String usertask, int currentRatio) {
		// Nothing is sent when progress is already 100 or more or when there is no user task id,
		// so a completed chapter is never reported twice.
		if (currentRatio >= 100 || GeneralTools.isEmpty(usertask)) {
			return;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("usertask", usertask);
		params.put("ratio", 100);
		// The usertask is sent as the string it was given, and the request has a 180000 ms
		// timeout.
		AppConfig.getRequestHelper("media_ratio").getJSONObject4PostWithJsonParam(
				AppConfig.getHostV2() + "notification/learner/usertask/ratio/", params, 180000, true,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
	}
}
