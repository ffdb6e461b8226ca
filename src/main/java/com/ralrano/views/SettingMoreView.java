/*
 * Builds the system-settings screen and wires its controls. A back button is reported through
 * OnMoreComponentClickListener, a switch stores the can_download flag in Preferences, and two
 * buttons each open a confirm dialog before deleting folders and clearing preference files. All
 * setup runs once in initComponents, reached through the constructor chain, which also fills a
 * label with the external storage's free and total size. The recursive helpers delete and
 * deleteDir do the file removal, handling children before their parent.
 */
package com.ralrano.views;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrano.oem.controller.AppConfig;
import com.ralrano.phone.crtc.R;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.Preferences;

import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.UISwitchButton;

import java.io.File;
import java.text.DecimalFormat;

public class SettingMoreView extends RelativeLayout implements
		View.OnClickListener {
	public static final String TAG = SettingMoreView.class.getSimpleName();

	private Context mContext;

	private ImageView mTitleLeftBtn;
	private TextView mTitleCenterText;
	private RelativeLayout mInvitePasswordArea;
	private TextView mClearDownloadBtn;
	private TextView mClearCacheBtn;
	private TextView mSdcardStroage;
	private UISwitchButton m2G3GSwitchBtn;

	/**
	 * Receives the back-button click. It stays null until setOnMoreComponentClickListener is
	 * called, and back clicks are dropped while it is null.
	 */
	private OnMoreComponentClickListener mListener;

	public void setOnMoreComponentClickListener(
			OnMoreComponentClickListener listener) {
		mListener = listener;
	}

	/**
	 * Each shorter constructor forwards to the three-argument one, so inflation and wiring run
	 * once however the view is built.
	 */
	public SettingMoreView(Context context) {
		this(context, null);
	}

	public SettingMoreView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SettingMoreView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initComponents(context);
	}

	/**
	 * Must run before anything else uses the view fields, since they are all looked up here. The
	 * inflate call attaches the layout to this view, which is why findViewById on this view finds
	 * the children.
	 */
	private void initComponents(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.v4_setting_more, this, true);

		mContext = context;

		mTitleLeftBtn = (ImageView) findViewById(R.id.setting_more_title_leftbtn);
		mTitleCenterText = (TextView) findViewById(R.id.setting_more_title_centertext);
		mInvitePasswordArea = (RelativeLayout) findViewById(R.id.setting_invite_psd_layout);
		mClearDownloadBtn = (TextView) findViewById(R.id.setting_clear_download_layout);
		mClearCacheBtn = (TextView) findViewById(R.id.setting_clear_cache_layout);
		mSdcardStroage = (TextView) findViewById(R.id.setting_sdcard_stroage);
		m2G3GSwitchBtn = (UISwitchButton) findViewById(R.id.setting_2g3g_download_switch);

		mTitleLeftBtn.setOnClickListener(this);
		mInvitePasswordArea.setOnClickListener(this);
		mClearDownloadBtn.setOnClickListener(this);
		mClearCacheBtn.setOnClickListener(this);

		mTitleCenterText.setText(ralrano.core.R.string.setting_system);
		// The switch starts from the stored can_download value, or false when nothing is stored.
		// The listener is attached only after setChecked, so restoring the value does not pass
		// through it and write it back.
		boolean downloadable = Preferences.getBoolean("can_download", false);
		m2G3GSwitchBtn.setChecked(downloadable);
		m2G3GSwitchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Preferences.putBoolean("can_download", isChecked);
			}
		});
		setSdcardStroageInfo();
	}

	@Override
	public void onClick(View v) {
		// A click flagged by GKUtils.isFastDoubleClick does nothing. Views are matched by identity
		// against the fields set in initComponents.
		if (!GKUtils.isFastDoubleClick()) {
			if (v == mTitleLeftBtn) {
				if (mListener != null) {
					mListener.onBackClick();
				}
			} else if (v == mInvitePasswordArea) {
			} else if (v == mClearDownloadBtn) {
				showClearDownloadDialog();
			} else if (v == mClearCacheBtn) {
				showClearCacheDialog();
			}
		}
	}

	/**
	 * Nothing is deleted until the positive button is pressed. The dialog is dismissed first; then
	 * three folders on external storage are removed and media_progress.pref is emptied.
	 */
	private void showClearDownloadDialog() {
		MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(mContext);
		builder.setTitle(ralrano.core.R.string.dialog_general_title);
		builder.setMessage(ralrano.core.R.string.setting_clear_download_worn);
		builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm,
				new MPSAlertInterface.PositiveClickListener() {

					@Override
					public void onPositiveClick(Dialog dialog) {
						dialog.dismiss();
						// One try covers every step, so an exception in any step skips the rest. A
						// folder that fails to delete only makes deleteDir return false, and that
						// result is ignored here.
						try {
							String MEDIA_SAVE_PATH = "Android/data/"
									+ AppConfig.getPackage() + "/files/media/";
							File file = new File(Environment
									.getExternalStorageDirectory(),
									MEDIA_SAVE_PATH);
							deleteDir(file);

							file = new File(
									Environment.getExternalStorageDirectory(),
									"gikoo/pdf_cache/");
							deleteDir(file);

							String PDF_SAVE_PATH = "Android/data/"
									+ AppConfig.getPackage() + "/files/pdf/";
							file = new File(
									Environment.getExternalStorageDirectory(),
									PDF_SAVE_PATH);
							deleteDir(file);

							SharedPreferences sharedPreferences = mContext.getSharedPreferences(
									"media_progress.pref",
									Context.MODE_PRIVATE);
							sharedPreferences.edit().clear()
									.commit();

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

		builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel,
				new MPSAlertInterface.NegativeClickListener() {

					@Override
					public void onNegativeClick(Dialog dialog) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * Wider than the download clear. It removes the whole gikoo folder from getFile, which
	 * includes the gikoo/pdf_cache folder the other dialog deletes. It also empties the default
	 * shared preferences and media_progress.pref.
	 */
	private void showClearCacheDialog() {
		MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(mContext);
		builder.setTitle(ralrano.core.R.string.dialog_general_title);
		builder.setMessage(ralrano.core.R.string.setting_clear_cache_worn);
		builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm,
				new MPSAlertInterface.PositiveClickListener() {

					@Override
					public void onPositiveClick(Dialog dialog) {
						dialog.dismiss();
						try {
							delete(getFile());
							SharedPreferences mStateSharePreferences = PreferenceManager
									.getDefaultSharedPreferences(mContext);
							// clear() removes every key in the default preferences file, not only
							// cache-related ones.
							mStateSharePreferences.edit().clear().commit();

							SharedPreferences sharedPreferences = mContext.getSharedPreferences(
									"media_progress.pref",
									Context.MODE_PRIVATE);
							sharedPreferences.edit().clear()
									.commit();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

		builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel,
				new MPSAlertInterface.NegativeClickListener() {

					@Override
					public void onNegativeClick(Dialog dialog) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * 递归删除文件
	 * 
	 * @param file
	 */
	public void delete(File file) {
		// A path that is neither a file nor a directory, such as one that does not exist, passes
		// both checks and nothing happens. Delete results are ignored, so a child that stays
		// behind makes the parent's final delete fail silently.
		if (file.isFile()) {
			file.delete();
			return;
		}

		if (file.isDirectory()) {
			File[] childFile = file.listFiles();
			// A null listing (unreadable directory) or an empty one goes straight to deleting the
			// directory itself.
			if (childFile == null || childFile.length == 0) {
				file.delete();
				return;
			}
			for (File f : childFile) {
				delete(f);
			}
			file.delete();
		}
	}

	/**
	 * 获取文件
	 * */
	public File getFile() {

		// SD卡根目录
		File sdCardDir = Environment.getExternalStorageDirectory();
		// gikoo根目录
		String rootPath = sdCardDir.getPath() + "/gikoo";
		// Only builds the File. The folder is not created or checked here, and delete copes with
		// it being absent.
		return new File(rootPath);
	}

	/**
	 * Returns false at the first child that cannot be deleted, leaving later siblings and the
	 * directory in place. For example, with children a and b, if a fails then b is never tried. On
	 * a plain file it skips the loop and returns that file's delete result.
	 */
	private boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			// dir.list() can return null for an unreadable directory; then only dir.delete() below
			// is tried.
			String[] children = dir.list();
			for (int i = 0; children != null && i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}

	public interface OnMoreComponentClickListener {
		public void onBackClick();
	}

	/**
	 * 设置sd卡信息
	 */
	private void setSdcardStroageInfo() {
		// When external storage is not mounted, the label shows the sd_unmount string instead of
		// sizes.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File filePath = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(filePath.getPath());
			long blockSize = stat.getBlockSize();
			float totalBlocks = stat.getBlockCount();
			// Sizes are in binary gigabytes with one decimal. A 4096-byte block size and 2,621,440
			// blocks give 10,737,418,240 bytes, and dividing by 1024 three times gives 10.0.
			float totalGbSize = (blockSize * totalBlocks) / 1024f / 1024 / 1024;
			DecimalFormat df = new DecimalFormat("#0.0");
			String totalGbSizeStr = df.format(totalGbSize);
			long availableBlocks = stat.getAvailableBlocks();
			// The label reads available/total, for example "3.2G/10.0G".
			String availableGbSizeStr = df
					.format(availableBlocks * blockSize / 1024f / 1024 / 1024);
			mSdcardStroage.setText(availableGbSizeStr + "G" + "/"
					+ totalGbSizeStr + "G");
		} else {
			mSdcardStroage.setText(ralrano.core.R.string.sd_unmount);
		}

	}

}
