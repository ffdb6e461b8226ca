package com.ralrano.model.media;

import android.graphics.Matrix;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.ralrano.app.BaseActivity;
import com.ralrano.app.MPSApplication;
import com.ralrano.phone.crtc.R;

/**
 * @description: 查看图片：双指缩放、拖动，单击关闭。image_type为1时image_path是网络地址，否则是本地路径
 */
public class MPSGestureImagePager extends BaseActivity {

	private final Matrix mMatrix = new Matrix();
	private ImageView mImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gesture_image_pager);
		String path = getIntent().getStringExtra("image_path");
		if (getIntent().getIntExtra("image_type", 1) != 1) {
			path = "file://" + path;
		}
		mImageView = (ImageView) findViewById(R.id.gesture_image);
		MPSApplication.getImageLoader().displayImage(path, mImageView);
		final ScaleGestureDetector scale = new ScaleGestureDetector(this,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Scales around the pinch focus so that point stays under the fingers; a factor of
				// 1.1 enlarges the current view by 10%.
				mMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
						detector.getFocusX(), detector.getFocusY());
				mImageView.setImageMatrix(mMatrix);
				return true;
			}
		});
		final GestureDetector gesture = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				finish();
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// Scroll distances run opposite to the finger's movement, hence the negation:
				// dragging right gives a negative dx and moves the image right.
				mMatrix.postTranslate(-dx, -dy);
				mImageView.setImageMatrix(mMatrix);
				return true;
			}
		});
		mImageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 首次触摸时从居中显示切换为矩阵变换
				if (mImageView.getScaleType() != ImageView.ScaleType.MATRIX) {
					// Copies the matrix the current scale type produced, so switching to MATRIX
					// doesn't make the image jump.
					mMatrix.set(mImageView.getImageMatrix());
					mImageView.setScaleType(ImageView.ScaleType.MATRIX);
				}
				scale.onTouchEvent(event);
				// Drag and tap detection is skipped while a pinch runs, so two-finger moves don't
				// also pan the image or close the screen.
				if (!scale.isInProgress()) {
					gesture.onTouchEvent(event);
				}
				// Consuming every event keeps the gesture stream, including later moves, coming to
				// this view.
				return true;
			}
		});
	}
}
