/*
 * Runs a daily reminder. When the alarm fires, it fetches the user's ongoing tasks and may post a
 * notification, then re-arms the alarm for the next occurrence of a stored minute-of-day. After a
 * reboot it only re-arms. setRingTime schedules a one-shot broadcast aimed back at this receiver,
 * so each firing schedules the next one. getTaskDatas sends a GET request and turns the task count
 * and first title into text for showNotification. The goAsync PendingResult must be finished on
 * every path: success, error and no network.
 */
package com.ralrano.receivers;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.model.main.MPSMainPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.JSONDataConverter;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import io.vov.vitamio.R;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlarmsReceiver extends BroadcastReceiver {

	/**
	 * The same action string filters onReceive and is set on the PendingIntent in setRingTime, so
	 * the two must stay identical.
	 */
	public static final String ACTION_ALARM_RECEIVER = "com.ralrano.phone.crtc.action.alarm.receiver";
	/**
	 * Also passed as the request tag to AppConfig.getRequestHelper.
	 */
	public static final String TAG = AlarmsReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ACTION_ALARM_RECEIVER.equals(action)) {
			// The task fetch is asynchronous; rescheduling proceeds without waiting for it, and
			// goAsync keeps the process and the alarm's wake lock until the fetch has answered.
			getTaskDatas(context, goAsync());
			setRingTime(context);
		} else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			// Alarms registered with AlarmManager are cleared on reboot, so the schedule is
			// rebuilt here without a task fetch.
			setRingTime(context);
		} 
	}
	
	private void setRingTime(Context context)
	{
		// 存储的是一天中的分钟数
		int alarmTime = Preferences.getInt("my_alarm_id", -1);
		// -1 means no reminder time has been stored; nothing is scheduled.
		if(alarmTime != -1)
		{
			Calendar c = Calendar.getInstance();
			
			// Example: a stored value of 510 gives hour 510/60 = 8 and minute 510%60 = 30, so
			// 08:30:00.000 today.
			c.set(Calendar.HOUR_OF_DAY, alarmTime/60);
			c.set(Calendar.MINUTE,alarmTime%60);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			
			// If that time has passed it moves to tomorrow. When the alarm fires at 08:30,
			// re-arming runs a few milliseconds later, so the next alarm lands on 08:30 the
			// following day.
			if (c.getTimeInMillis() < System.currentTimeMillis()) {
				c.add(Calendar.DAY_OF_MONTH, 1);
			}

			Intent ringIntent = new Intent(context, AlarmsReceiver.class);
			ringIntent.setAction(ACTION_ALARM_RECEIVER);
			// Request code 0 with the same component and action yields a matching PendingIntent,
			// so a later set replaces the pending alarm rather than adding another.
			PendingIntent pi = PendingIntent.getBroadcast(context, 0, ringIntent, 0);
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// set is one-shot; repetition comes only from re-arming in onReceive and on boot.
			alarmManager.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
		}
	}
	
	private void showNotification(Context context, String data)
	{
		NotificationManager mNotifMan = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Defaults to true when the preference was never written.
		boolean alarmable = Preferences.getBoolean("can_alarm", true);
        if(alarmable){  //允许才进行
			Notification n = new Notification();
			n.flags |= Notification.FLAG_SHOW_LIGHTS;
			n.flags |= Notification.FLAG_AUTO_CANCEL;
			n.defaults = Notification.DEFAULT_ALL;
			n.when = System.currentTimeMillis();
			n.icon = R.drawable.ic_launcher;
			n.tickerText = data;
  
			Intent intent = new Intent(context, MPSMainPager.class);
			PendingIntent pi = PendingIntent.getActivity(context,0,intent,0);
  
			n.contentIntent = pi;
			n.extras.putString(Notification.EXTRA_TITLE, context.getString(com.zf.myzxing.R.string.app_name));
			n.extras.putString(Notification.EXTRA_TEXT, data);
			//id相同的通知会覆盖前一个
			mNotifMan.notify(n.icon,n);
        }
	}
	
	private void getTaskDatas(final Context context, final PendingResult result)
	{
		if(GeneralTools.isNetworkConnected())
		{
			Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					// The raw response is reshaped by the converter; a null result skips the
					// notification.
					JSONObject jsonObj = JSONDataConverter.convertTaskAndHistoryJson(response);
					GeneralTools.dazhi("闹钟获取的任务列表---->" + jsonObj);
					
					if(jsonObj != null)
					{
						// A missing or zero count means no notification.
						int count = jsonObj.optInt("count");
						if(count > 0)
						{
							String title = "";
							JSONArray jsonArr = jsonObj.optJSONArray("results");
							if(jsonArr != null)
							{
								// Only the first result's title is used in the text.
								JSONObject obj = jsonArr.optJSONObject(0);
								 
								title = obj.optString("title");
							}
							if(TextUtils.isEmpty(title))
							{
								showNotification(context, context.getString(ralrano.core.R.string.alarm_clock_worn1));
							}
							else
							{
								String sInfoFormat = context.getString(ralrano.core.R.string.alarm_clock_worn);
								// Arguments are passed as title then count, and the format
								// string's placeholders must take them in that order.
								String sFinalInfo = String.format(sInfoFormat, title, count);
								showNotification(context, sFinalInfo);
							}
						} 
					}
					// The result is finished whether or not a notification was shown.
					result.finish();
				} 
				
			};
			
			Response.ErrorListener error = new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					result.finish();
				}
				
			};
			
			VolleyRequestHelper mRequestHelper = AppConfig.getRequestHelper(TAG);
			mRequestHelper.getJSONObject4Get(AppConfig.getHostV2()+"notification/learner/usertask/ongoing-plan/?count=6&cat_id=", 180000, true, success, error);
		}
		else
		{
			// Without a network the broadcast ends at once and no notification is posted.
			result.finish();
		}
	}
}
