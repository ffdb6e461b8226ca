/*
 * Click handler for one entry of a history group. The group JSON holds a "content" array,
 * mChildPos picks the entry, and the entry's "type" chooses the action. Exam entries show score or
 * status dialogs that can lead to checkExamAnswerData, which fetches the answer sheet and opens
 * the exam page in check mode. Survey, applysystem and livecourse entries open their pages
 * directly. Notice entries fetch the notice before opening it. A single wait dialog covers both
 * network calls and is dismissed in every listener. Types not listed do nothing.
 */
package com.ralrano.model.history;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.model.applysystem.TaskAttendPager;
import com.ralrano.model.exam.MPSCRTCExamPager;
import com.ralrano.model.exam.MPSExamAndSurveyPager;
import com.ralrano.model.exam.MPSExamAndSurveyPager.ExamFilter;
import com.ralrano.model.livecourse.CoursVideoPager;
import com.ralrano.model.notice.ActionNoticePager;
import com.ralrano.modules.NoticeEntityNew;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.AlertHelper;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;
import com.google.gson.Gson;

import ralrano.core.R;
import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;

import org.json.JSONObject;

public final class HistoryItemClickListener implements View.OnClickListener {
	
	private Context mContext;
	
	/**
	 * Group object. It supplies the "content" array plus group-level "status", "task" and "id".
	 */
	private JSONObject mGroupJsonObj;
	
	/**
	 * Index into the group's "content" array.
	 */
	private int mChildPos;
	
	private VolleyRequestHelper mRequestHelper;
	
	private MPSWaitDialog mDialog;
	
	public HistoryItemClickListener(Context context, JSONObject groupJsonObj, 
			int childPos, VolleyRequestHelper requestHelper) {
		this.mContext = context;
		this.mGroupJsonObj = groupJsonObj;
		this.mChildPos = childPos;
		this.mRequestHelper = requestHelper;
		
		// Built once per listener and reused by the notice and answer requests. Backing out of it
		// calls the helper's cancelRequest.
		mDialog = new MPSWaitDialog(mContext, R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
			
			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		// Drops rapid repeat taps so a second dialog, request or page is not opened.
		if (GKUtils.isFastDoubleClick()) {
			return;
		}
		
		// The group must hold a "content" array with an object at mChildPos, since both lookups
		// here depend on it.
		JSONObject jsonObj = mGroupJsonObj.optJSONArray("content").optJSONObject(
				mChildPos);
		String type = mGroupJsonObj.optJSONArray("content").optJSONObject(mChildPos).optString("type");
		if ("exam".equals(type)) {
			Log.v("tbp", "json:"+mGroupJsonObj);
			int contentStatus = 0;
			try {
				// A missing inner "content" leaves contentStatus at 0, the not-under-review path,
				// which then tells there is no data.
				contentStatus = jsonObj.optJSONObject("content").optInt("status");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Status 1 shows the reviewing message and stops. Any other value goes on to the score
			// dialogs.
			if (contentStatus == 1) {
				showAlertDialog(R.string.history_exam_reviewing);
			} else {
				
				// Group-level status, as opposed to the entry's content status read above.
				int status = mGroupJsonObj.optInt("status");
				
				JSONObject contentJsonObject = jsonObj.optJSONObject("content");
				if (contentJsonObject == null) {
					Toast.makeText(mContext, R.string.learn_record_nodata_tip, Toast.LENGTH_SHORT).show();
					return;
				}
				
				boolean isPassed = contentJsonObject.optBoolean("is_passed");
				
				int passScore = contentJsonObject.optInt("passmark");
				
				int realScore = contentJsonObject.optInt("score");
				
				boolean isUpload = contentJsonObject.optBoolean("is_upload");
				
				// Example: group status 4 with is_upload false shows the expired alert. Status 4
				// with is_upload true falls through to the score branches below.
				if (status == 4 && !isUpload) {
					
					AlertHelper.show1BAlert(mContext, R.string.test_task_expired_reason,
							null, null, R.string.test_task_expired);
					
				} else if (AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE) || 
						AppConfig.getPackage().equals(AppConfig.MUZHISHU_PACKAGE)) { //特定包特殊处理
					
					// For these two packages the score appears only when show_score is true and
					// show_mark is 1. Otherwise the user sees the reviewing or no-answer message.
					boolean isShowScore = contentJsonObject.optBoolean("show_score");
					
					if (isShowScore) {
						
						int shMark = contentJsonObject.optInt("show_mark");
						
						if (shMark == 1) {
							boolean isAnswerEnable = jsonObj.optJSONObject("content").optBoolean("show_answer");
							String message = mContext.getString(R.string.test_task_your_score) + realScore;
							// The answer button is offered only when show_answer is true.
							// Otherwise just the score is shown.
							if (isAnswerEnable) {
								String title = mContext.getString(R.string.alert_title1);
								AlertHelper.show2BAlert(mContext, message, null,
										R.string.dialog_btn_confirm, new MPSAlertInterface.NegativeClickListener() {

											@Override
											public void onNegativeClick(Dialog dialog) {
												dialog.dismiss();
												String taskRootId = jsonObj.optString("id");
												String examId = jsonObj.optJSONObject("content").optString("id");
												String examResult = jsonObj.optJSONObject("content").optString("exam_result");
												checkExamAnswerData(taskRootId, examId, examResult, isAnswerEnable);
											}
										}, R.string.test_result_answer, title);
							} else {
								showAlertDialog(message);
							}
							
						} else {
							showAlertDialog(R.string.history_exam_reviewing);
						}
					} else {
						showAlertDialog(R.string.history_exam_no_answer);
					}
					
				} else {
	                
					// Every other package shows a pass or fail title.
					String title = mContext.getString(isPassed ? R.string.test_task_passed : R.string.test_task_un_passed);
					
					String message;
					// Example: with passmark 60 and score 72, this package shows only the
					// pass-mark line. Others add a newline and the your-score line ending in 72.
					if (AppConfig.getPackage().equals(AppConfig.CRTC_PACKAGE)){
						message = mContext.getString(R.string.test_task_passed_score) +  passScore;
					}else {
						message = mContext.getString(R.string.test_task_passed_score) +  passScore + "\n"
	                		+ mContext.getString(R.string.test_task_your_score) + realScore;
					}
					
					// Here the answer button is always offered. show_answer is read only when it
					// is tapped and is passed on to decide what the exam page shows.
					AlertHelper.show2BAlert(mContext, message, null,
						R.string.dialog_btn_confirm, new MPSAlertInterface.NegativeClickListener() {
							
							@Override
							public void onNegativeClick(Dialog dialog) {
								dialog.dismiss();
								String taskRootId = jsonObj.optString("id");
								String examId = jsonObj.optJSONObject("content").optString("id");
								String examResult = jsonObj.optJSONObject("content").optString("exam_result");
								boolean isAnswerEnable = jsonObj.optJSONObject("content").optBoolean("show_answer");
								checkExamAnswerData(taskRootId, examId, examResult, isAnswerEnable);
							}
						}, R.string.test_result_answer, title);
				}
			}
		} else if ("survey".equals(type)) {
			// Surveys open in check mode with the stored survey_result and need no server call
			// first.
			Intent intent;
			if (AppConfig.getPackage().equals(AppConfig.CRTC_PACKAGE)){
				intent = new Intent(mContext, MPSCRTCExamPager.class);
			}else {
				intent = new Intent(mContext, MPSExamAndSurveyPager.class);
			}
			Bundle args = new Bundle();
			args.putString("single_task_id", jsonObj.optString("id"));
			args.putString("data_id", jsonObj.optJSONObject("content")
					.optString("id"));
			args.putString("result", jsonObj.optJSONObject("content")
					.optString("survey_result"));
			args.putInt("exam_filter_type", ExamFilter.Type.SURVEY_CHECK_ANSWER);
			intent.putExtras(args);
			mContext.startActivity(intent);
		} else if ("notice".equals(type)) {
			// Shown before the request. Both listeners below dismiss it first.
			mDialog.show();
			
			final String sectionTask = mGroupJsonObj.optString("task");
			
			final String noticeId = jsonObj.optJSONObject("content").optString("id");
			
			// Notice id and task are inserted into the URL as they are, without encoding.
			String getNoticeUrl = AppConfig.getHost() + "survey/notice/" + noticeId + "/?task=" + sectionTask;
			
			Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					mDialog.dismiss();
					
					if (response != null) {
						// The Gson parse serves only as a check. The page receives the raw
						// response string, not the parsed entity.
						NoticeEntityNew  noticeEntity = new Gson().fromJson(response.toString(), NoticeEntityNew.class);
						if (noticeEntity != null) {
							Intent intent = new Intent(mContext, ActionNoticePager.class);
							Bundle bundle = new Bundle();
							bundle.putString("notice_entity", response.toString());
							bundle.putString("notice_id", noticeId);
							bundle.putString("notice_task", sectionTask);
							bundle.putBoolean("notice_editable", false);
							intent.putExtras(bundle);
							mContext.startActivity(intent);
						} else {
							Toast.makeText(mContext, R.string.learn_record_nodata_tip, Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(mContext, R.string.learn_record_null_tip, Toast.LENGTH_SHORT).show();
					}
				}
			};
			
			Response.ErrorListener error = new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					
					mDialog.dismiss();
					
					// Only 401 and 403 trigger the expired-token alert. Any other failure just
					// closes the wait dialog.
					if (error != null && error.networkResponse != null) {
						int statusCode = error.networkResponse.statusCode;
						if (statusCode == 401 || statusCode == 403) {
							LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
						}
					} 
				}
			};
			
			mRequestHelper.getJSONObject4Get(getNoticeUrl, 180000, true, success, error);
		} else if ("applysystem".equals(type)) {
			// The group "id" is used as the task id, and the entry content "id" identifies the
			// item. The same pattern is used for live courses below.
			String taskId = mGroupJsonObj.optString("id");
			String applySystemId = jsonObj.optJSONObject("content").optString("id");
			Intent intent = new Intent(mContext, TaskAttendPager.class);
			Bundle bundle = new Bundle();
			bundle.putString("task_id", taskId);
			bundle.putString("apply_system_id", applySystemId);
			bundle.putBoolean("apply_from_history", true);
			intent.putExtras(bundle);
			mContext.startActivity(intent);
		} else if ("livecourse".equals(type)) {
			String taskId = mGroupJsonObj.optString("id");
			String liveCourseId = jsonObj.optJSONObject("content").optString("id");
			Intent intent = new Intent(mContext, CoursVideoPager.class);
			Bundle bundle = new Bundle();
			bundle.putString("task_id", taskId);
			bundle.putString("live_course_id", liveCourseId);
			bundle.putBoolean("live_course_ratio_false", true);
			intent.putExtras(bundle);
			mContext.startActivity(intent);
		}
	}
	
	/**
	 * Fetches the learner's answers for one exam result, with my_answer=1 and omit=1, then either
	 * explains why they can't be shown or opens the exam page in answer-check mode.
	 */
	protected void checkExamAnswerData(String taskRootId, String examId, String examResult, boolean isShowAnswer) {
		mDialog.show();
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>(){
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				if (response != null) {
					int code = response.optInt("code");
					// Each listed code maps to its own message. Any other code, including 0, opens
					// the exam page.
					if (code == 40606){
						showAlertDialog(R.string.test_failed_answer);
					}else if (code == 40607){
						showAlertDialog(R.string.test_failed_answer_has_left);
					}else if (code == 40610){
						showAlertDialog(R.string.test_failed_select_error);
					}else if (code == 40616){
						showAlertDialog(R.string.test_failed_save_error);
					}else if (code == 40618){
						showAlertDialog(R.string.test_failed_unsubmit_error);
					}else {
						Intent intent;
						if (AppConfig.getPackage().equals(AppConfig.CRTC_PACKAGE)){
							intent = new Intent(mContext, MPSCRTCExamPager.class);
						}else {
							intent = new Intent(mContext, MPSExamAndSurveyPager.class);
						}
						Bundle args = new Bundle();
						args.putString("single_task_id", taskRootId);
						args.putString("data_id", examId);
						args.putString("result", examResult);
						args.putInt("exam_filter_type", ExamFilter.Type.EXAM_CHECK_ANSWER);
						args.putBoolean("exam_filter_is_show_answer", isShowAnswer);
						intent.putExtras(args);
						mContext.startActivity(intent);
					}
				} else {
					// A null reply gets the same generic failure message as a failed request.
					showAlertDialog(R.string.test_failed_getanswer_error);
				}
			}
		};

		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					// A 401 or 403 with a context shows the expired-token alert and returns. Every
					// other failure shows the generic failure message.
					if ((statusCode == 401 || statusCode == 403) && mContext != null) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
						return;
					}
				}
				showAlertDialog(R.string.test_failed_getanswer_error);
			}
		};
		
		// examId and examResult are appended without encoding.
		String url = AppConfig.getHost() + "quiz/learner/exam/answer/" + examId 
				+ "/?exam_result=" + examResult 
				+ "&my_answer=1&omit=1";
		
		mRequestHelper.getJSONObject4Get(url, 180000, true, success, error);
	
	}
	
	/**
	 * Single-button alert with the general title for runtime text. The confirm button has no
	 * listener.
	 */
	private void showAlertDialog(String msg) {
		MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(mContext);
		builder.setTitle(R.string.dialog_general_title);
		builder.setMessage(msg);
		builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, null);
		builder.create().show();
	}
	
	/**
	 * Same alert as above, but for a string resource id.
	 */
	private void showAlertDialog(int resId) {
		MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(mContext);
		builder.setTitle(R.string.dialog_general_title);
		builder.setMessage(resId);
		builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, null);
		builder.create().show();
	}
}
