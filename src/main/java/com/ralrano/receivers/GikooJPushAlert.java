/*
 * Shows an in-app confirmation dialog for a push notification the user opened while the app was in
 * front. It reads the push JSON from "jpush_info", plus "running_name" and "alert_msg", from the
 * launching intent, and closes at once if the JSON is empty, unparsable or has no type. For type
 * "user" under HOMEINNS_PACKAGE it shows a one-button dialog with alertMsg. Otherwise it shows a
 * two-button dialog whose text LogicUtils builds from the type. Confirming hands the JSON and
 * running name to doJPushAlert, and either button finishes the activity. onNewIntent repeats this
 * for a later push that reaches the existing instance.
 */
package com.ralrano.receivers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.LoginTools;
import com.ralrano.utils.Preferences;

import ralrano.core.R;
import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class GikooJPushAlert extends Activity {
	
	/**
	 * Kept so onNewIntent can dismiss an earlier dialog. Each intent builds only one kind, so the
	 * other field may still hold an older dialog.
	 */
	private MPSAlert1BDialog mJPushAlertWindow1B;
	private MPSAlert2BDialog mJPushAlertWindow2B;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Window window = getWindow();
		// Expands the window to full screen, so the activity's area spans the whole display.
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		String runningName = this.getIntent().getStringExtra("running_name");
		String jpushInfo = this.getIntent().getStringExtra("jpush_info");
		String alertMsg = this.getIntent().getStringExtra("alert_msg");
		// An absent or empty payload finishes the activity without showing anything.
		if (!GeneralTools.isEmpty(jpushInfo)) {
			JSONObject jsonObj = null;
			try {
				jsonObj = new JSONObject(jpushInfo.trim());
			}catch (JSONException e) {
				// The return is needed because jsonObj is still null past this point.
				finish();
				return;
			}
			
			String type = jsonObj.optString("type");
			if (!GeneralTools.isEmpty(type)) {
				if ("user".equals(type) && AppConfig.HOMEINNS_PACKAGE.equals(AppConfig.getPackage())) {
					mJPushAlertWindow1B = buildHomeinnsJPushAlertWindow(jsonObj, runningName, alertMsg);
					mJPushAlertWindow1B.show();
				} else {
					mJPushAlertWindow2B = buildJPushAlertWindow(jsonObj, runningName);
					mJPushAlertWindow2B.show();
				}
			}
			else {
				finish();
			}
		}
		else {
			finish();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {		
		// Replaces the stored intent so the getIntent calls below read the new extras.
		setIntent(intent);
		String runningName = this.getIntent().getStringExtra("running_name");
		String jpushInfo = this.getIntent().getStringExtra("jpush_info");
		String alertMsg = this.getIntent().getStringExtra("alert_msg");
		if (!GeneralTools.isEmpty(jpushInfo)) {
			JSONObject jsonObj = null;
			try {
				jsonObj = new JSONObject(jpushInfo.trim());
			}catch (JSONException e) {
				// Unlike onCreate, a bad payload here keeps the current dialog and the activity
				// open.
				return;
			}
			
			String type = jsonObj.optString("type");
			if (!GeneralTools.isEmpty(type)) {
				// Both are dismissed before a new dialog is built so two dialogs never stack.
				if (mJPushAlertWindow1B != null) mJPushAlertWindow1B.dismiss();
				if (mJPushAlertWindow2B != null) mJPushAlertWindow2B.dismiss();
				
				if ("user".equals(type) && AppConfig.HOMEINNS_PACKAGE.equals(AppConfig.getPackage())) {
					mJPushAlertWindow1B = buildHomeinnsJPushAlertWindow(jsonObj, runningName, alertMsg);
					mJPushAlertWindow1B.show();
				} else {
					mJPushAlertWindow2B = buildJPushAlertWindow(jsonObj, runningName);
					mJPushAlertWindow2B.show();
				}
			}
		}		
	}
	
	private MPSAlert2BDialog buildJPushAlertWindow(final JSONObject jpushInfo, final String runningName) {
		// Held as a final local so the cancel listener can test it after the builder returns.
		final String type = jpushInfo.optString("type");
		String message = LogicUtils.getInstance().buildJPushAlertMessage(this, type);
		MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(this);
		builder.setTitle(R.string.dialog_general_title);
		builder.setMessage(message);
		builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {

			@Override
			public void onPositiveClick(Dialog dialog) {
				dialog.dismiss();
				
				// Receives this activity as context plus the top activity name captured by the
				// receiver.
				LogicUtils.getInstance().doJPushAlert(GikooJPushAlert.this, jpushInfo, runningName);
				
				GikooJPushAlert.this.finish();
			}
			
		});
		builder.setOnNegativeClickListener(R.string.dialog_btn_cancel, new MPSAlertInterface.NegativeClickListener() {

			@Override
			public void onNegativeClick(Dialog dialog) {
				dialog.dismiss();
				
				// 如果是用户令牌过期，则清除用户信息
				if ("user".equals(type)) {
					// Cancelling a "user" push still logs the user out; on confirm, the handling
					// is left to doJPushAlert.
					Preferences.putBoolean("do_token_expired", true);
					LoginTools.clearUserInfoOnLogoutSuccessed();
				}
				
				GikooJPushAlert.this.finish();
			}
			
		});
		// create only builds the dialog; callers call show.
		return builder.create();
	}
	
	private MPSAlert1BDialog buildHomeinnsJPushAlertWindow(final JSONObject jpushInfo, final String runningName, String alertMsg) {
		MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(this);
		builder.setTitle(R.string.dialog_general_title);
		// The text comes straight from the intent extra rather than from LogicUtils.
		builder.setMessage(alertMsg);
		// With only a positive button, this path has no cancel branch, so it never sets the
		// token-expired flag here.
		builder.setOnPositiveClickListener(R.string.alert_yes1, new MPSAlertInterface.PositiveClickListener() {

			@Override
			public void onPositiveClick(Dialog dialog) {
				dialog.dismiss();
				
				LogicUtils.getInstance().doJPushAlert(GikooJPushAlert.this, jpushInfo, runningName);
				
				GikooJPushAlert.this.finish();
			}
			
		});
		return builder.create();
	}
	
}
