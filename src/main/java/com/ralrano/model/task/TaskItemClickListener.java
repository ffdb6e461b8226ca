/*
 * Handles a tap on one item of a task group. It first enforces the group's ordering rule, then
 * branches on the item's type field. Depending on the type it opens the matching pager directly,
 * fetches data and then opens a pager, or shows a status dialog. Exam items go through the longest
 * path: a local result check, an optional refetch of the root task, then showExamFilterDialog,
 * checkExamAnswerData or showExamStartDialog. All requests share one request helper and one
 * cancelable wait dialog. Each network callback dismisses that dialog before acting.
 */
package com.ralrano.model.task;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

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
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.JSONDataConverter;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;
import com.google.gson.Gson;

import ralrano.core.R;
import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance serves one child position of one group. Every network call it makes goes through
 * mRequestHelper and is covered by the single mDialog built in the constructor.
 */
public final class TaskItemClickListener implements View.OnClickListener {
	private Context mContext;
	/**
	 * Index of the tapped item in the group's content array. It is also used to pick the same
	 * index from refreshed data and to find the preceding item for order control.
	 */
	private int mChildPos;
	/**
	 * Group object holding order_control, task, expired_time and the content array of items. It is
	 * read fresh on each click and again inside showExamStartDialog.
	 */
	private JSONObject mGroupJsonObj;
	private VolleyRequestHelper mRequestHelper;
	/**
	 * Wait dialog shown before each request started here. Each success or error callback dismisses
	 * it first.
	 */
	private MPSWaitDialog mDialog;
	/**
	 * Root task id. It is sent as an extra to every opened pager, used in the ongoing-plan URL and
	 * compared with MPSTaskFragment.mRefreshingTaskId.
	 */
	private String mTaskRootId;
	/**
	 * Passed through unchanged as the fire_task or task_is_fire extra.
	 */
	private boolean mIsFireTask;

	public TaskItemClickListener(Context context, String taskRootId, boolean isFireTask,
								 JSONObject groupJsonObj, int childPos, VolleyRequestHelper requestHelper) {
		mContext = context;
		mTaskRootId = taskRootId;
		mIsFireTask = isFireTask;
		mGroupJsonObj = groupJsonObj;
		mChildPos = childPos;
		mRequestHelper = requestHelper;
		// The cancel listener ties the dialog to mRequestHelper, so canceling the wait dialog asks
		// the helper to cancel its request.
		mDialog = new MPSWaitDialog(context, R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Taps that GKUtils.isFastDoubleClick flags are ignored; everything below runs only for a
		// tap that passes this check.
		if(!GKUtils.isFastDoubleClick()){
			// This try covers only the synchronous work; the Volley callbacks registered below run
			// later and are outside it. Inside, a missing nested object makes optJSONObject return
			// null, and the next call on it throws; that ends here as a logged stack trace with
			// nothing shown to the user.
			try {
				boolean sectionOrder = mGroupJsonObj.optBoolean("order_control");
				// With order_control on, every item after the first needs its immediate
				// predecessor to have status 3; the first item is never blocked. Example: tapping
				// index 2 while item 1 has status 2 shows the warning naming item 1 and returns.
				if(sectionOrder && mChildPos > 0) {
					JSONObject preObj = mGroupJsonObj.optJSONArray("content").optJSONObject(mChildPos - 1);
					int status = preObj.optInt("status");
					String message = mContext.getString(R.string.task_control_ture_worn);
					String title;
					// Course items nest their title one level deeper (content.content.title) than
					// other types (content.name). An empty title leaves the message without the
					// bracketed name.
					if("course".equals(preObj.optString("type"))) {
						title = preObj.optJSONObject("content").optJSONObject("content").optString("title");
					} else {
						title = preObj.optJSONObject("content").optString("name");
					}
					if(!GeneralTools.isEmpty(title)) {
						message += ",\u300a" + title + "\u300b.";
					}
					if(3 != status) {
						MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(mContext);
						builder.setTitle(R.string.dialog_general_title);
						builder.setMessage(message);
						builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, null);
						builder.create().show();
						return;
					}
				}
				// Dispatch on the item's type; a type not handled below does nothing.
				final JSONObject jsonObj = mGroupJsonObj.optJSONArray("content").optJSONObject(mChildPos);
				String type = jsonObj.optString("type");
				if("exam".equals(type)) {
					// While the fragment reports this same root task as refreshing, only a toast
					// is shown, so the click does not act on data about to be replaced.
					if(mTaskRootId.equals(MPSTaskFragment.mRefreshingTaskId)) {
						//任务数据正在刷新中，请稍候
						GeneralTools.showToast(mContext, R.string.exam_data_refresh);
					} else {
						//先判断是否已经通过
						final boolean isPassed = jsonObj.optJSONObject("content").optBoolean("is_passed");
						final boolean showAnswer = jsonObj.optJSONObject("content").optBoolean("show_answer");
						// A passed exam only shows results. The two named packages get a
						// score-only flow gated by show_score and show_mark; other packages get a
						// pass-mark dialog whose second button requests the answers.
						if(isPassed) {
							JSONObject contentJsonObject = jsonObj.optJSONObject("content");
							final int realScore = contentJsonObject.optInt("score");
							if(AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE) ||
									AppConfig.getPackage().equals(AppConfig.MUZHISHU_PACKAGE)) {
								boolean isShowScore = contentJsonObject.optBoolean("show_score");
								// show_score false gives the no-answer message, and a show_mark
								// other than 1 gives the reviewing message. Only show_mark 1
								// reveals the score, with an answers button only when show_answer
								// is set.
								if(isShowScore) {
									int shMark = contentJsonObject.optInt("show_mark");
									if(shMark == 1) {
										String message = mContext.getString(R.string.test_task_your_score) + realScore;
										if(showAnswer) {
											String title = mContext.getString(R.string.alert_title1);
											AlertHelper.show2BAlert(mContext, message, null,
													R.string.dialog_btn_confirm,
													new MPSAlertInterface.NegativeClickListener() {
														@Override
														public void onNegativeClick(Dialog dialog) {
															dialog.dismiss();
															String examId = jsonObj.optJSONObject("content").optString("id");
															String examResult = jsonObj.optJSONObject("content").optString("exam_result");
															checkExamAnswerData(examId, examResult, showAnswer);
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
								// CRTC shows only the pass mark; other packages add the learner's
								// score on a second line.
								int passScore = jsonObj.optJSONObject("content").optInt("passmark");
								String msg;
								if(AppConfig.getPackage().equals(AppConfig.CRTC_PACKAGE)) {
									msg = mContext.getString(R.string.task_exam_tip_pass_score, passScore);
								} else {
									msg = mContext.getString(R.string.task_exam_tip_pass_score, passScore) + "\n" +
											mContext.getString(R.string.task_exam_socre_new, realScore);
								}
								MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(mContext);
								builder.setTitle(R.string.exam_passed_alert_title);
								builder.setMessage(msg);
								builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, null);
								builder.setOnNegativeClickListener(R.string.test_result_answer, new MPSAlertInterface.NegativeClickListener() {
									@Override
									public void onNegativeClick(Dialog dialog) {
										dialog.dismiss();
										String examId = jsonObj.optJSONObject("content").optString("id");
										String examResult = jsonObj.optJSONObject("content").optString("exam_result");
										checkExamAnswerData(examId, examResult, showAnswer);
									}
								});
								builder.create().show();
							}
						} else {
							// 正在阅卷
							int status = jsonObj.optJSONObject("content").optInt("status");
							// content.status 1 is checked before the item-level status and gives
							// the reviewing message. Item status 3 or 4 hands off to
							// showExamFilterDialog. Otherwise a left_spent_time of 0 ends with a
							// message carrying the score and the pass mark.
							if (status == 1) {
								showAlertDialog(R.string.task_exam_reviewing);
							} else {
								int status_cur = jsonObj.optInt("status");
								if (status_cur == 3 || status_cur == 4) {
									showExamFilterDialog(jsonObj);
								} else {
									// 剩余时间为零
									int leftTime = jsonObj.optJSONObject("content").optInt("left_spent_time");
									if (leftTime == 0) {
										int passScore = jsonObj.optJSONObject("content").optInt("passmark");
										int score = jsonObj.optJSONObject("content").optInt("score");
										showAlertDialog(mContext.getString(R.string.task_exam_no_left_time, score, passScore));
									} else {
										// 重新获取任务数据，按最新状态判断
										mDialog.show();
										// Any other state fetches the root task again so the
										// decision is made on current data. The wait dialog shown
										// just before stays up during the request.
										Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
											@Override
											public void onResponse(JSONObject response) {
												mDialog.dismiss();
												if (response != null) {
													try {
														// The single response is wrapped as a one-entry page
														// (count 1, results holding only the response), the
														// shape convertTaskAndHistoryJson takes. results[0]
														// of the converted page is then the refreshed group.
														JSONObject tmpObj = new JSONObject();
														tmpObj.put("count", 1);
														tmpObj.put("next", "null");
														tmpObj.put("previous", "null");
														JSONArray jsonArr = new JSONArray();
														jsonArr.put(response);
														tmpObj.put("results", jsonArr);
														JSONObject newJsonObj = JSONDataConverter.convertTaskAndHistoryJson(tmpObj)
																.optJSONArray("results").optJSONObject(0);
														// Uses the same index as the tap, so the refreshed
														// group must list its items in the same order. This
														// local jsonObj shadows the outer one, and the
														// nested listeners below capture the refreshed copy.
														JSONObject jsonObj = newJsonObj.optJSONArray("content").optJSONObject(mChildPos);
														final boolean showAnswer = jsonObj.optJSONObject("content").optBoolean("show_answer");
														final boolean isPassed = jsonObj.optJSONObject("content").optBoolean("is_passed");
														// Repeats the decision tree above on the refreshed
														// item. Every branch that shows a dialog returns, so
														// the start dialog at the end is skipped.
														if(isPassed) {
															JSONObject contentJsonObject = jsonObj.optJSONObject("content");
															final int realScore = contentJsonObject.optInt("score");
															if(AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE) ||
																	AppConfig.getPackage().equals(AppConfig.MUZHISHU_PACKAGE)) {
																boolean isShowScore = contentJsonObject.optBoolean("show_score");
																if(isShowScore) {
																	int shMark = contentJsonObject.optInt("show_mark");
																	if(shMark == 1) {
																		String message = mContext.getString(R.string.test_task_your_score) + realScore;
																		if(showAnswer) {
																			String title = mContext.getString(R.string.alert_title1);
																			AlertHelper.show2BAlert(mContext, message, null,
																					R.string.dialog_btn_confirm,
																					new MPSAlertInterface.NegativeClickListener() {
																						@Override
																						public void onNegativeClick(Dialog dialog) {
																							dialog.dismiss();
																							String examId = jsonObj.optJSONObject("content").optString("id");
																							String examResult = jsonObj.optJSONObject("content").optString("exam_result");
																							checkExamAnswerData(examId, examResult, showAnswer);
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
																int passScore = jsonObj.optJSONObject("content").optInt("passmark");
																String msg;
																if(AppConfig.getPackage().equals(AppConfig.CRTC_PACKAGE)) {
																	msg = mContext.getString(R.string.task_exam_tip_pass_score, passScore);
																} else {
																	msg = mContext.getString(R.string.task_exam_tip_pass_score, passScore) + "\n" +
																			mContext.getString(R.string.task_exam_socre_new, realScore);
																}
																MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(mContext);
																builder.setTitle(R.string.exam_passed_alert_title);
																builder.setMessage(msg);
																builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, null);
																builder.setOnNegativeClickListener(R.string.test_result_answer, new MPSAlertInterface.NegativeClickListener() {
																	@Override
																	public void onNegativeClick(Dialog dialog) {
																		dialog.dismiss();
																		String examId = jsonObj.optJSONObject("content").optString("id");
																		String examResult = jsonObj.optJSONObject("content").optString("exam_result");
																		checkExamAnswerData(examId, examResult, showAnswer);
																	}
																});
																builder.create().show();
															}
															return;
														} else {
															// 正在阅卷
															int status = jsonObj.optJSONObject("content").optInt("status");
															if (status == 1) {
																showAlertDialog(R.string.task_exam_reviewing);
																return;
															} else {
																int status_cur = jsonObj.optInt("status");
																if (status_cur == 3 || status_cur == 4) {
																	showExamFilterDialog(jsonObj);
																	return;
																} else {
																	// 剩余时间为零
																	int leftTime = jsonObj.optJSONObject("content").optInt("left_spent_time");
																	// A nonzero left time falls out of every branch and
																	// reaches showExamStartDialog.
																	if (leftTime == 0) {
																		int score = jsonObj.optJSONObject("content").optInt("score");
																		int passScore = jsonObj.optJSONObject("content").optInt("passmark");
																		showAlertDialog(mContext.getString(R.string.task_exam_no_left_time, score, passScore));
																		return;
																	}
																}
															}
														}
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
												// Reached on a null response, on a thrown exception,
												// or when the refreshed item is still open with time
												// left. showExamStartDialog reads the stored
												// mGroupJsonObj, not the refreshed copy.
												showExamStartDialog();
											}
										};

										Response.ErrorListener error = new Response.ErrorListener() {
											@Override
											public void onErrorResponse(VolleyError error) {
												mDialog.dismiss();
												if (error != null && error.networkResponse != null) {
													int statusCode = error.networkResponse.statusCode;
													// 401 and 403 go to the token-expired alert. Any
													// other failure, including one with no network
													// response, still offers the start dialog built from
													// the stored data.
													if (statusCode == 401 || statusCode == 403) {
														LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
														return;
													}
												}
												showExamStartDialog();
											}
										};

										String url = AppConfig.getHostV2() + "notification/learner/usertask/ongoing-plan/"
												+ mTaskRootId + "/";
										mRequestHelper.getJSONObject4Get(url, 180000, true, success, error);
									}
								}
							}
						}
					}
				} else if("survey".equals(type)) {
					Intent intent;
					int ratio = jsonObj.optInt("ratio");
					// A ratio other than 100 opens the survey in SURVEY mode; exactly 100 opens it
					// in SURVEY_CHECK_ANSWER mode. Both branches pass the same other extras, and
					// CRTC builds use MPSCRTCExamPager instead of MPSExamAndSurveyPager.
					if(ratio != 100) {
						if(AppConfig.getPackage().equals(AppConfig.CRTC_PACKAGE)) {
							intent = new Intent(mContext, MPSCRTCExamPager.class);
						} else {
							intent = new Intent(mContext, MPSExamAndSurveyPager.class);
						}
						Bundle bundle = new Bundle();
						bundle.putBoolean("fire_task", mIsFireTask);
						bundle.putString("single_task_id", mTaskRootId);
						bundle.putString("data_id", jsonObj.optJSONObject("content").optString("id"));
						bundle.putString("result", jsonObj.optJSONObject("content").optString("survey_result"));
						bundle.putInt("exam_filter_type", ExamFilter.Type.SURVEY);
						intent.putExtras(bundle);
						mContext.startActivity(intent);
					} else {
						if(AppConfig.getPackage().equals(AppConfig.CRTC_PACKAGE)) {
							intent = new Intent(mContext, MPSCRTCExamPager.class);
						} else {
							intent = new Intent(mContext, MPSExamAndSurveyPager.class);
						}
						Bundle bundle = new Bundle();
						bundle.putBoolean("fire_task", mIsFireTask);
						bundle.putString("single_task_id", mTaskRootId);
						bundle.putString("data_id", jsonObj.optJSONObject("content").optString("id"));
						bundle.putString("result", jsonObj.optJSONObject("content").optString("survey_result"));
						bundle.putInt("exam_filter_type", ExamFilter.Type.SURVEY_CHECK_ANSWER);
						intent.putExtras(bundle);
						mContext.startActivity(intent);
					}
				} else if("notice".equals(type)) {
					// The notice is fetched before its pager opens, with the group's task value in
					// the query string. The ids and ratio are captured as finals here because the
					// callback runs after onClick returns.
					mDialog.show();
					final String submitRatioId = jsonObj.optString("id");
					final String sectionTask= mGroupJsonObj.optString("task");
					final String noticeId = jsonObj.optJSONObject("content").optString("id");
					final String noticeResult = jsonObj.optJSONObject("content").optString("notice_result");
					final int ratio = jsonObj.optInt("ratio");
					String getNoticeUrl = AppConfig.getHost() + "survey/notice/" + noticeId + "/?task=" + sectionTask;
					Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							mDialog.dismiss();
							// A null response only dismisses the wait dialog; nothing else is
							// shown.
							if (response != null) {
								Log.v("tbp", "notice res:" + response);
								// Gson parsing only checks that the body maps onto
								// NoticeEntityNew. The pager receives the raw JSON string, not the
								// parsed object.
								NoticeEntityNew noticeEntity = new Gson().fromJson(response.toString(),
										NoticeEntityNew.class);
								if(noticeEntity != null) {
									Intent intent = new Intent(mContext, ActionNoticePager.class);
									Bundle bundle = new Bundle();
									bundle.putBoolean("notice_editable", true);
									bundle.putString("notice_entity", response.toString());
									bundle.putString("notice_result", noticeResult);
									bundle.putString("notice_id", noticeId);
									bundle.putString("notice_task", sectionTask);
									bundle.putString("notice_submit_ratio_id", submitRatioId);
									bundle.putString("task_id", mTaskRootId);
									bundle.putInt("ratio", ratio);
									bundle.putString("task_root_id", mTaskRootId);
									bundle.putBoolean("task_is_fire", mIsFireTask);
									intent.putExtras(bundle);
									mContext.startActivity(intent);
								} else {
									showAlertDialog(R.string.learn_record_nodata_tip);
								}
							}
						}
					};

					Response.ErrorListener error = new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							mDialog.dismiss();
							if (error != null && error.networkResponse != null) {
								int statusCode = error.networkResponse.statusCode;
								if (statusCode == 401 || statusCode == 403) {
									LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
									return;
								}
								// 404 gets its own message. Other statuses, and errors with no
								// network response, share the generic failure message.
								if(statusCode == 404) {
									showAlertDialog(R.string.act_notice_has_deleted);
									return;
								}
							}
							showAlertDialog(R.string.common_get_data_failed);
						}
					};
					mRequestHelper.getJSONObject4Get(getNoticeUrl, 180000, true, success, error);
				} else if("applysystem".equals(type)) {
					// The item's own id becomes task_id, and the nested content id becomes the
					// apply system id.
					String taskId = jsonObj.optString("id");
					String applySystemId = jsonObj.optJSONObject("content").optString("id");
					Intent intent = new Intent(mContext, TaskAttendPager.class);
					Bundle bundle = new Bundle();
					bundle.putString("task_id", taskId);
					bundle.putString("task_root_id", mTaskRootId);
					bundle.putString("apply_system_id", applySystemId);
					bundle.putString("task_root_id", mTaskRootId);
					bundle.putBoolean("task_is_fire", mIsFireTask);
					intent.putExtras(bundle);
					mContext.startActivity(intent);
				} else if("course".equals(type)) {
					// 课程章节：文档、图片文档、视频或计划任务(media_type 100)，由 CourseChapterOpener 打开
					new CourseChapterOpener(mContext, mDialog, mRequestHelper).open(jsonObj.optString("id"),
							jsonObj.optJSONObject("content").optJSONObject("content"), jsonObj.optInt("ratio"));
				} else if("livecourse".equals(type)) {
					// Same id split as applysystem: the item id is sent as task_id and the nested
					// content id as live_course_id.
					String taskId = jsonObj.optString("id");
					String liveCourseId = jsonObj.optJSONObject("content").optString("id");
					Intent intent = new Intent(mContext, CoursVideoPager.class);
					Bundle bundle = new Bundle();
					bundle.putString("task_id", taskId);
					bundle.putString("live_course_id", liveCourseId);
					bundle.putString("task_root_id", mTaskRootId);
					bundle.putBoolean("task_is_fire", mIsFireTask);
					intent.putExtras(bundle);
					mContext.startActivity(intent);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * One-button alert with the general title and a confirm button whose null listener only closes
	 * it. The String overload at the end builds the same alert for messages made at run time.
	 */
	private void showAlertDialog(int msgResId) {
		MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(mContext);
		builder.setTitle(R.string.dialog_general_title);
		builder.setMessage(msgResId);
		builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, null);
		builder.create().show();
	}

	/**
	 * 按考试状态显示成绩或已过期提示
	 */
	private void showExamFilterDialog(JSONObject jsonObj) {
		// Only statuses 3 and 4 are handled, and the only caller passes no other value. For status
		// 3 outside the two named packages, the title switches from passed to not passed on
		// is_passed. The message lists the pass mark and, outside CRTC, the learner's score.
		int status = jsonObj.optInt("status");
		if (status == 3) {
			JSONObject contentJsonObject = jsonObj.optJSONObject("content");
			final int realScore = contentJsonObject.optInt("score");
			final boolean showAnswer = contentJsonObject.optBoolean("show_answer");
			if(AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE) ||
					AppConfig.getPackage().equals(AppConfig.MUZHISHU_PACKAGE)) {
				boolean isShowScore = contentJsonObject.optBoolean("show_score");
				if(isShowScore) {
					int shMark = contentJsonObject.optInt("show_mark");
					if(shMark == 1) {
						String message = mContext.getString(R.string.test_task_your_score) + realScore;
						if(showAnswer) {
							String title = mContext.getString(R.string.alert_title1);
							AlertHelper.show2BAlert(mContext, message, null,
									R.string.dialog_btn_confirm,
									new MPSAlertInterface.NegativeClickListener() {
										@Override
										public void onNegativeClick(Dialog dialog) {
											dialog.dismiss();
											String examId = jsonObj.optJSONObject("content").optString("id");
											String examResult = jsonObj.optJSONObject("content").optString("exam_result");
											checkExamAnswerData(examId, examResult, showAnswer);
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
				int passScore = contentJsonObject.optInt("passmark");
				boolean isPassed = contentJsonObject.optBoolean("is_passed");
				String alertTitle = mContext.getString(R.string.test_task_passed);
				String alertMsg;
				if(AppConfig.getPackage().equals(AppConfig.CRTC_PACKAGE)) {
					alertMsg = mContext.getString(R.string.test_task_passed_score) + passScore;
				} else {
					alertMsg = mContext.getString(R.string.test_task_passed_score) + passScore + "\n" +
							mContext.getString(R.string.test_task_your_score) + realScore;
				}
				// Read from show_answer, as showAnswer is above, and handed to checkExamAnswerData
				// as its isShowAnswer flag.
				final boolean isAnswerEnable = contentJsonObject.optBoolean("show_answer");
				if (!isPassed) {
					alertTitle = mContext.getString(R.string.test_task_un_passed);
				}
				MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(mContext);
				builder.setTitle(alertTitle);
				builder.setMessage(alertMsg);
				builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, null);
				builder.setOnNegativeClickListener(R.string.test_result_answer, new MPSAlertInterface.NegativeClickListener() {
					@Override
					public void onNegativeClick(Dialog dialog) {
						dialog.dismiss();

						String examId = jsonObj.optJSONObject("content").optString("id");
						String examResult = jsonObj.optJSONObject("content").optString("exam_result");
						checkExamAnswerData(examId, examResult, isAnswerEnable);
					}
				});
				builder.create().show();
			}
		}
		else if (status == 4) {
			// Status 4 still shows a result when ratio is 100 and the group's content array holds
			// more than one item. Any other status-4 case falls through to the expired dialog
			// below.
			int ratio = jsonObj.optInt("ratio");
			if(ratio == 100) {
				JSONArray temp = mGroupJsonObj.optJSONArray("content");
				boolean hasOtherExam = (temp.length() > 1);
				if(hasOtherExam) {
					JSONObject contentJsonObject = jsonObj.optJSONObject("content");
					final int realScore = contentJsonObject.optInt("score");
					if(AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE) ||
							AppConfig.getPackage().equals(AppConfig.MUZHISHU_PACKAGE)) {
						boolean isShowScore = contentJsonObject.optBoolean("show_score");
						if(isShowScore) {
							int shMark = contentJsonObject.optInt("show_mark");
							if(shMark == 1) {
								String message = mContext.getString(R.string.test_task_your_score) + realScore;
								String title = mContext.getString(R.string.alert_title1);
								// Unlike status 3, this branch offers the answers button whatever
								// show_answer holds. show_answer is read only when the button is
								// clicked and is passed on as the display flag.
								AlertHelper.show2BAlert(mContext, message, null,
										R.string.dialog_btn_confirm,
										new MPSAlertInterface.NegativeClickListener() {
											@Override
											public void onNegativeClick(Dialog dialog) {
												dialog.dismiss();
												String examId = jsonObj.optJSONObject("content").optString("id");
												String examResult = jsonObj.optJSONObject("content").optString("exam_result");
												boolean isAnswerEnable = jsonObj.optJSONObject("content").optBoolean("show_answer");
												checkExamAnswerData(examId, examResult, isAnswerEnable);
											}
										}, R.string.test_result_answer, title);
							} else {
								showAlertDialog(R.string.history_exam_reviewing);
							}
						} else {
							showAlertDialog(R.string.history_exam_no_answer);
						}
					} else {
						int passScore = contentJsonObject.optInt("passmark");
						boolean isPassed = contentJsonObject.optBoolean("is_passed");
						String alertTitle = mContext.getString(R.string.test_task_passed);
						String alertMsg;
						if(AppConfig.getPackage().equals(AppConfig.CRTC_PACKAGE)) {
							alertMsg = mContext.getString(R.string.test_task_passed_score) + passScore;
						} else {
							alertMsg = mContext.getString(R.string.test_task_passed_score) + passScore + "\n" +
									mContext.getString(R.string.test_task_your_score) + realScore;
						}
						final boolean isAnswerEnable = contentJsonObject.optBoolean("show_answer");
						if (!isPassed) {
							alertTitle = mContext.getString(R.string.test_task_un_passed);
						}
						MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(mContext);
						builder.setTitle(alertTitle);
						builder.setMessage(alertMsg);
						builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, null);
						builder.setOnNegativeClickListener(R.string.test_result_answer, new MPSAlertInterface.NegativeClickListener() {
							@Override
							public void onNegativeClick(Dialog dialog) {
								dialog.dismiss();
								String examId = jsonObj.optJSONObject("content").optString("id");
								String examResult = jsonObj.optJSONObject("content").optString("exam_result");
								checkExamAnswerData(examId, examResult, isAnswerEnable);
							}
						});
						builder.create().show();
					}
					// Returns so the expired dialog is not also shown.
					return;
				}
			}
			//显示弹出框，提示已过期或已作废
			String alertTitle = mContext.getString(R.string.test_task_expired);
			String alertMsg = mContext.getString(R.string.test_task_expired_reason);
			MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(mContext);
			builder.setTitle(alertTitle);
			builder.setMessage(alertMsg);
			builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, null);
			builder.create().show();
		}
	}

	/**
	 * 请求试卷答案，根据返回结果提示或打开答案页面
	 */
	protected void checkExamAnswerData(final String examId,	final String examResult, final boolean isShowAnswer) {
		// The answers are requested before the pager opens, so errors reported in the body can be
		// shown instead. Example: a body {"code":40607} shows test_failed_answer_has_left. A body
		// with no code reads as 0 and opens the pager in EXAM_CHECK_ANSWER mode with isShowAnswer
		// passed on.
		mDialog.show();
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();

				if (response != null) {
					// Five codes each map to their own message. Any other value, including a
					// missing code read as 0, counts as success.
					int code = response.optInt("code");
					if (code == 40606) {
						showAlertDialog(R.string.test_failed_answer);
					} else if (code == 40607) {
						showAlertDialog(R.string.test_failed_answer_has_left);
					} else if (code == 40610) {
						showAlertDialog(R.string.test_failed_select_error);
					} else if (code == 40616) {
						showAlertDialog(R.string.test_failed_save_error);
					} else if (code == 40618) {
						showAlertDialog(R.string.test_failed_unsubmit_error);
					} else {
						Intent intent;
						if (AppConfig.getPackage().equals(AppConfig.CRTC_PACKAGE)) {
							intent = new Intent(mContext, MPSCRTCExamPager.class);
						}
						else {
							intent = new Intent(mContext, MPSExamAndSurveyPager.class);
						}
						Bundle bundle = new Bundle();
						bundle.putBoolean("fire_task", mIsFireTask);
						bundle.putString("single_task_id", mTaskRootId);
						bundle.putString("data_id", examId);
						bundle.putString("result", examResult);
						bundle.putInt("exam_filter_type", ExamFilter.Type.EXAM_CHECK_ANSWER);
						bundle.putBoolean("exam_filter_is_show_answer", isShowAnswer);
						intent.putExtras(bundle);
						mContext.startActivity(intent);
					}
				} else {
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
					// The token-expired alert is used only when mContext is non-null. Every other
					// case, including errors with no network response, shows the generic
					// answer-fetch failure.
					if ((statusCode == 401 || statusCode == 403) && mContext != null) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
						return;
					}
				}
				showAlertDialog(R.string.test_failed_getanswer_error);
			}
		};

		// examId and examResult are inserted into the URL as given; my_answer=1 and omit=1 are
		// fixed.
		String url = AppConfig.getHost()+"quiz/learner/exam/answer/" + examId + "/?exam_result=" + examResult + "&my_answer=1&omit=1";
		mRequestHelper.getJSONObject4Get(url, 180000, true, success, error);
	}

	protected void showExamStartDialog() {
		String message = "";
		// Builds the pre-exam prompt from the tapped item in the stored group. The text depends on
		// the package, on whether left_spent_time equals max_times, and on whether left_spent_time
		// is 255, which selects the task_exam_unlimited text.
		final JSONObject jsonObj = mGroupJsonObj.optJSONArray("content").optJSONObject(mChildPos);
		final int examLeftTime = jsonObj.optJSONObject("content").optInt("left_spent_time");
		int examLeftAbandonTime = jsonObj.optJSONObject("content").optInt("left_allow_error");
		// The score is kept as a raw string for display, while the tests below read it as a
		// number.
		final String score = jsonObj.optJSONObject("content").optString("score");
		int passScore = jsonObj.optJSONObject("content").optInt("passmark");
		int max_times = jsonObj.optJSONObject("content").optInt("max_times");
		final String expiredTime = mGroupJsonObj.optString("expired_time");

		// Example for a general package: max_times 3 with left_spent_time 3 gives the pass mark
		// and task_exam_chance_time with 3. With left_spent_time 2 the else branch gives the pass
		// mark, the previous score and task_exam_chance_time_left with 2.
		if(max_times == examLeftTime) {
			if(255 == examLeftTime) {
				// CRTC uses a fixed text with only the pass mark filled in.
				if(AppConfig.getPackage().equals(AppConfig.CRTC_PACKAGE)){
					message = "通过分数"+passScore+"分。\n如果你这次没通过考试，还会有机会的哦。 ";

				} else {
					// score is read as a number here, an absent or non-numeric one as 0. A score
					// of 0 or less leaves the previous score out of the message.
					if(jsonObj.optJSONObject("content").optDouble("score", 0) <= 0) {
						// The two named packages get only the unlimited text, whatever the score.
						if(AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE) ||
								AppConfig.getPackage().equals(AppConfig.MUZHISHU_PACKAGE)) {
							message = mContext.getString(R.string.task_exam_unlimited);
						} else {
							message = mContext.getString(R.string.task_exam_tip_pass_score, passScore) + "\n"
									+ mContext.getString(R.string.task_exam_unlimited);
						}
					} else {
						if(AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE) ||
								AppConfig.getPackage().equals(AppConfig.MUZHISHU_PACKAGE)) {
							message = mContext.getString(R.string.task_exam_unlimited);
						} else {
							message = mContext.getString(R.string.task_exam_tip_pass_score, passScore) + "\n" +
									mContext.getString(R.string.task_exam_socre_new, score) + "\n" + mContext.getString(R.string.task_exam_unlimited);
						}
					}
				}
			} else {
				if(AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE) ||
						AppConfig.getPackage().equals(AppConfig.MUZHISHU_PACKAGE)) {
					message = mContext.getString(R.string.task_exam_chance_time, examLeftTime);
				} else {
					if(AppConfig.getPackage().equals(AppConfig.CRTC_PACKAGE)){
						// CRTC with max_times 2 uses a fixed text in place of the chance count.
						if(max_times == 2) {
							message = "通过分数"+passScore+"分,如果第一次未通过,你将再有一次考试机会";
						} else {
							message = mContext.getString(R.string.task_exam_tip_pass_score, passScore) + "\n" + mContext.getString(R.string.task_exam_chance_time, examLeftTime);
						}
					} else {
						message = mContext.getString(R.string.task_exam_tip_pass_score, passScore) + "\n" + mContext.getString(R.string.task_exam_chance_time, examLeftTime);
					}
				}
			}
		} else {
			// The handling of 255 here is the same as in the branch above.
			if(255 == examLeftTime) {
				if(AppConfig.getPackage().equals(AppConfig.CRTC_PACKAGE)){
					message = "通过分数"+passScore+"分。\n如果你这次没通过考试，还会有机会的哦。 ";

				} else {
					if(jsonObj.optJSONObject("content").optDouble("score", 0) <= 0) {
						if(AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE) ||
								AppConfig.getPackage().equals(AppConfig.MUZHISHU_PACKAGE)) {
							message = mContext.getString(R.string.task_exam_unlimited);
						} else {
							message = mContext.getString(R.string.task_exam_tip_pass_score, passScore) + "\n"
									+ mContext.getString(R.string.task_exam_unlimited);
						}
					} else {
						if(AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE) ||
								AppConfig.getPackage().equals(AppConfig.MUZHISHU_PACKAGE)) {
							message = mContext.getString(R.string.task_exam_unlimited);
						} else {
							message = mContext.getString(R.string.task_exam_tip_pass_score, passScore) + "\n" +
									mContext.getString(R.string.task_exam_socre_new, score) + "\n" + mContext.getString(R.string.task_exam_unlimited);
						}
					}
				}
			} else {
				if(AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE) ||
						AppConfig.getPackage().equals(AppConfig.MUZHISHU_PACKAGE)) {
					message = mContext.getString(R.string.task_exam_chance_time_left, examLeftTime);
				} else {
					if(AppConfig.getPackage().equals(AppConfig.CRTC_PACKAGE)){
						message = mContext.getString(R.string.task_exam_tip_pass_score, passScore) + "\n" +
								mContext.getString(R.string.task_exam_chance_time_left, examLeftTime);
					} else {
						message = mContext.getString(R.string.task_exam_tip_pass_score, passScore) + "\n" +
								mContext.getString(R.string.task_exam_socre_new, score) + "\n"
								+ mContext.getString(R.string.task_exam_chance_time_left, examLeftTime);
					}
				}
			}
		}

		// Start opens the exam pager in EXAM mode with the remaining counts and the group's
		// expired_time; cancel only closes the dialog.
		MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(mContext);
		builder.setTitle(R.string.task_exam_tip);
		builder.setMessage(message);
		builder.setOnPositiveClickListener(R.string.dialog_btn_start_exam,
				new MPSAlertInterface.PositiveClickListener() {
					@Override
					public void onPositiveClick(Dialog dialog) {
						dialog.dismiss();
						Intent intent;
						if (AppConfig.getPackage().equals(AppConfig.CRTC_PACKAGE)) {
							intent = new Intent(mContext, MPSCRTCExamPager.class);
						}
						else {
							intent = new Intent(mContext, MPSExamAndSurveyPager.class);
						}
						Bundle bundle = new Bundle();
						bundle.putBoolean("fire_task", mIsFireTask);
						bundle.putString("single_task_id", mTaskRootId);
						bundle.putString("data_id", jsonObj.optJSONObject("content").optString("id"));
						bundle.putString("result", jsonObj.optJSONObject("content").optString("exam_result"));
						// These counts were read when the dialog was built, so the pager receives
						// what the stored group held at that moment, not values refreshed later.
						bundle.putInt("left_spent_time", examLeftTime);
						bundle.putInt("left_abandon_time", examLeftAbandonTime);
						bundle.putString("expired_date", expiredTime);
						bundle.putInt("exam_filter_type", ExamFilter.Type.EXAM);
						intent.putExtras(bundle);
						mContext.startActivity(intent);
					}
				});
		builder.setOnNegativeClickListener(R.string.dialog_btn_cancel, new MPSAlertInterface.NegativeClickListener() {
			@Override
			public void onNegativeClick(Dialog dialog) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Same alert as the resource overload, used where the message is assembled at run time, such
	 * as the score text.
	 */
	private void showAlertDialog(String msg) {
		MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(mContext);
		builder.setTitle(R.string.dialog_general_title);
		builder.setMessage(msg);
		builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, null);
		builder.create().show();
	}
}
