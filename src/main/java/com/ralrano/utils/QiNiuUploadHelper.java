/*
 * Runs one upload per call: onStart fires at once, Qiniu's progress fraction is forwarded as a
 * whole percent, and the completion handler ends with onCompletion, onCancelled or onError. A
 * fresh UploadManager is built for each upload, so a change to the host override property applies
 * to the next upload.
 */
package com.ralrano.utils;

import com.qiniu.android.common.FixedZone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.ralrano.oem.controller.BaseConfig;

import org.json.JSONObject;

/**
 * Uploads a local file to Qiniu storage with a token from the server. The upload host follows the
 * same setting that points the app's hosts elsewhere; the file's url comes back in the reply that
 * the token's policy asks for.
 */
public class QiNiuUploadHelper {

	private static QiNiuUploadHelper mInstance;

	public static synchronized QiNiuUploadHelper getInstance() {
		if (mInstance == null) {
			mInstance = new QiNiuUploadHelper();
		}
		return mInstance;
	}

	private UploadManager manager() {
		Configuration.Builder builder = new Configuration.Builder();
		String host = System.getProperty(BaseConfig.HOST_OVERRIDE_PROPERTY);
		if (host != null && host.length() > 0) {
			builder.zone(new FixedZone(new String[]{host.replaceFirst("^https?://", "").replaceFirst("/$", "")}))
					.useHttps(host.startsWith("https"));
		}
		return new UploadManager(builder.build());
	}

	public void upload(String localPath, String key, String token, final UploadCallback callback) {
		callback.onStart();
		UploadOptions options = new UploadOptions(null, null, false, new UpProgressHandler() {
			@Override
			public void progress(String key, double percent) {
				// Qiniu reports a fraction from 0 to 1; the cast truncates, so 0.999 shows as 99.
				callback.onProgress((int) (percent * 100));
			}
		}, null);
		manager().put(localPath, key, token, new UpCompletionHandler() {
			@Override
			public void complete(String key, ResponseInfo info, JSONObject response) {
				// A reply with no JSON body counts as an error even when the status is OK, and a
				// body without "url" gives an empty string.
				if (info.isOK() && response != null) {
					callback.onCompletion(response.optString("url"));
				} else if (info.isCancelled()) {
					callback.onCancelled();
				} else {
					callback.onError();
				}
			}
		}, options);
	}

	public interface UploadCallback {
		void onStart();

		void onProgress(int percent);

		void onError();

		void onCancelled();

		void onCompletion(String refUrl);
	}
}
