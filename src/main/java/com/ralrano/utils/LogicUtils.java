package com.ralrano.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.ralrano.app.AppManager;

import ralrano.core.R;
import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlertInterface;

/**
 * 各页面共用的业务逻辑
 */
public class LogicUtils {

	/** 登录页（按类名启动） */
	private static final String LOGIN_PAGER = "com.ralrano.model.login.BaseLoginPager";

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
		if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
			return;
		}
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
				mTokenExpiredDialog = null;
				LoginTools.clearUserInfoOnLogoutSuccessed();
				Intent intent = new Intent().setClassName(context, LOGIN_PAGER);
				if (!(context instanceof Activity)) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				context.startActivity(intent);
				AppManager.getAppManager().finishAllActivity();
			}
		});
		mTokenExpiredDialog = builder.create();
		mTokenExpiredDialog.show();
	}
}
