/*
 * Downloads one URL to a file on a new thread per request and reports progress, success and
 * failure to the caller's xUtils callback on the main thread. addNewDownload creates the parent
 * folder and calls onStart on the caller's thread before the worker starts. download can resume a
 * partial file with an HTTP Range header. After onStart each download ends in one posted onSuccess
 * or onFailure.
 */
package com.ralrano.download;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * @description: 下载管理：在后台线程把文件下载到目标路径，回调在主线程执行
 */
public class DownloadManager {

	/**
	 * Handler on the main looper, so every callback runs on the UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	DownloadManager() {
	}

	/**
	 * @param autoResume 目标文件已有部分内容时，从断点继续下载
	 */
	public void addNewDownload(final String url, final String fileName, final String target,
			final boolean autoResume, final boolean autoRename, final RequestCallBack<File> callback) throws DbException {
		final File targetFile = new File(target);
		File dir = targetFile.getParentFile();
		// Throws before onStart when the parent folder is missing and cannot be created.
		if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
			throw new DbException("cannot create " + dir);
		}
		callback.onStart();
		new Thread(new Runnable() {
			@Override
			public void run() {
				download(url, targetFile, autoResume, callback);
			}
		}, "download-" + fileName).start();
	}

	private void download(String url, File target, boolean autoResume,
			final RequestCallBack<File> callback) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Resume starts at the existing file length, e.g. a 4096-byte partial file sends
			// Range: bytes=4096-.
			long done = autoResume && target.isFile() ? target.length() : 0;
			if (done > 0) {
				conn.setRequestProperty("Range", "bytes=" + done + "-");
			}
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
				fail(callback, new HttpException(code + " " + conn.getResponseMessage()));
				return;
			}
			// A 200 reply carries the whole file, so the count restarts and the file is
			// overwritten instead of appended.
			if (code == HttpURLConnection.HTTP_OK) {
				done = 0;
			}
			// Total is the bytes already on disk plus this response's length, e.g. 4096 + 6000 =
			// 10096 for a 206 reply.
			final long total = done + conn.getContentLength();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(target, done > 0);
			try {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) != -1; ) {
					out.write(buf, 0, n);
					done += n;
					final long current = done;
					// Progress is posted after each read of up to 8 KB with a final copy of the
					// count, since done keeps changing.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onLoading(total, current, false);
						}
					});
				}
			} finally {
				in.close();
				out.close();
			}
			final File result = target;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					callback.onSuccess(new ResponseInfo<File>(result));
				}
			});
		} catch (Exception e) {
			// Any exception, including I/O during the copy, is reported as an HttpException
			// carrying its text.
			fail(callback, new HttpException(String.valueOf(e)));
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void fail(final RequestCallBack<File> callback, final HttpException error) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onFailure(error, error.getMessage());
			}
		});
	}
}
