/*
 * Provides a shared click debounce, dp-to-pixel conversion and a relative-time formatter for
 * server timestamps.
 */
package com.ralrano.utils;

import android.content.Context;
import android.os.SystemClock;

/**
 * 通用工具
 */
public class GKUtils {

	/** 两次点击的最小间隔(毫秒) */
	private static final long CLICK_INTERVAL = 500;
	private static long lastClickTime = -1;

	/**
	 * 距上一次点击不足CLICK_INTERVAL时返回true，调用方据此忽略这次点击
	 */
	public static synchronized boolean isFastDoubleClick() {
		long now = SystemClock.elapsedRealtime();
		// Only accepted clicks move lastClickTime, so clicks at 0, 300 and 600 ms return false,
		// true, false. elapsedRealtime is unaffected by changes to the wall clock.
		if (lastClickTime >= 0 && now - lastClickTime < CLICK_INTERVAL) {
			return true;
		}
		lastClickTime = now;
		return false;
	}

	public static float convertDpToPixel(Context context, float dp) {
		// For example, 10 dp at a density of 2.0 gives 20 px.
		return dp * context.getResources().getDisplayMetrics().density;
	}

	/**
	 * 把服务器时间(yyyy-MM-dd HH:mm:ss)显示为：刚刚、N分钟前、N小时前、N天前（一周内），更早的显示日期；
	 * 不能解析时原样返回
	 */
	public static String getFormatDate(Context context, String serverTime) {
		if (GeneralTools.isEmpty(serverTime)) {
			return "";
		}
		// A T date-time separator is turned into a space first. A negative result is treated as
		// unparsable.
		long time = GeneralTools.convertStr2Millis(serverTime.replace('T', ' '));
		if (time < 0) {
			return serverTime;
		}
		// A time in the future gives negative minutes and shows as just now. 150 minutes gives 150
		// / 60 = 2 hours ago.
		long minutes = (System.currentTimeMillis() - time) / 60000;
		if (minutes < 1) {
			return context.getString(ralrano.core.R.string.time_just_now);
		} else if (minutes < 60) {
			return context.getString(ralrano.core.R.string.time_minutes_ago, minutes);
		} else if (minutes < 24 * 60) {
			return context.getString(ralrano.core.R.string.time_hours_ago, minutes / 60);
		} else if (minutes < 7 * 24 * 60) {
			return context.getString(ralrano.core.R.string.time_days_ago, minutes / (24 * 60));
		}
		return serverTime.substring(0, Math.min(10, serverTime.length()));
	}
}
