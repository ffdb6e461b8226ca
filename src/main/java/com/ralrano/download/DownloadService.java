/*
 * Holds one DownloadManager for the whole process: the first getDownloadManager call starts this
 * service and creates the manager, and later calls return the same one. onBind returns null, so
 * clients cannot bind.
 */
package com.ralrano.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * @description: 下载服务，持有全局唯一的下载管理器
 */
public class DownloadService extends Service {

	private static DownloadManager DOWNLOAD_MANAGER;

	public static synchronized DownloadManager getDownloadManager(Context appContext) {
		if (DOWNLOAD_MANAGER == null) {
			appContext.startService(new Intent(appContext, DownloadService.class));
			DOWNLOAD_MANAGER = new DownloadManager();
		}
		return DOWNLOAD_MANAGER;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
