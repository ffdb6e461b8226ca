/*
 * Builds Volley requests that add an Authorization header from the stored token when one exists,
 * and hands each with its timeout and retry choice to the application's queue under the helper's
 * current tag. JSON bodies come from a Map turned into a JSONObject or from a JSONArray's text.
 * JSON replies go through TokenJsonRequest, which reads the charset from the headers and turns a
 * blank body into an empty object.
 */
package com.ralrano.utils;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.StringRequest;
import com.ralrano.app.MPSApplication;
import com.ralrano.oem.controller.AppConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's HTTP calls: JSON requests that carry the login token, queued on the application's
 * Volley queue under this helper's tag, so that cancelRequest drops the ones still pending.
 */
public class VolleyRequestHelper {

	/**
	 * The application owns the shared queue; the cast throws ClassCastException if the context's
	 * application is not an MPSApplication.
	 */
	private final MPSApplication mApplication;
	/**
	 * Passed to the queue as given, null included; cancelRequest uses MPSApplication.TAG instead
	 * when this is null or empty.
	 */
	private String mTag;

	public VolleyRequestHelper(Context context) {
		this(context, null);
	}

	public VolleyRequestHelper(Context context, String tag) {
		mApplication = (MPSApplication) context.getApplicationContext();
		mTag = tag;
	}

	public void setVolleyTag(String tag) {
		// Requests already queued keep the tag they were added with; later adds and cancelRequest
		// use the new one.
		mTag = tag;
	}

	public void getJSONObject4Get(String url, int timeOutMs, boolean isRetry,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		add(new TokenJsonRequest(Request.Method.GET, url, null, listener, errorListener), timeOutMs, isRetry);
	}

	public void getJSONObject4Put(String url, Map<String, Object> params, int timeOutMs, boolean isRetry,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		add(new TokenJsonRequest(Request.Method.PUT, url, toJson(params), listener, errorListener), timeOutMs, isRetry);
	}

	public void getJSONObject4PostWithJsonParam(String url, Map<String, Object> params, int timeOutMs, boolean isRetry,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		add(new TokenJsonRequest(Request.Method.POST, url, toJson(params), listener, errorListener), timeOutMs, isRetry);
	}

	public void getJSONObject4PostWithBodyArray(String url, JSONArray body, int timeOutMs, boolean isRetry,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		// A null array sends no body; otherwise the array's JSON text is sent as the body.
		add(new TokenJsonRequest(Request.Method.POST, url, body == null ? null : body.toString(), listener, errorListener), timeOutMs, isRetry);
	}

	public void getStringObject4Get(String url, int timeOutMs, boolean isRetry,
			Response.Listener<String> listener, Response.ErrorListener errorListener) {
		// String replies get the same token header through an anonymous StringRequest and reach
		// the listener without any JSON parsing.
		add(new StringRequest(Request.Method.GET, url, listener, errorListener) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return tokenHeaders();
			}
		}, timeOutMs, isRetry);
	}

	public void getString4Delete(String url, int timeOutMs, boolean isRetry,
			Response.Listener<String> listener, Response.ErrorListener errorListener) {
		add(new StringRequest(Request.Method.DELETE, url, listener, errorListener) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return tokenHeaders();
			}
		}, timeOutMs, isRetry);
	}

	/** Cancels the pending requests queued under the current tag. */
	public void cancelRequest() {
		mApplication.cancelPendingRequests(GeneralTools.isEmpty(mTag) ? MPSApplication.TAG : mTag);
	}

	private void add(Request<?> request, int timeOutMs, boolean isRetry) {
		mApplication.addToRequestQueue(request, mTag, timeOutMs, isRetry);
	}

	private static String toJson(Map<String, Object> params) {
		// Example: a map with score 5 becomes {"score":5}; a null map sends no body at all.
		return params == null ? null : new JSONObject(params).toString();
	}

	/**
	 * Read afresh each time Volley asks for headers, so the token current at that moment is used;
	 * with no token the header is left out instead of sent empty.
	 */
	private static Map<String, String> tokenHeaders() {
		Map<String, String> headers = new HashMap<String, String>();
		String token = AppConfig.getToken();
		if (!GeneralTools.isEmpty(token)) {
			headers.put("Authorization", "Token " + token);
		}
		return headers;
	}

	/** A JSON request whose reply may be empty (read as an empty object). */
	private static class TokenJsonRequest extends JsonRequest<JSONObject> {

		TokenJsonRequest(int method, String url, String body, Response.Listener<JSONObject> listener,
				Response.ErrorListener errorListener) {
			super(method, url, body, listener, errorListener);
		}

		@Override
		public Map<String, String> getHeaders() throws AuthFailureError {
			return tokenHeaders();
		}

		@Override
		protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
			try {
				// Uses the charset named in the Content-Type header, or UTF-8 when none is named.
				String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
				// A blank or whitespace-only body becomes {} instead of a ParseError; a body that
				// is not a JSON object still fails with ParseError.
				JSONObject result = json.trim().length() == 0 ? new JSONObject() : new JSONObject(json);
				return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
			} catch (UnsupportedEncodingException e) {
				return Response.error(new ParseError(e));
			} catch (JSONException e) {
				return Response.error(new ParseError(e));
			}
		}
	}
}
