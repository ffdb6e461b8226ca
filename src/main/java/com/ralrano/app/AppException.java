/*
 * Wraps a caught exception together with a category code (unknown, HTTP or JSON) and maps each
 * code to a string resource id for messages. Instances come only from init, because the
 * constructor is private.
 */
package com.ralrano.app;

import android.util.Log;

import ralrano.core.R;

import java.util.HashMap;
import java.util.Map;

public class AppException extends Exception {
	private static final long serialVersionUID = -4929477420850826935L;
	public static final String TAG = AppException.class.getSimpleName();
	

	public enum ExceCode {
		UNKNOWN, HTTP, JSON
	}

	private ExceCode mExceCode;

	/**
	 * All three codes map to test_failed_answer, so every code yields that same resource id.
	 */
	static Map<ExceCode, Integer> mExceCodeMsg = new HashMap<ExceCode, Integer>();
	static {
		mExceCodeMsg.put(ExceCode.UNKNOWN, R.string.test_failed_answer);
		mExceCodeMsg.put(ExceCode.HTTP, R.string.test_failed_answer);
		mExceCodeMsg.put(ExceCode.JSON, R.string.test_failed_answer);

	}

	public ExceCode getExceCode() {
		return mExceCode;
	}

	public int getExceMessageResId() {
		// Unboxing the map value throws if the code is null, so init must be given a non-null
		// code.
		return mExceCodeMsg.get(mExceCode);
	}

	private AppException(ExceCode exceCode, Exception e) {
		super(e);
		this.mExceCode = exceCode;
	}

	public static AppException init(ExceCode exceCode, Exception e) {
		return new AppException(exceCode, e);
	}

	/**
	 * Only UNKNOWN prints the full wrapped stack trace. Other codes log one verbose line with the
	 * code and the message resource id as a number.
	 */
	public void printStackTrace() {
		if (mExceCode == ExceCode.UNKNOWN) {
			super.printStackTrace();
		} else {
			Log.v(TAG, "[Exception] Code=" + mExceCode + " ,Message=" + mExceCodeMsg.get(mExceCode));
		}
	}

}
