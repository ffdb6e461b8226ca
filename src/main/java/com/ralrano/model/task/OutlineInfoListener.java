/*
 * Click handler that fetches a course outline and shows it in a one-button dialog containing an
 * optional cover image, the description and a numbered chapter list. Each click shows the caller's
 * wait dialog and requests course/<id>/outline/ from AppConfig.getHost(), not the v2 host. On
 * success the dialog view is built from the response. A 401 or 403 shows the login-expired alert,
 * and any other failure shows a toast.
 */
package com.ralrano.model.task;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.phone.crtc.R;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSCustom1BDialog;
import ralrano.core.component.MPSWaitDialog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 点击课程图标：读取并显示课程大纲（封面、简介与章节）
 */
public class OutlineInfoListener implements View.OnClickListener {
	/**
	 * The wait dialog and the request helper come from the caller, so they are shared with the
	 * screen that created this listener.
	 */
	private Context mContext;
	private MPSWaitDialog mDialog;
	private VolleyRequestHelper mRequestHelper;
	private String mImageUrl;
	private String mCourseId;

	public OutlineInfoListener(Context context, MPSWaitDialog dialog, VolleyRequestHelper requestHelper,
			String imageUrl, String courseId) {
		mContext = context;
		mDialog = dialog;
		mRequestHelper = requestHelper;
		mImageUrl = imageUrl;
		mCourseId = courseId;
	}

	@Override
	public void onClick(View v) {
		// Fast repeated taps are dropped so that only one outline request starts.
		if (GKUtils.isFastDoubleClick()) {
			return;
		}
		mDialog.show();
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				// A null body only closes the wait dialog.
				if (response != null) {
					showOutline(response);
				}
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				if (error != null && error.networkResponse != null
						&& (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403)) {
					LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
				} else {
					GeneralTools.showToast(mContext, ralrano.core.R.string.get_data_fail);
				}
			}
		};
		mRequestHelper.getJSONObject4Get(AppConfig.getHost() + "course/" + mCourseId + "/outline/", 180000, true, success, error);
	}

	private void showOutline(JSONObject course) {
		View view = View.inflate(mContext, R.layout.v4_course_outline, null);
		ImageView cover = (ImageView) view.findViewById(R.id.outline_cover);
		// With no image URL the cover is hidden instead of leaving an empty frame.
		if (GeneralTools.isEmpty(mImageUrl)) {
			cover.setVisibility(View.GONE);
		} else {
			MPSImageLoader.showHttpImage(mImageUrl, cover);
		}
		StringBuilder text = new StringBuilder(course.optString("description"));
		JSONArray chapters = course.optJSONArray("chapters");
		// Chapters are numbered from 1 below the description; for example, two chapters give
		// "desc\n1.Intro\n2.Basics".
		for (int i = 0; chapters != null && i < chapters.length(); i++) {
			text.append("\n").append(i + 1).append(".").append(chapters.optJSONObject(i).optString("title"));
		}
		((TextView) view.findViewById(R.id.outline_text)).setText(text.toString());
		MPSCustom1BDialog.Builder builder = new MPSCustom1BDialog.Builder(mContext);
		builder.setTitle(course.optString("name"));
		builder.setCustomView(view);
		builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, null);
		builder.create().show();
	}
}
