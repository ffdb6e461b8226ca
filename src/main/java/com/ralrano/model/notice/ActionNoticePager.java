/*
 * Shows a notice with its existing replies and lets the learner add one reply when allowed.
 * onCreate reads the notice as JSON from the extras along with the ids needed for posting. A
 * notice that takes no reply is marked 100% done on open, if it is editable and its ratio is not
 * already 100. Both that report and a sent reply go through post, which on code 0 tells the task
 * list to refresh. Only a reply shows the wait dialog, runs a success step and toasts on failure.
 * Replied notice ids go into a set held by MPSMainPager.
 */
package com.ralrano.model.notice;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.ralrano.app.BaseActivity;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.model.task.MPSTaskFragment;
import com.ralrano.modules.NoticeEntityNew;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.phone.crtc.R;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.ActNoticeWriteDialog;

import ralrano.core.component.MPSWaitDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 通知详情：阅读通知及其回复，可编辑时写回复并发送
 */
public class ActionNoticePager extends BaseActivity implements View.OnClickListener {
	public static final String TAG = ActionNoticePager.class.getSimpleName();

	private VolleyRequestHelper mRequestHelper;
	/**
	 * Not cancellable and with no cancel listener, so the user waits until a reply post ends.
	 */
	private MPSWaitDialog mDialog;
	private LinearLayout mCommentsLayout;
	private View mWriteBtn;
	private String mNoticeId;
	private String mNoticeTask;
	private String mNoticeResult;
	/**
	 * Parsed with Integer.parseInt before sending, so it must be numeric.
	 */
	private String mSubmitRatioId;
	/**
	 * This id and the fire flag below are passed to MPSTaskFragment.notifyTaskChanged after each
	 * successful post.
	 */
	private String mTaskRootId;
	private boolean mIsFireTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_notice_pager);
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		mDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, false, null);
		// The extras are read without a null check, so the caller must always pass them.
		Bundle bundle = getIntent().getExtras();
		boolean editable = bundle.getBoolean("notice_editable");
		mNoticeId = bundle.getString("notice_id");
		mNoticeTask = bundle.getString("notice_task");
		mNoticeResult = bundle.getString("notice_result");
		mSubmitRatioId = bundle.getString("notice_submit_ratio_id");
		mTaskRootId = bundle.getString("task_root_id");
		mIsFireTask = bundle.getBoolean("task_is_fire");
		// The notice arrives as JSON text and Gson maps it onto NoticeEntityNew.
		NoticeEntityNew notice = new Gson().fromJson(bundle.getString("notice_entity"), NoticeEntityNew.class);

		findViewById(R.id.act_notice_back).setOnClickListener(this);
		mWriteBtn = findViewById(R.id.act_notice_write_btn);
		mWriteBtn.setOnClickListener(this);
		mCommentsLayout = (LinearLayout) findViewById(R.id.act_notice_comments);
		((TextView) findViewById(R.id.act_notice_title)).setText(notice.getName());
		((TextView) findViewById(R.id.act_notice_info)).setText(notice.getCreator() + "　" + notice.getCreateTime());
		((TextView) findViewById(R.id.act_notice_content)).setText(notice.getContent());
		if (notice.getComments() != null) {
			for (NoticeEntityNew.Comment comment : notice.getComments()) {
				addComment(comment);
			}
		}
		// 本次运行中已回复过的通知不再回复
		boolean canWrite = editable && notice.isComment() && !notice.hasCommented()
				&& !MPSMainPager.mHasSubmitCommentNoticeIds.contains(mNoticeId);
		mWriteBtn.setVisibility(canWrite ? View.VISIBLE : View.GONE);
		// 不需要回复的通知，读过即完成
		if (editable && !notice.isComment() && bundle.getInt("ratio") != 100) {
			Map<String, Object> params = new HashMap<String, Object>();
			// The report is posted with no success step, so no dialog appears and a failure is
			// silent except for the expired-token alert.
			params.put("usertask", Integer.parseInt(mSubmitRatioId));
			params.put("ratio", 100);
			post(AppConfig.getHostV2() + "notification/learner/usertask/ratio/", params, null);
		}
	}

	private void addComment(NoticeEntityNew.Comment comment) {
		// Each reply row is inflated without a parent and appended, so replies show in the order
		// they arrive.
		View row = View.inflate(this, R.layout.act_notice_comment_item, null);
		((TextView) row.findViewById(R.id.act_notice_comment_name)).setText(comment.getName() + "　" + comment.getCreateTime());
		((TextView) row.findViewById(R.id.act_notice_comment_content)).setText(comment.getContent());
		mCommentsLayout.addView(row);
	}

	@Override
	public void onClick(View v) {
		if (GKUtils.isFastDoubleClick()) {
			return;
		}
		if (v.getId() == R.id.act_notice_back) {
			finish();
		} else if (v.getId() == R.id.act_notice_write_btn) {
			// The done callback receives the dialog itself, so the dialog is closed only after the
			// reply is sent successfully.
			new ActNoticeWriteDialog(this, null, new ActNoticeWriteDialog.OnDoneListener() {
				@Override
				public void done(Dialog dialog, String content) {
					sendComment(dialog, content);
				}
			}, R.string.act_notice_write_title, R.string.act_notice_write_hint).show();
		}
	}

	private void sendComment(final Dialog dialog, final String content) {
		Map<String, Object> params = new HashMap<String, Object>();
		// The notice and usertask ids go out as integers; task and notice_result go out as the
		// strings that were received.
		params.put("notice", Integer.parseInt(mNoticeId));
		params.put("task", mNoticeTask);
		params.put("notice_result", mNoticeResult);
		params.put("usertask", Integer.parseInt(mSubmitRatioId));
		params.put("content", content);
		post(AppConfig.getHost() + "survey/notice/comment/", params, new Runnable() {
			@Override
			public void run() {
				dialog.dismiss();
				// Adding the id to the shared set keeps canWrite false if this notice is opened
				// again.
				MPSMainPager.mHasSubmitCommentNoticeIds.add(mNoticeId);
				mWriteBtn.setVisibility(View.GONE);
				// The new reply is shown locally with the saved user name and the device's current
				// time, without reloading the notice.
				addComment(new NoticeEntityNew.Comment(Preferences.getString("name", ""), content,
						new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
				GeneralTools.showToast(ActionNoticePager.this, R.string.act_notice_send_success);
			}
		});
	}

	/**
	 * 提交成功(code为0)后通知任务列表，再执行onSuccess
	 */
	private void post(String url, Map<String, Object> params, final Runnable onSuccess) {
		// Only calls that have a success step show the dialog; the quiet completion report posts
		// without it.
		if (onSuccess != null) {
			mDialog.show();
		}
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				// A missing code reads as -1 and counts as a failure, the same as any nonzero
				// code.
				if (response != null && response.optInt("code", -1) == 0) {
					MPSTaskFragment.notifyTaskChanged(mTaskRootId, mIsFireTask);
					if (onSuccess != null) {
						onSuccess.run();
					}
				} else if (onSuccess != null) {
					// The failure toast is shown only for replies; the completion report fails
					// quietly.
					GeneralTools.showToast(ActionNoticePager.this, R.string.act_notice_send_failed);
				}
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				// A 401 or 403 shows the expired-token alert for both kinds of post.
				if (error != null && error.networkResponse != null
						&& (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403)) {
					LogicUtils.getInstance().showAlertAfterTokenExpired(ActionNoticePager.this);
				} else if (onSuccess != null) {
					GeneralTools.showToast(ActionNoticePager.this, R.string.act_notice_send_failed);
				}
			}
		};
		// Posted as a JSON body with a 180000 ms timeout.
		mRequestHelper.getJSONObject4PostWithJsonParam(url, params, 180000, true, success, error);
	}
}
