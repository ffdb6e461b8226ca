/*
 * Plays a live course video and, unless told not to, marks its task complete. onCreate reads the
 * task ids and flags from the intent extras and loads the course; the response fills the text
 * views and sets the video URL, which is what enables the play button. Tapping play hides the
 * button, starts the video and, when mRatioFalse is false, posts a ratio of 100 and, on code 0,
 * notifies the task list through MPSTaskFragment.
 */
package com.ralrano.model.livecourse;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.app.BaseActivity;
import com.ralrano.model.task.MPSTaskFragment;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.phone.crtc.R;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 直播课程：课程信息与视频，观看即完成该任务（从学习记录打开时不更新进度）
 */
public class CoursVideoPager extends BaseActivity implements View.OnClickListener {
	public static final String TAG = CoursVideoPager.class.getSimpleName();

	private VolleyRequestHelper mRequestHelper;
	private MPSWaitDialog mDialog;
	private VideoView mVideoView;
	private View mPlayBtn;
	private String mVideoUrl;
	private String mTaskId;
	private String mTaskRootId;
	private boolean mIsFireTask;
	/**
	 * When true, playing the video never posts progress.
	 */
	private boolean mRatioFalse;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cours_video);
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, false, null);
		// The extras must be present, since every field below is read from them.
		Bundle bundle = getIntent().getExtras();
		mTaskId = bundle.getString("task_id");
		mTaskRootId = bundle.getString("task_root_id");
		mIsFireTask = bundle.getBoolean("task_is_fire");
		mRatioFalse = bundle.getBoolean("live_course_ratio_false");
		mVideoView = (VideoView) findViewById(R.id.cours_video_view);
		mPlayBtn = findViewById(R.id.cours_video_play);
		mPlayBtn.setOnClickListener(this);
		// Kept disabled until the course loads with a non-empty URL, so play never starts on a
		// null address.
		mPlayBtn.setEnabled(false);
		findViewById(R.id.cours_video_back).setOnClickListener(this);
		loadCourse(bundle.getString("live_course_id"));
	}

	private void loadCourse(String liveCourseId) {
		mDialog.show();
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				if (response == null) {
					return;
				}
				((TextView) findViewById(R.id.cours_video_title)).setText(response.optString("name"));
				((TextView) findViewById(R.id.cours_video_info)).setText(getString(R.string.live_course_info,
						response.optString("teacher"), response.optString("begin_time"), response.optString("end_time")));
				((TextView) findViewById(R.id.cours_video_desc)).setText(response.optString("description"));
				mVideoUrl = response.optString("url");
				// An empty "url" keeps play disabled even after a successful load.
				mPlayBtn.setEnabled(!GeneralTools.isEmpty(mVideoUrl));
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				if (error != null && error.networkResponse != null
						&& (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403)) {
					LogicUtils.getInstance().showAlertAfterTokenExpired(CoursVideoPager.this);
				} else {
					GeneralTools.showToast(CoursVideoPager.this, ralrano.core.R.string.get_data_fail);
				}
			}
		};
		mRequestHelper.getJSONObject4Get(AppConfig.getHost() + "livecourse/learner/" + liveCourseId + "/", 180000, true, success, error);
	}

	@Override
	public void onClick(View v) {
		if (GKUtils.isFastDoubleClick()) {
			return;
		}
		if (v.getId() == R.id.cours_video_back) {
			finish();
		} else if (v.getId() == R.id.cours_video_play) {
			// Hiding the button means the video can start, and progress can be posted, at most
			// once per button shown.
			mPlayBtn.setVisibility(View.GONE);
			mVideoView.setVideoURI(Uri.parse(mVideoUrl));
			mVideoView.start();
			if (!mRatioFalse) {
				finishTask();
			}
		}
	}

	/**
	 * 观看直播后该任务进度为100，并通知任务列表
	 */
	private void finishTask() {
		Map<String, Object> params = new HashMap<String, Object>();
		// task_id must be a numeric string, because the body sends it as an int.
		params.put("usertask", Integer.parseInt(mTaskId));
		params.put("ratio", 100);
		mRequestHelper.getJSONObject4PostWithJsonParam(AppConfig.getHostV2() + "notification/learner/usertask/ratio/", params,
				180000, true, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// Only a response with code 0 triggers the task list refresh; a missing
						// code reads as -1, and network errors are dropped silently.
						if (response != null && response.optInt("code", -1) == 0) {
							MPSTaskFragment.notifyTaskChanged(mTaskRootId, mIsFireTask);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing with the activity keeps playback from running while the screen is hidden.
		mVideoView.pause();
	}
}
