/*
 * Reports true only when external storage is mounted with read and write access.
 */
package com.ralrano.utils;

import android.os.Environment;

/**
 * SD卡工具
 */
public class GKSDCardUtils {

	public static boolean isSDCardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
