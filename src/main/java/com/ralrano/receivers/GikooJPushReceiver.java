/*
 * Receives JPush broadcasts and acts only when the user opens a notification; the other actions
 * are ignored. It takes the JPushInterface.EXTRA_EXTRA string and asks ActivityManager whether
 * this app's task is on top. If it is, it starts GikooJPushAlert with the JSON and the top
 * activity's simple name so the user can confirm first. If not, it passes the parsed JSON straight
 * to doJPushAlert with no running name. mActivityManager is set at the start of onReceive, and
 * both helper methods rely on it.
 */
package com.ralrano.receivers;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.LogicUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GikooJPushReceiver extends BroadcastReceiver {
	private ActivityManager mActivityManager;

	@Override
	public void onReceive(Context context, Intent intent) {
		mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			// 接收到了 registration id;
			if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			}
			// 接收到消息;
			else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
				
			}
			// 接收到通知;
			else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {	
			}
			// 用户点击通知;
			else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {	
				final String key = JPushInterface.EXTRA_EXTRA;	
				String jpushInfo = null;
				// Same as looking up that one key; jpushInfo stays null if the key is absent.
				for (String tmpKey : bundle.keySet()) {
					if (tmpKey.equals(key)) jpushInfo = bundle.getString(tmpKey);
				}
				
				if (isMPSRunningInForeground()) {	
					String runningName = getMPSRunningActivityName();
					Intent alertIntent = new Intent(context, GikooJPushAlert.class);
					alertIntent.putExtra("jpush_info", jpushInfo);
					alertIntent.putExtra("running_name", runningName);
					// A receiver's context is not an Activity, so starting an activity from it
					// requires FLAG_ACTIVITY_NEW_TASK.
					alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(alertIntent);
				} else {
					// Only this branch checks for null. The foreground branch passes null on, and
					// the alert activity then finishes at once.
					if (jpushInfo != null) {
						JSONObject jsonObj = null;
						try {
							jsonObj = new JSONObject(jpushInfo.trim());
						} catch (JSONException e) {
							// On a parse failure jsonObj stays null and is still passed to
							// doJPushAlert.
							e.printStackTrace();
						}
						LogicUtils.getInstance().doJPushAlert(context, jsonObj, null);
					}
				}
			}
			// 用户收到到RICH PUSH CALLBACK;
			else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
			}
		}
	}
	
	/**
	 * 判断当前应用程序处于前台还是后台
	 */
	private boolean isMPSRunningInForeground() {
		// Asks for just one task, the most recent, whose top activity decides foreground.
		List<ActivityManager.RunningTaskInfo> taskInfo = mActivityManager.getRunningTasks(1);
		if (taskInfo != null && taskInfo.size() > 0) {
			ComponentName cn = taskInfo.get(0).topActivity;
			if (cn != null) {
				String currentPackage = cn.getPackageName();
				if (currentPackage.equals(AppConfig.getPackage())) {
					return true;
				}
			}
		}
		return false;
	}
	
	private String getMPSRunningActivityName() {
		String runningName = null;
		List<ActivityManager.RunningTaskInfo> taskInfo = mActivityManager.getRunningTasks(1);
		if(taskInfo != null && taskInfo.size() > 0) {
			ComponentName cn = taskInfo.get(0).topActivity;
			if(cn != null) {
				String className = cn.getClassName();	
				if(className != null) {
					// Example: "a.b.ui.MainActivity" gives "MainActivity". With no dot,
					// lastIndexOf returns -1, the index becomes 0 and the whole name is kept.
					int index = className.lastIndexOf(".") + 1;
					runningName = className.substring(index);
				}
			}
		}
		return runningName;
	}

}
