package com.ralrano.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Sends an invitation text to a phone number through the SMS app.
 */
public class InviteTools {

	public static void inviteStep2(String phone, String message, Context context) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
		intent.putExtra("sms_body", message);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
