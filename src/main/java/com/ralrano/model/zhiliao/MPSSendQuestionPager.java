/*
 * Hosts the three steps of sending a question in one container and moves between them on requests
 * from the steps through the callback interface. It also turns a picked image into a resized,
 * upright copy for step 1. Reply mode opens directly at step 1 with the reply id, and otherwise it
 * opens at step 0 with the keywords. All three fragments are created up front and kept in
 * mFragments by step index, and mCurrentStepIndex records which step is shown and sets the
 * direction of the animation. The callbacks from the steps either switch steps, pass data to step
 * 0, or close the activity, setting RESULT_OK only when a send has completed.
 */
package com.ralrano.model.zhiliao;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.ralrano.app.BaseActivity;
import com.ralrano.persistence.Constants;
import com.ralrano.phone.crtc.R;
import com.ralrano.utils.GKImageUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.ThumbnailTools;

import ralrano.core.imgresizer.ImageResizer;
import ralrano.core.imgresizer.opers.ResizeMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MPSSendQuestionPager extends BaseActivity implements MPSSendQuestionFragment1.SendQuestionCallback{
	public static final int ADD_IMAGE_CODE = 0;
	
	/**
	 * The chosen image's file path, replaced by the path of the saved resized copy once the save
	 * succeeds.
	 */
	private String mRealPath = null;
	
	private int mCurrentStepIndex;
	
	private List<Fragment> mFragments = new ArrayList<Fragment>();
	private String mSavedDescription;
	
	private boolean mReplyMode = false;
	private int mReply_id = -1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_super_create_content_pager);
		// The list order fixes the step indexes used everywhere below: 0, 1 and 2.
		mFragments.add(new MPSSendQuestionFragment1());
		mFragments.add(new MPSSendQuestionFragment2());
		mFragments.add(new MPSSendQuestionFragment3());
		mReplyMode = getIntent().getBooleanExtra("reply_mode", false);
		mReply_id = getIntent().getIntExtra("reply_id", -1);
		Fragment fragment = null;
		Bundle bundle = null;
		if (mReplyMode) {
			fragment = mFragments.get(1);
			bundle = new Bundle();
			bundle.putBoolean("reply_mode", mReplyMode);
			bundle.putInt("reply_id", mReply_id);
			fragment.setArguments(bundle);
			mCurrentStepIndex = 1;
		}else {
			String keyWords = getIntent().getStringExtra("keywords");
			fragment = mFragments.get(0);
			bundle = new Bundle();
			bundle.putString("keywords", keyWords);
			fragment.setArguments(bundle);
			mCurrentStepIndex = 0;
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.create_content_frame, fragment);
        ft.commit();
	}
	
	private void switchToFragment(int to) {
		Fragment newF = mFragments.get(to);
		// The transaction is built before showFragment updates mCurrentStepIndex, so the animation
		// direction compares the target with the old step.
		FragmentTransaction ft = getFragmentTransaction(to);
		// The lifecycle methods are called directly because hiding a fragment does not pause or
		// resume it.
		mFragments.get(mCurrentStepIndex).onPause();
		if (newF.isAdded()) {
			newF.onResume();
		} else {
			ft.add(R.id.create_content_frame, newF);
		}
		showFragment(to);
		ft.commit();
	}
	
	private void showFragment(int to) {
		for (int i = 0;i < mFragments.size(); i++){
			Fragment fragment = mFragments.get(i);
			// Each fragment gets its own committed show or hide transaction, and mCurrentStepIndex
			// changes only after the loop, so every transaction in it uses the same animation
			// direction.
			FragmentTransaction ft = getFragmentTransaction(to);
			if (to == i) {
				ft.show(fragment);
			} else {
				ft.hide(fragment);
			}
			ft.commit();
		}
		mCurrentStepIndex = to;
	}
	
	private FragmentTransaction getFragmentTransaction(int to) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// A move forward slides in from the right; a move back or to the same step slides in from
		// the left. For example, a move from 0 to 2 uses right-in and left-out.
		if (to > mCurrentStepIndex) {
			ft.setCustomAnimations(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_left_out_3s);
		} else {
			ft.setCustomAnimations(R.anim.v4_anim_left_in_3s, R.anim.v4_anim_right_out_3s);
		}
		return ft;
	}
	
	
	private void exitSendQuestionPager(boolean refreshData) {
		if (refreshData) {
			Intent intent = new Intent();
			// Without this call the activity keeps the default result, RESULT_CANCELED, so the
			// caller can tell that nothing was sent.
			setResult(RESULT_OK, intent);
		}
		finish();
		// Called after finish so that the exit animation replaces the default one.
		overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_bottom_out_3s);
	}
	
	
	@Override
	public void onBackPressed() {
		exitSendQuestionPager(false);
	}

	@Override
	public void onSendCanceled() {
		exitSendQuestionPager(false);
	}

	@Override
	public void onSendCompleted() {
		exitSendQuestionPager(true);
	}

	@Override
	public void onFragmentSwitch(int to) {
		switchToFragment(to);
	}

	@Override
	public void onDescriptionChanged(String description) {
		MPSSendQuestionFragment1 frg1 = (MPSSendQuestionFragment1) mFragments.get(0);
		if (frg1 != null) {
			frg1.setDescriptionInfo(description);
		}
	}

	@Override
	public void onMavenChanged(List<JSONObject> mavenInfo) {
		MPSSendQuestionFragment1 frg1 = (MPSSendQuestionFragment1) mFragments.get(0);
		if (frg1 != null) {
			frg1.setMavenInfo(mavenInfo);
		}
	}
	
	public String getSavedDescription() {
		return mSavedDescription;
	}

	public void setSavedDescription(String description) {
		mSavedDescription = description;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ADD_IMAGE_CODE:				// 添加图片
			if (resultCode == RESULT_OK) {
				try {
					Uri uri = data.getData();
					if (uri != null) {
						// A content URI is looked up through MediaStore, and a file URI gives its
						// decoded path. Any other scheme leaves no path.
						mRealPath = null;
						if (uri.toString().startsWith("content://")) {
							mRealPath = getImageRealPath(uri);
						}else if (uri.toString().startsWith("file://")) {
							mRealPath = uri.getPath();
						}
						// Only the text after the last dot is checked, without regard to case:
						// "/sdcard/a.PNG" gives "PNG" and passes. A path without a dot yields the
						// whole path and no path yields "", and both are rejected.
						String suffix = mRealPath == null ? "" : mRealPath.substring(mRealPath.lastIndexOf(".") + 1);
						if (! suffix.equalsIgnoreCase("jpg") && ! suffix.equalsIgnoreCase("png")
								&& ! suffix.equalsIgnoreCase("jpeg")) {
							GeneralTools.showToast(MPSSendQuestionPager.this, getString(ralrano.core.R.string.super_send_question_not_picture));
							return;
						}
						if (mRealPath != null) {
							File file = new File(mRealPath);
							if (!file.exists()) {
								GeneralTools.showToast(MPSSendQuestionPager.this, ralrano.core.R.string.mps_qa_pic_not_exist);
								return;
							}
							// 计算获得要压缩的图片大小
							int reqWidth = GeneralTools.getScreenWidth(this);
							int reqHeight = GeneralTools.getScreenHeight(this);
							
							// 获取图片本身的大小
							BitmapFactory.Options option = new BitmapFactory.Options();
							// This pass only reads the image bounds, so the full image is not
							// loaded into memory.
							option.inJustDecodeBounds = true;
							BitmapFactory.decodeFile(mRealPath, option);
							// 获取图片原始宽/高
							int originalWidth = option.outWidth;
							int originalHeight = option.outHeight;
							// 获取宽和高的比例
							double multipleWidth = (double) originalWidth / reqWidth;
							double multipleHeight = (double) originalHeight / reqHeight;
							
							Bitmap compressedImage = null;
							
							// The image is fitted along the side that overflows the screen more.
							// For example, a 4000x3000 image on a 1080x1920 screen gives ratios of
							// 3.70 and 1.56, so it is fitted to width.
							if (multipleWidth > multipleHeight) {
								// 宽的压缩比例大于高的，则按照宽的比例压缩，否则按照高的比例压缩
								compressedImage = ImageResizer.resize(file, reqWidth, reqHeight, ResizeMode.FIT_TO_WIDTH);
							}else {
								compressedImage = ImageResizer.resize(file, reqWidth, reqHeight, ResizeMode.FIT_TO_HEIGHT);
							}
							
							// 判断图片是否经过了旋转，如果旋转了则还原图片
							int roateDegree = GKImageUtils.getImageRoateDegree(mRealPath);
							
							if (compressedImage != null) {
								Bitmap newBitmap = compressedImage;
								// 因为压缩过的图片会没有旋转角度，因此要手动旋转。
								if (roateDegree != 0) {
									newBitmap = GKImageUtils.rotateImage(roateDegree, compressedImage);
								}
								// The copy is saved in the private images folder under the
								// original file name.
								String dstPath = GKImageUtils.saveBitmap(newBitmap, Constants.GIKOO_PRIVATE_DIR + "images/", file.getName());
								mRealPath = dstPath;
								if (!GeneralTools.isEmpty(dstPath)) {
									// The flag is 1 only when the resized copy was saved; when
									// resizing returned null, 0 is passed with the original path.
									setImageDescription(1);
								}
							}else {
								setImageDescription(0);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;

		default:
			break;
		}
	}

	
	private void setImageDescription(int isOriginal) {
		// Step 1 receives the image path first, and then gets the thumbnail for inline display.
		MPSSendQuestionFragment2 frg2 = (MPSSendQuestionFragment2) mFragments.get(1);
		if (frg2 != null) {
			frg2.addNewSelectedImage(mRealPath, isOriginal);
		}
		
		// A 480x320 thumbnail is requested. A bitmap returned at once is inserted below, and the
		// callback inserts one that arrives later.
		Bitmap bitmap = ThumbnailTools.getInstance().loadImageThumbnail(ThumbnailTools.ThumbnailType.Image, mRealPath, 480, 320, new ThumbnailTools.LoadThumbnailCallBack() {
			
			@Override
			public void onLoad(final Bitmap bitmap, final String iconPath) {
				MPSSendQuestionFragment2 frg2 = (MPSSendQuestionFragment2) mFragments.get(1);
				if (frg2 != null) {
					frg2.insertIntoEditText(bitmap, mRealPath);
				}
			}
			
		});
		if (bitmap != null) {
			MPSSendQuestionFragment2 fragment = (MPSSendQuestionFragment2) mFragments.get(1);
			if (fragment != null) {
				fragment.insertIntoEditText(bitmap, mRealPath);
			}
		}
		
	}
	
	
	private String getImageRealPath(Uri uri) {
		String path = null;
		ContentResolver resolver = getContentResolver();
		Cursor cursor = resolver.query(uri, null, null, null, null);
		// Returns null when the query gives no rows or no path column. The cursor is closed in every
		// case where one was returned.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
			path = index < 0 ? null : cursor.getString(index);
		}
		if (cursor != null) {
			cursor.close();
		}
		return path;
	}
	
	
}
