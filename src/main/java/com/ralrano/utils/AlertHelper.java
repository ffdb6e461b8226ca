/*
 * Builds and immediately shows one-button and two-button dialogs. Each shorter overload fills its
 * missing arguments with null and ends in the fullest show1BAlert or show2BAlert. Those turn each
 * text argument into a string through text() before handing it to the dialog builder.
 */
package com.ralrano.utils;

import android.content.Context;

import ralrano.core.R;
import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;

/**
 * 一个、两个按钮的提示框。文字参数可以是字符串资源 id（Integer）或 String；
 * 为 null 时按钮用“确定”/“取消”，标题用“提示”。监听为 null 时点击按钮直接关闭。
 */
public class AlertHelper {

	public static void show1BAlert(Context context, Object msg) {
		// For example, show1BAlert(ctx, "Saved") shows the dialog_general_title title, the message
		// "Saved" and a confirm button with no listener.
		show1BAlert(context, msg, null, null, null);
	}

	public static void show1BAlert(Context context, Object msg, MPSAlertInterface.PositiveClickListener listener) {
		show1BAlert(context, msg, listener, null, null);
	}

	public static void show1BAlert(Context context, Object msg, MPSAlertInterface.PositiveClickListener listener,
			Object buttonText) {
		show1BAlert(context, msg, listener, buttonText, null);
	}

	public static void show1BAlert(Context context, Object msg, MPSAlertInterface.PositiveClickListener listener,
			Object buttonText, Object title) {
		MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(context);
		builder.setTitle(text(context, title, R.string.dialog_general_title));
		// The message default id is 0, so a null msg leaves the message null instead of loading a
		// resource.
		builder.setMessage(text(context, msg, 0));
		builder.setOnPositiveClickListener(text(context, buttonText, R.string.dialog_btn_confirm), listener);
		builder.create().show();
	}

	public static void show2BAlert(Context context, Object msg, MPSAlertInterface.PositiveClickListener listener) {
		show2BAlert(context, msg, listener, null, null, null, null);
	}

	public static void show2BAlert(Context context, Object msg, MPSAlertInterface.PositiveClickListener listener,
			Object positiveText, Object negativeText) {
		// The negative button gets no listener and the title falls back to the default.
		show2BAlert(context, msg, listener, positiveText, null, negativeText, null);
	}

	public static void show2BAlert(Context context, Object msg, MPSAlertInterface.PositiveClickListener positiveListener,
			Object positiveText, MPSAlertInterface.NegativeClickListener negativeListener, Object negativeText,
			Object title) {
		MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(context);
		builder.setTitle(text(context, title, R.string.dialog_general_title));
		builder.setMessage(text(context, msg, 0));
		builder.setOnPositiveClickListener(text(context, positiveText, R.string.dialog_btn_confirm), positiveListener);
		builder.setOnNegativeClickListener(text(context, negativeText, R.string.dialog_btn_cancel), negativeListener);
		builder.create().show();
	}

	/** Integer 为字符串资源 id；null 时用 defaultId（为 0 则为 null） */
	private static String text(Context context, Object value, int defaultId) {
		// This test comes before the null test so that an Integer is read as a resource id rather
		// than printed. An int resource id passed in is autoboxed to Integer here.
		if (value instanceof Integer) {
			return context.getString((Integer) value);
		}
		if (value != null) {
			// Any other non-null object, such as a StringBuilder, is shown through toString().
			return value.toString();
		}
		return defaultId == 0 ? null : context.getString(defaultId);
	}
}
