/*
 * Opens one segment of a PDF for viewing. It resolves the segment's file name from the params and
 * restores the last cached segment and page when no callback is given. If an encrypted copy exists
 * it is decrypted; otherwise the file is downloaded, encrypted, then decrypted. The decrypted file
 * goes to MPSPDFPager through an ACTION_VIEW intent, after which the calling activity may be
 * finished with a slide transition and the optional OpenedListener notified. Manlist content lives
 * in its own preferences file keyed by package and pdf id, and errors surface as one-button alert
 * dialogs.
 */
package com.ralrano.model.media;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

import com.ralrano.download.DownloadManager;
import com.ralrano.download.DownloadService;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKSDCardUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import ralrano.core.R;
import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.conceal.ConcealListener;
import ralrano.core.conceal.ConcealUtil;

import java.io.File;
import java.io.IOException;

import org.ebookdroid.ui.viewer.PDFConfig;

/**
 * @description: PDF打开类
 */
public class PDFOpenHelper {

	/**
	 * Shared by every call and reassigned on each download; the synchronized openDocument methods
	 * serialize that assignment on the class lock.
	 */
	private static DownloadManager mDownloadManager;
	/**
	 * Relative to the external storage root; the plain download and its "encrypt-" prefixed copy
	 * both resolve inside this folder.
	 */
	public static final String PDF_SAVE_PATH = "Android/data/" + AppConfig.getPackage() + "/files/pdf/";
	
	/**
	 * Appended to the base URL to form the pdf_cache.pref keys that openDocument reads for the
	 * last segment index and page.
	 */
	public static final String SUFFIX_INDEX = "_suffix_index";
	public static final String SUFFIX_PAGE = "_suffix_page";
	
	/**
	 * Passes a null listener, so this overload always restores the cached segment and page and
	 * resets the slide mode.
	 */
	public static synchronized void openDocument(final Context context, 
		final PDFParams params, final boolean closeBaseContext, final Activity shouldCloseActicity, 
		final PDFConfig.Direct direct) {
		
		openDocument(context, params, closeBaseContext, shouldCloseActicity, direct, null);
	}
	
	/**
	 * A non-null listener suppresses the cache restore, so the caller's segment index and page are
	 * used as given.
	 */
	public static synchronized void openDocument(final Context context, final PDFParams params, 
		final boolean closeBaseContext, final Activity shouldCloseActicity, 
		final PDFConfig.Direct direct, final OpenedListener listener) {
		
		if (listener == null) {
			//恢复上次缓存的节和页
			SharedPreferences preference = context.getSharedPreferences("pdf_cache.pref", Context.MODE_PRIVATE);
			
			// Missing keys default to 0, so a first open starts at segment 0, page 0.
			int cacheIndex = preference.getInt(params.getBaseUrl() + SUFFIX_INDEX, 0);
			int cachePage = preference.getInt(params.getBaseUrl() + SUFFIX_PAGE, 0);
			
			params.setSegmentIndex(cacheIndex);
			params.setSegmentPage(cachePage);
			//防止上一个pdf的设置影响到当前pdf
			PDFConfig.currentSlideMode = PDFConfig.Direct.None;
		} 
		// Example: with three entries in the detail list and segment index 5, get throws, the
		// exception is only logged and name stays null.
		String name = null;
		try{
			name = params.getManlist().getDetail().get(params.getSegmentIndex());
		}catch(Exception e){
			e.printStackTrace();
		}
		// If the segment lookup failed, name stays null and the open fails with a message. Both
		// paths must stay under the pdf folder before any read or download starts.
		File encryptedFile = new File(Environment.getExternalStorageDirectory(), PDF_SAVE_PATH + "encrypt-" + name);
		// Resolving both paths rejects a name such as "../x" that would escape the pdf folder.
		if (name == null || !isInPdfFolder(encryptedFile) 
				|| !isInPdfFolder(new File(Environment.getExternalStorageDirectory(), PDF_SAVE_PATH + name))) {
			showDialog(context, R.string.pdf_download_failed);
			return;
		}
		//如果本地文件存在	 
		if (encryptedFile.exists()) {
			
			final DecryptListener decryptListener = new DecryptListener(
				context, params, closeBaseContext, 
				shouldCloseActicity, direct, listener);
			
			ConcealUtil concealUtil = new ConcealUtil(context, decryptListener);
			concealUtil.decryptFile(encryptedFile);
			
		} else {
			// The SD card is checked only on the download path; reading an existing encrypted file
			// skips this check.
			if (!GKSDCardUtils.isSDCardAvailable()) {
				showDialog(context, R.string.pdf_sdcard_disable);
				return;
			} 

			// The download URL is the manlist prefix, a slash and the segment name.
			final String host = params.getManlist().getPre();
			//否则下载
			mDownloadManager = DownloadService.getDownloadManager(context); 
			final MPSWaitDialog dialog = new MPSWaitDialog(context, 
				R.string.pdf_dialog_loading, false, null);
			dialog.show();
			//添加至下载
			try { 
				// The download target is the unencrypted path that was validated above.
				final File target = new File(Environment.getExternalStorageDirectory(), PDF_SAVE_PATH + name);
				mDownloadManager.addNewDownload(host + "/" + name, 
						name, target.getAbsolutePath(), true, false, 
						new RequestCallBack<File>() {
					@Override
					public void onLoading(long total, long current,
							boolean isUploading) { 
						super.onLoading(total, current, isUploading);
					}
					
					@Override
					public void onSuccess(ResponseInfo<File> responseInfo) {
						// The wait dialog is dismissed first, then the downloaded file is
						// encrypted; EncryptListener then decrypts it and opens the viewer.
						try {
							dialog.dismiss();
							//对文件进行加密
							final EncryptListener encryptListener = new EncryptListener(
								context, params, closeBaseContext, 
								shouldCloseActicity, direct, listener);
							ConcealUtil concealUtil = new ConcealUtil(context, encryptListener);
							concealUtil.encryptFile(target);
							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					@Override
					public void onFailure(HttpException error, String msg) {
						try {
							dialog.dismiss();
							// A failed download also drops the stored manlist entry for this pdf
							// id before the error dialog is shown.
							removeSavedManlistContent(context, params.getPdfId());
							showDialog(context, R.string.pdf_download_failed);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} catch (DbException e) {
				// No callback will run when the download cannot be queued, so the wait dialog must
				// be dismissed here.
				e.printStackTrace();
				dialog.dismiss();
				showDialog(context, R.string.pdf_download_failed);
			} 
		} 		
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. The trailing separator
	 * keeps a sibling such as "pdf2" from matching. An IOException counts as outside the folder.
	 */
	private static boolean isInPdfFolder(final File file) {
		try {
			File base = new File(Environment.getExternalStorageDirectory(), PDF_SAVE_PATH).getCanonicalFile();
			return file.getCanonicalPath().startsWith(base.getPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * @description: 如果上一个打开的是activity就关闭之
	 * @param shouldCloseActicity
	 */
	private static synchronized void closeBaseActivity(final PDFConfig.Direct direct, final Activity shouldCloseActicity) {
		// overridePendingTransition is called before finish; Direct.None, or any other value,
		// keeps the default transition. Any exception, including a null activity, is only logged.
		try {
			if (direct == PDFConfig.Direct.ToPrevious) {
				shouldCloseActicity.overridePendingTransition(
					com.ralrano.phone.crtc.R.anim.pdf_slide_left_in, com.ralrano.phone.crtc.R.anim.pdf_slide_right_out);
			} else if (direct == PDFConfig.Direct.ToNext) {
				shouldCloseActicity.overridePendingTransition(
					com.ralrano.phone.crtc.R.anim.pdf_slide_right_in, com.ralrano.phone.crtc.R.anim.pdf_slide_left_out);
			}
			shouldCloseActicity.finish();	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void saveManlistContent(final Context context, 
		final String pdfId, final String manlistContent) {

		// Manlist content is kept apart from pdf_cache.pref, keyed by package name and pdf id;
		// commit writes synchronously.
		SharedPreferences preference = context.getSharedPreferences(
				"pdf_manlist.pref", Context.MODE_PRIVATE);
		final String key = AppConfig.getPackage() + "." + pdfId;
		preference.edit().putString(key, manlistContent).commit();
	}

	public static String getManlistContent(final Context context, final String pdfId) {
		
		SharedPreferences preference = context.getSharedPreferences(
				"pdf_manlist.pref", Context.MODE_PRIVATE);
		final String key = AppConfig.getPackage() + "." + pdfId;
		// Returns null when nothing was saved for this pdf id.
		return preference.getString(key, null);
	}
	
	public static void removeSavedManlistContent(final Context context, final String pdfId){
		SharedPreferences preference = context.getSharedPreferences(
				"pdf_manlist.pref", Context.MODE_PRIVATE);
		final String key = AppConfig.getPackage() + "." + pdfId; 
		preference.edit().remove(key).commit();
	}
	
	/**
	 * Builds a one-button alert from a string resource; the confirm button only dismisses it.
	 */
	public static void showDialog(final Context context, final int messageId){
		MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(context);
		builder.setTitle(R.string.dialog_general_title);
		builder.setMessage(messageId);
		builder.setOnPositiveClickListener(
				R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener(){
			@Override
			public void onPositiveClick(Dialog dialog) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	/**
	 * Same alert as the resource-id overload, but with literal message text.
	 */
	public static void showDialog(final Context context, final String message){
		MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(context);
		builder.setTitle(R.string.dialog_general_title);
		builder.setMessage(message);
		builder.setOnPositiveClickListener(
				R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener(){
			@Override
			public void onPositiveClick(Dialog dialog) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	/**
	 * @description:  解密
	 */
	static class DecryptListener implements ConcealListener {

		/**
		 * Holds the openDocument arguments so the viewer can be started once decryption completes.
		 */
		private Context context;
		private PDFParams params;
		private boolean closeBaseContext;
		private Activity shouldCloseActicity;
		private PDFConfig.Direct direct;
		private OpenedListener listener;
		
		public DecryptListener(final Context context, final PDFParams params, 
				final boolean closeBaseContext, final Activity shouldCloseActicity, 
				final PDFConfig.Direct direct, final OpenedListener listener) {
			this.context = context;
			this.params = params;
			this.closeBaseContext = closeBaseContext;
			this.shouldCloseActicity = shouldCloseActicity;
			this.direct = direct;
			this.listener = listener;
		}

		@Override
		public void onStart() {
		}

		@Override
		public void onCompleted(File decryptFile) {
			
			// The decrypted file travels as the intent's data Uri, with the params as the
			// "pdf_params" extra, and the viewer is started from the supplied context.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(decryptFile));
			intent.setClass(context, MPSPDFPager.class);
			intent.putExtra("pdf_params", params);
			context.startActivity(intent);
			// The previous activity is finished only after the viewer has been started, and only
			// when closing was requested and an activity was given.
			if (closeBaseContext && shouldCloseActicity != null) {
				closeBaseActivity(direct, shouldCloseActicity);
			}
			if (listener != null) {
				listener.opened();
			}
			
		}

		@Override
		public void onError() {
		}
		
	}
	
	/**
	 * @description: 加密
	 */
	static class EncryptListener implements ConcealListener {

		/**
		 * Carries the same arguments as DecryptListener so that decryption can follow on from
		 * encryption.
		 */
		private Context context;
		private PDFParams params;
		private boolean closeBaseContext;
		private Activity shouldCloseActicity;
		private PDFConfig.Direct direct;
		private OpenedListener listener;
		
		public EncryptListener(final Context context, final PDFParams params, 
				final boolean closeBaseContext, final Activity shouldCloseActicity, 
				final PDFConfig.Direct direct, final OpenedListener listener) {
			this.context = context;
			this.params = params;
			this.closeBaseContext = closeBaseContext;
			this.shouldCloseActicity = shouldCloseActicity;
			this.direct = direct;
			this.listener = listener;
		}

		@Override
		public void onStart() {
		}

		@Override
		public void onCompleted(File encryptFile) {

			// The encrypted result is passed straight to a new decryption with the original
			// arguments, joining the path an existing file takes.
			final DecryptListener decryptListener = new DecryptListener(
				context, params, closeBaseContext, 
				shouldCloseActicity, direct, listener);
			ConcealUtil concealUtil = new ConcealUtil(context, decryptListener);
			concealUtil.decryptFile(encryptFile);
			
		}

		@Override
		public void onError() {
		}
		
	}
	
	/**
	 * Passing an implementation also makes openDocument keep the caller's segment position rather
	 * than the cached one.
	 */
	public interface OpenedListener{
		
		void opened();
	}
}
