/*
 * Opens a task's course chapter by its media_type: 1 for a document, 100 for a plan task, and
 * anything else as a network video. A document first tries a PDF section list (.manlist), cached
 * per document id through PDFOpenHelper, and falls back to an image document (.gkp) when that
 * fetch fails. Each branch passes on the user task id and the current progress so the opened
 * screen can report completion. The caller's wait dialog and request helper are shared by all
 * calls, and every error path dismisses the dialog through tokenExpired.
 */
package com.ralrano.model.task;

import android.content.Context;
import android.content.Intent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.ralrano.model.media.ActivityVideoPlayer;
import com.ralrano.model.media.MPSPDFImgPager;
import com.ralrano.model.media.PDFManlist;
import com.ralrano.model.media.PDFOpenHelper;
import com.ralrano.model.media.PDFParams;
import com.ralrano.model.mobiletask.MPSMobileTaskPreviewPager;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import gikoomlp.core.pdf.PDFGkp;

import ralrano.core.R;
import ralrano.core.component.MPSWaitDialog;

import org.ebookdroid.ui.viewer.PDFConfig;
import org.json.JSONObject;

/**
 * 打开任务中的课程章节：文档(media_type 1，先按PDF，没有时按图片文档)、计划任务(media_type 100)或视频
 */
final class CourseChapterOpener {
	private final Context mContext;
	private final MPSWaitDialog mDialog;
	private final VolleyRequestHelper mRequestHelper;

	CourseChapterOpener(Context context, MPSWaitDialog dialog, VolleyRequestHelper requestHelper) {
		mContext = context;
		mDialog = dialog;
		mRequestHelper = requestHelper;
	}

	/**
	 * ratio is the progress so far, passed unchanged to whichever screen opens.
	 */
	void open(String userTaskId, JSONObject chapter, int ratio) {
		String url = chapter.optString("url");
		// A missing media_type reads as 0 and falls through to the video branch.
		if (1 == chapter.optInt("media_type")) {
			openDocument(userTaskId, url, ratio);
		} else if (100 == chapter.optInt("media_type")) {
			openPlanTask(userTaskId, url, ratio);
		} else {
			// A video needs no pre-fetch: the URL goes straight to the player with play_type
			// "network" and ratio updates turned on.
			Intent intent = new Intent(mContext, ActivityVideoPlayer.class);
			intent.putExtra("video_url", url);
			intent.putExtra("play_type", "network");
			intent.putExtra("user_task_id", userTaskId);
			intent.putExtra("current_ratio", ratio);
			intent.putExtra("update_ratio_able", true);
			mContext.startActivity(intent);
		}
	}

	/**
	 * The user task id serves as the PDF id here, keying both the cached section list and the
	 * opened document.
	 */
	private void openDocument(final String pdfId, final String url, final int ratio) {
		String saved = PDFOpenHelper.getManlistContent(mContext, pdfId);
		// A cached section list skips the network request and the dialog.
		if (!GeneralTools.isEmpty(saved)) {
			openPDF(pdfId, url, saved, ratio);
			return;
		}
		mDialog.show();
		// For example, a url ".../doc" requests ".../doc.manlist".
		mRequestHelper.getJSONObject4Get(url + ".manlist", 180000, false, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				// Saved before opening so the next open of this chapter reads it from the cache.
				PDFOpenHelper.saveManlistContent(mContext, pdfId, response.toString());
				openPDF(pdfId, url, response.toString(), ratio);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Any failure other than 401/403, including a network error, is treated as no PDF
				// and the image form is tried; the dialog was already dismissed in tokenExpired
				// and is not shown again for that request.
				if (!tokenExpired(error)) {
					openImages(pdfId, url, ratio);
				}
			}
		});
	}

	private void openPDF(String pdfId, String url, String manlist, int ratio) {
		// By constructor order: no watermark, not offline, ratio updates on, not a fire task.
		PDFParams params = new PDFParams(url, GeneralTools.convertJsonToObject(manlist, PDFManlist.class), null, false, pdfId, true, false);
		params.setCurrentRatio(ratio);
		PDFOpenHelper.openDocument(mContext, params, false, null, PDFConfig.Direct.None);
	}

	private void openImages(final String pdfId, String url, final int ratio) {
		mRequestHelper.getJSONObject4Get(url + ".gkp", 180000, false, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				Intent intent = new Intent(mContext, MPSPDFImgPager.class);
				intent.putExtra("pdf_id", pdfId);
				// The .gkp JSON is mapped onto PDFGkp with Gson, and the stored account name is
				// used as the watermark.
				intent.putExtra("pdf_gkp", new Gson().fromJson(response.toString(), PDFGkp.class));
				intent.putExtra("pdf_update_ratio_flag", true);
				intent.putExtra("pdf_current_ratio", ratio);
				intent.putExtra("pdf_water_mark", Preferences.getString("account_name", ""));
				mContext.startActivity(intent);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (!tokenExpired(error)) {
					// When both document forms fail, a dialog reports the missing PDF parameters.
					PDFOpenHelper.showDialog(mContext, R.string.pdf_params_null);
				}
			}
		});
	}

	private void openPlanTask(final String userTaskId, String confUrl, final int ratio) {
		mDialog.show();
		// Fetched as a string because the whole text is forwarded as net_conf and the preview
		// screen parses it again.
		mRequestHelper.getStringObject4Get(confUrl, 180000, false, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				mDialog.dismiss();
				int totalCount = 0;
				try {
					// totalCount stays 0 if the text is not JSON or has no "result" array, and the
					// preview then shows no page.
					totalCount = new JSONObject(response).optJSONArray("result").length();
				} catch (Exception e) {
					e.printStackTrace();
				}
				Intent intent = new Intent(mContext, MPSMobileTaskPreviewPager.class);
				intent.putExtra("title_res_id", R.string.plantask_see_title);
				intent.putExtra("net_conf", response);
				intent.putExtra("update_ratio_able", true);
				intent.putExtra("usertask_id", userTaskId);
				intent.putExtra("current_ratio", ratio);
				intent.putExtra("total_page", totalCount);
				mContext.startActivity(intent);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// The toast shows only when no HTTP response arrived, such as on a timeout or with
				// no connection; other server errors just close the dialog.
				if (!tokenExpired(error) && (error == null || error.networkResponse == null)) {
					GeneralTools.showToast(mContext, R.string.plantask_comment_conf_invalid);
				}
			}
		});
	}

	/**
	 * Always dismisses the dialog first, then returns true only for 401 or 403, after showing the
	 * expired-token alert.
	 */
	private boolean tokenExpired(VolleyError error) {
		mDialog.dismiss();
		if (error != null && error.networkResponse != null
				&& (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403)) {
			LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
			return true;
		}
		return false;
	}
}
