/*
 * Shared singleton for session-expiry prompts and push handling. showAlertAfterTokenExpired keeps
 * at most one relogin dialog on screen, tracked in mTokenExpiredDialog, and its button logs the
 * user out through LoginTools and opens the login page by class name. Pushes arrive as a type
 * string: buildJPushAlertMessage picks the text, and doJPushAlert builds the intent that opens the
 * matching page.
 */
package com.ralrano.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.ralrano.app.AppManager;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.model.main.MPSNewsPager;
import com.ralrano.model.main.MPSZhiLiaoPager;

import org.json.JSONObject;

import ralrano.core.R;
import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlertInterface;

/**
 * 各页面共用的业务逻辑
 */
public class LogicUtils {

	/** 登录页（按类名启动） */
	private static final String LOGIN_PAGER = "com.ralrano.model.login.BaseLoginPager";

	/**
	 * Created on the first getInstance call and kept afterwards, so mTokenExpiredDialog is shared
	 * by every caller.
	 */
	private static LogicUtils instance;

	/** 正在显示的登录过期提示，多个请求同时返回401/403时只显示一个 */
	private Dialog mTokenExpiredDialog;

	private LogicUtils() {
	}

	public static synchronized LogicUtils getInstance() {
		if (instance == null) {
			instance = new LogicUtils();
		}
		return instance;
	}

	/**
	 * 登录过期(接口返回401/403)时提示重新登录：确定后清除用户信息，打开登录页并关闭其余页面
	 */
	public void showAlertAfterTokenExpired(final Context context) {
		// A finishing activity cannot host a dialog, so the prompt is dropped rather than shown on
		// it.
		if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
			return;
		}
		// Only isShowing is checked, so a dialog that is hidden but not cleared does not block a
		// new one.
		if (mTokenExpiredDialog != null && mTokenExpiredDialog.isShowing()) {
			return;
		}
		MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(context);
		builder.setTitle(R.string.dialog_general_title);
		builder.setMessage(context.getString(R.string.token_expired_msg));
		builder.setOnPositiveClickListener(R.string.token_expired_relogin, new MPSAlertInterface.PositiveClickListener() {

			@Override
			public void onPositiveClick(Dialog dialog) {
				dialog.dismiss();
				// Cleared so that the next expiry can build a fresh dialog.
				mTokenExpiredDialog = null;
				LoginTools.clearUserInfoOnLogoutSuccessed();
				// The login page is started by class name, so renaming that class means updating
				// LOGIN_PAGER.
				Intent intent = new Intent().setClassName(context, LOGIN_PAGER);
				if (!(context instanceof Activity)) {
					// Starting an activity from a context that is not an activity needs
					// FLAG_ACTIVITY_NEW_TASK.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				context.startActivity(intent);
				// Here the other activities are finished after the login page is started. The user
				// push branch of doJPushAlert finishes them before building its intent.
				AppManager.getAppManager().finishAllActivity();
			}
		});
		mTokenExpiredDialog = builder.create();
		mTokenExpiredDialog.show();
	}

	/**
	 * 推送的提示语，按推送的type区分
	 */
	public String buildJPushAlertMessage(Context context, String type) {
		if ("task".equals(type)) {
			return context.getString(R.string.jpush_alert_task);
		} else if ("history".equals(type)) {
			return context.getString(R.string.jpush_alert_history);
		} else if ("zhiliao".equals(type)) {
			return context.getString(R.string.jpush_alert_zhiliao);
		} else if ("news".equals(type)) {
			return context.getString(R.string.jpush_alert_news);
		} else if ("user".equals(type)) {
			// A user push reuses the token-expired text.
			return context.getString(R.string.token_expired_msg);
		}
		return context.getString(R.string.jpush_alert_other);
	}

	/**
	 * 打开推送的type所指的页面：task、history、zhiliao（id为问题，tab为mine/find）、news（id、comment_count）；
	 * user为登录过期，退出登录并打开登录页。runningName为前台页面的类名，应用不在前台时为null
	 */
	public void doJPushAlert(Context context, JSONObject jpushInfo, String runningName) {
		// A null payload gives an empty type, which opens the main page only when the app is not
		// in the foreground.
		String type = jpushInfo == null ? "" : jpushInfo.optString("type");
		Intent intent;
		if ("task".equals(type) || "history".equals(type)) {
			intent = new Intent(context, MPSMainPager.class);
			intent.putExtra("task".equals(type) ? MPSMainPager.OPEN_TASK : MPSMainPager.OPEN_HISTORY, true);
		} else if ("zhiliao".equals(type)) {
			intent = new Intent(context, MPSZhiLiaoPager.class);
			int id = jpushInfo.optInt("id");
			// A missing or zero id sets OPEN_DETAIL to false, and the id 0 is still passed.
			intent.putExtra(MPSZhiLiaoPager.OPEN_DETAIL, id > 0);
			intent.putExtra(MPSZhiLiaoPager.OPEN_DETAIL_ID, id);
			// Each tab flag is true only for its exact value, so any other tab value sets both
			// flags false.
			intent.putExtra(MPSZhiLiaoPager.OPEN_MINE_TAB, "mine".equals(jpushInfo.optString("tab")));
			intent.putExtra(MPSZhiLiaoPager.OPEN_FIND_TAB, "find".equals(jpushInfo.optString("tab")));
		} else if ("news".equals(type)) {
			intent = new Intent(context, MPSNewsPager.class);
			int id = jpushInfo.optInt("id");
			intent.putExtra(MPSNewsPager.OPEN_DETAIL, id > 0);
			intent.putExtra(MPSNewsPager.OPEN_NEWS_ID, id);
			intent.putExtra(MPSNewsPager.OPEN_NEWS_COMMENT_COUNT, jpushInfo.optInt("comment_count"));
		} else if ("user".equals(type)) {
			LoginTools.clearUserInfoOnLogoutSuccessed();
			intent = new Intent().setClassName(context, LOGIN_PAGER);
			AppManager.getAppManager().finishAllActivity();
		} else if (runningName == null) {
			// 应用不在前台时，其他推送打开首页
			intent = new Intent(context, MPSMainPager.class);
		} else {
			// An unknown type while the app is in the foreground starts nothing.
			return;
		}
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
