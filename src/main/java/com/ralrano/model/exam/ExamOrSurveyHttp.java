/*
 * Fetches exam and survey questions or earlier answers over HTTP, submits answers, and turns each
 * server reply into a modal alert that usually closes the hosting exam screen. A single shared
 * instance holds the context, the wait dialog and the request helper. The obtain methods pass
 * non-error replies to an OnDataResponse callback. submitExamOrSurvey stores its payload in
 * fields, asks for confirmation in preSubmitExamOrSurvey, posts the answers in
 * doSubmitExamOrSurvey, and routes the reply to handleExamHttpResponse or
 * handleSurveyHttpResponse. When the user abandons a failed submission the answers are saved to an
 * ACache entry, and success paths delete the entry for that result id. finishContext ends the
 * screen and clears the shared instance, so the next getInstance call builds a fresh one.
 */
package com.ralrano.model.exam;

import android.app.Dialog;
import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.cache.ACache;
import com.ralrano.model.exam.MPSExamAndSurveyPager.ExamFilter;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.persistence.Constants;
import com.ralrano.utils.AlertHelper;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.R;
import ralrano.core.component.MPSAlertInterface.NegativeClickListener;
import ralrano.core.component.MPSAlertInterface.PositiveClickListener;
import ralrano.core.component.MPSWaitDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExamOrSurveyHttp {
	/**
	 * Shared instance; created by getInstance and reset to null only in finishContext.
	 */
	private static ExamOrSurveyHttp mInstance = null;
	/**
	 * Hosting screen; finishContext sets it to null, after which every alert, wait-dialog and
	 * cache step below is skipped.
	 */
	private Context mContext =null;
	private MPSWaitDialog mDialog = null;
	private VolleyRequestHelper mRequestHelper= null;
	
	/**
	 * Payload and flags of the last submitExamOrSurvey call. They are kept so retry dialogs can
	 * call doSubmitExamOrSurvey again with the same answers, and so later handlers know the type
	 * and result id.
	 */
	private JSONArray mJsonArr;
	private String mResult;
	private int mType;
	private boolean mIsAutoSubmit;
	private boolean mIsAllDone;
	private boolean mContainOpenQues;
	
	private ExamOrSurveyHttp(final Context context, final MPSWaitDialog dialog, final VolleyRequestHelper requestHelper) {
		mContext = context;
		mDialog = dialog;
		mRequestHelper = requestHelper;
	}
	
	/**
	 * Double-checked creation: the arguments are used only when no instance exists. A caller that
	 * passes a new context before finishContext has run still gets the instance bound to the old
	 * one.
	 */
	public static ExamOrSurveyHttp getInstance(final Context context,
			final MPSWaitDialog dialog, final VolleyRequestHelper requestHelper) {
		if (mInstance == null) {
			synchronized (LogicUtils.class) {
				if (mInstance == null) {
					mInstance = new ExamOrSurveyHttp(context, dialog, requestHelper);
				}
			}
		}
		
		return mInstance;
	}
	
	/**
	 * 获取评测试题数据
	 */
	public void obtainExamDatas(final OnDataResponse callback, boolean isShowWait, String examPrimaryKey, String examResultId) {

		// Dismissing first keeps a second fetch from stacking on a dialog left showing by an
		// earlier one; the dialog is then shown only if the caller asks for it.
		dismissWaitDialog();

		if (isShowWait) {
			showWaitDialog();
		}

		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			
			@Override
			public void onResponse(final JSONObject response) {
				dismissWaitDialog();
				
				if (null != response) {
					int code = response.optInt("code");
					// Codes 40612 and 40610 become alerts whose OK button closes the screen. Any
					// other code, including a missing one (optInt gives 0), goes to the callback.
					if (40612 == code) {
						showAlertDialog(R.string.task_exam_reviewing, false);
					} else if (40610 == code) {
						showAlertDialog(R.string.test_failed_select_error, false);
					} else {
						if (null != callback) {
							callback.onResponse(response);
						}
					}
				} else {
					showAlertDialog(R.string.test_content_fail, false);
				}
			}
		};
		
		Response.ErrorListener error = new Response.ErrorListener() {
					
			@Override
			public void onErrorResponse(final VolleyError error) {
				dismissWaitDialog();
				
				showAlertDialog(R.string.test_content_fail, false);
				
				// Every failure shows the generic load-failed alert first. A 401 or 403 status
				// also shows the token-expired alert from LogicUtils, while a failure with no
				// network response gets only the first alert.
				if (null != error && null != error.networkResponse) {
					int statusCode = error.networkResponse.statusCode;
					if((statusCode == 401 || statusCode == 403) && null != mContext) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
					}
				}
			}
		};
	
		// The question URL is built by joining the host, the exam key and the result id as a query
		// value; neither id is encoded, so both must already be URL-safe.
		String httpUrl = AppConfig.getHost() + "quiz/v2/learner/exam/" + examPrimaryKey + "/?exam_result=" + examResultId;
		mRequestHelper.getJSONObject4Get(httpUrl, 180000, true, success, error);
	}

	/**
	 * 获取调查试题数据
	 */
	public void obtainSurveyDatas(final OnDataResponse callback, boolean isShowWait, String surveyPrimaryKey) {

		dismissWaitDialog();

		if (isShowWait) {
			showWaitDialog();
		}
		
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				dismissWaitDialog();
				
				// Unlike the exam fetch, no reply code is checked here; any non-null reply goes to
				// the callback.
				if (null != response) {
					if (null != callback) {
						callback.onResponse(response);
					}
				} else {
					showAlertDialog(R.string.test_content_fail, false);
				}
			}
		};
				
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dismissWaitDialog();

				showAlertDialog(R.string.test_content_fail, false);
				
				if (null != error && null != error.networkResponse) {
					int statusCode = error.networkResponse.statusCode;
					if((statusCode == 401 || statusCode == 403) && null != mContext) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
					}
				}
			}
		};
				
		String httpUrl = AppConfig.getHost() + "survey/learner/survey/questions/" + surveyPrimaryKey + "/";
		mRequestHelper.getJSONObject4Get(httpUrl, 180000, true, success, error);
	}
	
	/**
	 * 获取评测试题答案数据
	 */
	public void obtainExamAnswerDatas(final OnDataResponse callback, boolean isShowWait, String examPrimaryKey, String examResultId) {
		
		dismissWaitDialog();
		
		if (isShowWait) {
			showWaitDialog();
		}
		
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			
			@Override
			public void onResponse(final JSONObject response) {
				dismissWaitDialog();
				
				if (null != response) {
					int code = response.optInt("code");
					// Five reply codes each map to their own alert, and each of those alerts
					// closes the screen when dismissed; only other codes reach the callback.
					if (code == 40606) {
						showAlertDialog(R.string.test_failed_answer, false);
					} else if (code == 40607) {
						showAlertDialog(R.string.test_failed_answer_has_left, false);
					} else if (code == 40610) {
						showAlertDialog(R.string.test_failed_select_error, false);
					} else if (code == 40616) {
						showAlertDialog(R.string.test_failed_save_error, false);
					} else if (code == 40618) {
						showAlertDialog(R.string.test_failed_unsubmit_error, false);
					} else {
						if (null != callback) {
							callback.onResponse(response);
						}
					}
					
				} else {
					// A null reply uses the test_failed_answer alert rather than the load-failed
					// alert shown by the error listener.
					showAlertDialog(R.string.test_failed_answer, false);
				}
			}
		};
		
		Response.ErrorListener error = new Response.ErrorListener() {
					
			@Override
			public void onErrorResponse(final VolleyError error) {
				dismissWaitDialog();
				
				showAlertDialog(R.string.test_content_fail, false);
				
				if (null != error && null != error.networkResponse) {
					int statusCode = error.networkResponse.statusCode;
					if((statusCode == 401 || statusCode == 403) && null != mContext) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
					}
				}
			}
		};
		
		String httpUrl = AppConfig.getHost() + "quiz/learner/exam/answer/" + examPrimaryKey + "/?exam_result=" + examResultId + "&my_answer=1&omit=1";
		mRequestHelper.getJSONObject4Get(httpUrl, 180000, true, success, error);
	}

	/**
	 * 获取调查试题答案数据
	 */
	public void obtainSurveyAnswerDatas(final OnDataResponse callback, boolean isShowWait, String surveyPrimaryKey, String surveyResultId, boolean isUseResultId) {
		dismissWaitDialog();
		
		if (isShowWait) {
			showWaitDialog();
		}
		
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
					
			@Override
			public void onResponse(final JSONObject response) {
				dismissWaitDialog();
				
				// A null reply here is dropped silently: the wait dialog closes, no alert appears
				// and the callback is not called, so the screen stays open.
				if (null != response) {
					if (null != callback) {
						callback.onResponse(response);
					}
				}
			}
		};
				
		Response.ErrorListener error = new Response.ErrorListener() {
					
			@Override
			public void onErrorResponse(final VolleyError error) {
				dismissWaitDialog();
				
				showAlertDialog(R.string.test_content_fail, false);

				if (null != error && null != error.networkResponse) {
					int statusCode = error.networkResponse.statusCode;
					if((statusCode == 401 || statusCode == 403) && null != mContext) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
					}
				}
			}
		};
		String httpUrl = "";
		// With isUseResultId the lookup goes by the result id alone. Otherwise the survey key
		// selects the questions and the result id is sent as the exam_result query value.
		if(isUseResultId){
			httpUrl = AppConfig.getHost() + "survey/result/my/" + surveyResultId + "/";
		}else{
			httpUrl = AppConfig.getHost() + "survey/learner/survey/questions/" + surveyPrimaryKey + "/?exam_result=" + surveyResultId;
		}
		mRequestHelper.getJSONObject4Get(httpUrl, 180000, true, success, error);
	}

	/**
	 * 提交评测或者调查接口
	 * 
	 * @param jsonArr
	 * @param resultId
	 * @param type
	 */
	public void submitExamOrSurvey(
			JSONArray jsonArr, String resultId, int type, 
			boolean isAutoSubmit, boolean isAllDone, boolean containOpenQues) {
		// These values go into fields rather than being passed along because the confirm and retry
		// callbacks run later and call doSubmitExamOrSurvey with no arguments.
		mJsonArr = jsonArr;
		mResult = resultId;
		mType = type;
		mIsAutoSubmit = isAutoSubmit;
		mIsAllDone = isAllDone;
		mContainOpenQues = containOpenQues;
		
		preSubmitExamOrSurvey();
	}
	
	private void preSubmitExamOrSurvey() {
		
		// Order of checks: an automatic submit skips all prompts, a finished sheet asks for
		// confirmation, an unfinished exam asks with custom button labels, and an unfinished
		// survey only shows a notice and is never sent. On the prompted paths a null context, or a
		// type that is neither exam nor survey, leads to no request.
		if (mIsAutoSubmit) {
			doSubmitExamOrSurvey();
		} else if (mIsAllDone) {
			if (mContext != null) {
				AlertHelper.show2BAlert(mContext, R.string.test_all_finished, new PositiveClickListener() {
					
					@Override
					public void onPositiveClick(Dialog dialog) {
						dialog.dismiss();
						doSubmitExamOrSurvey();
					}
				});
			}
		} else{
			if (mType == ExamFilter.Type.EXAM) {
				if (mContext != null) {
					AlertHelper.show2BAlert(mContext, R.string.test_notall_finished, new PositiveClickListener() {
						
						@Override
						public void onPositiveClick(Dialog dialog) {
							dialog.dismiss();
							doSubmitExamOrSurvey();
						}
					}
					, R.string.test_notall_finished_ok
					, R.string.test_notall_finished_cancel);
				}
			} else if (mType == ExamFilter.Type.SURVEY) {
				if (mContext != null) {
					AlertHelper.show1BAlert(mContext, R.string.survey_notall_finished);
				}
			}
		}
	}
	
	private void doSubmitExamOrSurvey() {

		// Dismissing and then showing resets the wait dialog, so a retry started from a failure
		// alert displays it once.
		dismissWaitDialog();
		showWaitDialog();

		String httpUrl = null;
		Map<String, Object> params = new HashMap<String, Object>();
		// Exams and surveys use different endpoints and name the result id differently
		// (exam_result or survey_result); the answers array is sent unchanged under answers.
		if (mType == ExamFilter.Type.EXAM) {
			httpUrl = AppConfig.getHost() + "quiz/v2/learner/exam/answer/";
			params.put("exam_result", mResult);
			params.put("answers", mJsonArr);
		} else if (mType == ExamFilter.Type.SURVEY) {
			httpUrl = AppConfig.getHost() + "survey/learner/survey/answers/";
			params.put("survey_result", mResult);
			params.put("answers", mJsonArr);
		}
		
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>(){
					
			@Override
			public void onResponse(final JSONObject response) {
				mDialog.dismiss();
				// A null reply while the screen is open offers two choices. Retry reposts the
				// stored payload; giving up saves the payload to the cache and closes the screen.
				if(null == response && null != mContext) {
					AlertHelper.show2BAlert(mContext, R.string.exam_submit_fail_message, new PositiveClickListener() {
						
						@Override
						public void onPositiveClick(Dialog dialog) {
							dialog.dismiss();
							doSubmitExamOrSurvey();
						}
					}
					, R.string.exam_submit_fail_ok
					, new NegativeClickListener() {
						
						@Override
						public void onNegativeClick(Dialog dialog) {
							dialog.dismiss();
							addToCache(mJsonArr, mResult, mType);
							finishContext();
						}
					}
					, R.string.exam_submit_fail_cancel
					, R.string.exam_submit_fail_title);
				} else {
					if (mType == ExamFilter.Type.EXAM) {
						handleExamHttpResponse(response);
					} else if (mType == ExamFilter.Type.SURVEY) {
						handleSurveyHttpResponse(response);
					}
				}
			}
					
		};
				
		Response.ErrorListener error = new Response.ErrorListener() {
		
			@Override
			public void onErrorResponse(final VolleyError error) {
				mDialog.dismiss();
				
				// A 401 or 403 stops here after the token-expired alert, so no retry is offered
				// for it.
				if (null != error && null != error.networkResponse) {
					int statusCode = error.networkResponse.statusCode;
					if(statusCode == 401 || statusCode == 403) {
						if(null != mContext) {
							LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
						}
						return;
					}
				}
				
				// Other failures offer the same retry-or-cache choice as a null reply, but only
				// for exams. A failed survey submit just closes the wait dialog and leaves the
				// screen open.
				if (mType == ExamFilter.Type.EXAM && null != mContext) {
					AlertHelper.show2BAlert(mContext, R.string.exam_submit_fail_message, new PositiveClickListener() {
						
						@Override
						public void onPositiveClick(Dialog dialog) {
							dialog.dismiss();
							doSubmitExamOrSurvey();
						}
					}
					, R.string.exam_submit_fail_ok
					, new NegativeClickListener() {
						
						@Override
						public void onNegativeClick(Dialog dialog) {
							dialog.dismiss();
							addToCache(mJsonArr, mResult, mType);
							finishContext();
						}
					}
					, R.string.exam_submit_fail_cancel
					, R.string.exam_submit_fail_title);
				}
			}
		};
		
		mRequestHelper.getJSONObject4PostWithJsonParam(httpUrl, params, 180000, true, success, error);
	}
	
	private void handleExamHttpResponse(final JSONObject response) {
		// Code 0 is success; a set of known codes each map to a single alert; anything else offers
		// retry or caching. detail is read up front but used only on the general success path.
		JSONObject detail = response.optJSONObject("detail");
		int code = response.optInt("code");
		// 答案服务端返回后下一步操作（关闭该答题页面）
		if (0 == code) {
			// For these two package variants, success shows a fixed message, worded differently
			// for automatic and manual submits. It then deletes the cached copy of this result and
			// closes the screen without reading score or status.
			if(AppConfig.getPackage().equals(AppConfig.HOMEINNS_PACKAGE) || AppConfig.getPackage().equals(AppConfig.MUZHISHU_PACKAGE)){
				if(mIsAutoSubmit){
					AlertHelper.show1BAlert(mContext, "本次考试时间已结束，你的考卷已经自动提交。", new PositiveClickListener() {
						
						@Override
						public void onPositiveClick(Dialog dialog) {
							dialog.dismiss();
							deleteCacheByResultId(mResult);
							finishContext();
						}

					}, "知道了");
				} else {
					AlertHelper.show1BAlert(mContext, "您已顺利提交，成绩可在记录中查看", new PositiveClickListener() {
						
						@Override
						public void onPositiveClick(Dialog dialog) {
							dialog.dismiss();
							deleteCacheByResultId(mResult);
							finishContext();
						}
					}, "知道了");
				}
			}else{
				// Score, remaining time and status come from detail. optInt gives 0 for a missing
				// left_spent_time, which the checks below treat as time used up.
				String score = detail.optString("score");
				int left_spend_time = detail.optInt("left_spent_time");
				int statusInt = detail.optInt("status");
				if (mIsAutoSubmit) {
					if (null != mContext) {
						// The CRTC variant leaves the score out of the timeout message; the others
						// append it through the score format string.
						if (mContainOpenQues) { // 自动提交有主观题
							String message = mContext.getString(R.string.exam_time_out) 
									+ mContext.getString(R.string.test_result_submit_success_marking);
							showAlertDialog(message, true);
						} else { // 自动提交无主观题
							// 时间上限，不显示剩余时间
							String message = "";
							if (AppConfig.getPackage().equals(AppConfig.CRTC_PACKAGE)) {
								message = mContext.getString(R.string.exam_time_out);
							} else {
								message = mContext.getString(R.string.exam_time_out)
										+ String.format(mContext.getString(R.string.test_result_submit_success_score), score);
							}
							showAlertDialog(message, true);
						}
					}
				} else { // 手动提交
					if (null != mContext) {
						// Status 1 or 2 selects the message; any other status shows nothing, so
						// the screen stays open.
						if (1 == statusInt) { // 包含主观题
							// 点击结束即提示屏弹出：成绩由系统计算完毕后即可查阅
							String message = mContext.getString(R.string.test_result_submit_success_wait) 
									+ mContext.getString(R.string.test_result_submit_success_marking);
							showAlertDialog(message, true);
							
						} else if (2 == statusInt) { // 全部为客观题
							
							String msg;
							if (detail.optBoolean("current_is_passed")) {
								if (AppConfig.getPackage().equals(AppConfig.CRTC_PACKAGE)) {
									msg = mContext.getString(R.string.test_result_submit_success);
								} else {
									msg = mContext.getString(R.string.test_result_submit_success)
											+ String.format(mContext.getString(R.string.test_result_submit_success_score), score);
								}
							} else {
								if(AppConfig.getPackage().equals(AppConfig.CRTC_PACKAGE)){
									// Example outside CRTC: a failed attempt with score 60 and
									// left_spent_time 3 reaches the last branch. The message is
									// the fail text, then the score format filled with 60, then
									// the left-time format filled with 3. In CRTC the score part
									// is dropped.
									if (255 == left_spend_time) { // 不限制时间
										msg = mContext.getString(R.string.test_result_submit_success_fail)
												+ mContext.getString(R.string.test_left_spend_time_no_limited);
									} else if (left_spend_time <= 0) { // 时间用完
										msg = mContext.getString(R.string.test_result_submit_success_fail)
												+ mContext.getString(R.string.task_exam_worn);
									} else {
										msg = mContext.getString(R.string.test_result_submit_success_fail)
												+ String.format(mContext.getString(R.string.test_result_left_spend_time), left_spend_time);
									}
								} else {
									if (255 == left_spend_time) { // 不限制时间
										msg = mContext.getString(R.string.test_result_submit_success_fail)
												+ String.format(mContext.getString(R.string.test_result_submit_success_score), score)
												+ mContext.getString(R.string.test_left_spend_time_no_limited);
									} else if (left_spend_time <= 0) { // 时间用完
										msg = mContext.getString(R.string.test_result_submit_success_fail) 
												+ String.format(mContext.getString(R.string.test_result_submit_success_score), score)
												+ mContext.getString(R.string.task_exam_worn);
									} else {
										msg = mContext.getString(R.string.test_result_submit_success_fail) 
												+ String.format(mContext.getString(R.string.test_result_submit_success_score), score)
												+ String.format(mContext.getString(R.string.test_result_left_spend_time), left_spend_time);
									}
								}
							}
							
							// Passing true makes the OK button delete the cached answers for
							// mResult before closing.
							showAlertDialog(msg, true);
						}
					}
				}
			}
			
		} else if (40615 == code) {
			// These codes close the screen on OK without touching the cache, so any cached copy of
			// the answers stays.
			showAlertDialog(R.string.test_submit_repeat_error, false);
		} else if (40610 == code) {
			showAlertDialog(R.string.test_failed_select_error, false);
		} else if (40611 == code) {
			showAlertDialog(R.string.test_failed_has_passed, false);
		} else if (40605 == code) {
			showAlertDialog(R.string.task_exam_worn, false);
		} else if (40617 == code) {
			showAlertDialog(R.string.test_failed_answer_limit, false);
		} else {
			// 提交失败
			if (null != mContext) {
				// Unknown codes get the same retry-or-cache choice as a transport failure.
				AlertHelper.show2BAlert(mContext, R.string.exam_submit_fail_message, new PositiveClickListener() {
					
					@Override
					public void onPositiveClick(Dialog dialog) {
						dialog.dismiss();
						doSubmitExamOrSurvey();
					}
				}, R.string.exam_submit_fail_ok
				, new NegativeClickListener() {
					
					@Override
					public void onNegativeClick(Dialog dialog) {
						dialog.dismiss();
						addToCache(mJsonArr, mResult, mType);
						finishContext();
					}
				}, R.string.exam_submit_fail_cancel
				, R.string.exam_submit_fail_title);
			}
		}
	}
	
	private void handleSurveyHttpResponse(final JSONObject jsonObj) {
		String result = jsonObj.optString("detail");
		// 答案服务端返回后下一步操作（关闭该答题页面）
		if ("Success".equals(result)) {
			if (null != mContext) {
				// 提交成功
				showAlertDialog(R.string.survey_result_submit_success, true);
			}
				
		} else {
			if (null != mContext) {
				// 提交失败
				showAlertDialog(R.string.survey_result_submit_faild, false);
			}
		}
	}
	
	/**
	 * Both wait-dialog helpers do nothing once the context is cleared, and they swallow any
	 * exception from show or dismiss, so a dialog tied to a finished screen does not throw into
	 * the caller.
	 */
	private void showWaitDialog() {
		if (mContext != null) {
			try {
				if (null != mDialog) {
					mDialog.show();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void dismissWaitDialog() {
		if (mContext != null) {
			try {
				if (null != mDialog) {
					mDialog.dismiss();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void finishContext() {
		try {
			if(AppConfig.getPackage().equals(AppConfig.CRTC_PACKAGE)){
				// Only a context of the matching exam screen class has its countdown stopped and
				// is finished. For any other context nothing is closed, but the shared instance is
				// still cleared in finally.
				if (mContext != null && mContext instanceof MPSCRTCExamPager) {
					((MPSCRTCExamPager)mContext).stopCountDown();
					((MPSCRTCExamPager)mContext).finish();
					// Clearing the context makes this instance inert for any callback that arrives
					// after the screen is gone.
					mContext = null;
				}
			}else{
				if (mContext != null && mContext instanceof MPSExamAndSurveyPager) {
					((MPSExamAndSurveyPager)mContext).stopCountDown();
					((MPSExamAndSurveyPager)mContext).finish();
					mContext = null;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			mInstance = null;
		}
	}
	
	/**
	 * Single-button alert used for most outcomes; callers pass either a string resource id or a
	 * composed String. On OK it deletes the cached answers for mResult when clearCache is set,
	 * then always calls finishContext.
	 */
	private void showAlertDialog(Object msgId, final boolean clearCache) {
		if (mContext != null) {
			AlertHelper.show1BAlert(mContext, msgId, new PositiveClickListener() {
				
				@Override
				public void onPositiveClick(Dialog dialog) {
					dialog.dismiss();
					if (clearCache) {
						deleteCacheByResultId(mResult);
					}
					finishContext();
				}
			});
		}
	}
	
	/**
	 * 添加到缓存
	 * @param jsonArr
	 * @param result
	 * @param type
	 */
	public void addToCache(JSONArray jsonArr, String result, int type) {
		if (mContext != null) {
			try {
				// Cached answers live in one ExamOrSurveyCacheEntity under a single key. A missing
				// entity starts a new one, and each call adds one JSON string. For example,
				// abandoning results r1 and then r2 leaves an entity holding two entries, each
				// with its answers, result id, save time in milliseconds and type.
				ACache cache = ACache.get(mContext);
				ExamOrSurveyCacheEntity cacheEntity = (ExamOrSurveyCacheEntity)cache.getAsObject(Constants.EXAM_SURVEY_CACHE_KEY);
				if (cacheEntity == null) {
					cacheEntity = new ExamOrSurveyCacheEntity();
				}
				JSONObject cacheObj = new JSONObject();
				cacheObj.put(ExamOrSurveyCacheEntity.JSON_DATA, jsonArr);
				cacheObj.put(ExamOrSurveyCacheEntity.RESULT_ID, result);
				cacheObj.put(ExamOrSurveyCacheEntity.SAVE_TIME, System.currentTimeMillis());
				cacheObj.put(ExamOrSurveyCacheEntity.TYPE, type);
				cacheEntity.addCacheObject(cacheObj.toString());
				if (cacheEntity != null) {
					cache.put(Constants.EXAM_SURVEY_CACHE_KEY, cacheEntity);
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 通过Result_id来删除缓存
	 */
	public void deleteCacheByResultId(String resultId) {
		if (mContext != null) {
			try {
				ACache cache = ACache.get(mContext);
				// Removal by result id is handed to the entity, and the entity is written back
				// under the same key. If no entity is stored, nothing happens.
				ExamOrSurveyCacheEntity cacheEntity = (ExamOrSurveyCacheEntity)cache.getAsObject(Constants.EXAM_SURVEY_CACHE_KEY);
				if (cacheEntity != null) {
					cacheEntity.deleteObjectFromResultId(resultId);
					if (cacheEntity != null) {
						cache.put(Constants.EXAM_SURVEY_CACHE_KEY, cacheEntity);
					}
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	// 成功后返回数据到Activity
	public interface OnDataResponse{
		/**
		 * Receives the whole reply object from the fetch methods. It is not called for null
		 * replies, transport errors, or reply codes that map to alerts.
		 */
		void onResponse(JSONObject jsonObj);
	}
}
