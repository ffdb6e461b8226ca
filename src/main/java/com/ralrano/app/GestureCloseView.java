/*
 * Lets the user close a screen by dragging its single content view to the right.
 * onInterceptTouchEvent watches each gesture and takes it over once the finger moves right past
 * the touch slop and more sideways than vertically. onTouchEvent then moves the content with the
 * finger and, on release, either animates it off the right edge and calls onClosed, or moves it
 * back to zero. Nothing happens until addOneView sets the content, or while disabled.
 */
package com.ralrano.app;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * 手势返回：向右拖动页面内容，松手时超过结束偏移则滑出并回调onClosed，否则弹回
 */
public class GestureCloseView extends FrameLayout {

	public interface MyGestureViewChanged {
		void onClosed();
	}

	private MyGestureViewChanged mChanged;
	private View mContentView;
	private boolean mEnable = true;
	/**
	 * Divisor of the close threshold; values below 1 are stored as 1.
	 */
	private int mScale = 1;
	private final int mTouchSlop;
	private float mDownX, mDownY;
	private boolean mDragging;

	public GestureCloseView(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMyGestureViewChanged(MyGestureViewChanged changed) {
		mChanged = changed;
	}

	public void addOneView(View view) {
		mContentView = view;
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * 结束偏移比例：松手时偏移超过 宽度/(2*scale) 即关闭
	 */
	public void setAsGestureViewScale(int scale) {
		mScale = scale > 0 ? scale : 1;
	}

	public void setGestureViewEnable(boolean enable) {
		mEnable = enable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!mEnable || mContentView == null) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - mDownX;
			// Only a rightward move counts: dx must pass the slop and beat the vertical distance,
			// e.g. 30px right and 10px down starts a drag.
			if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
				mDragging = true;
			}
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mEnable || mContentView == null) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			return true;
		case MotionEvent.ACTION_MOVE:
			// Leftward moves are clamped to zero so the content never moves left of its start.
			mContentView.setTranslationX(Math.max(0, ev.getX() - mDownX));
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			// Threshold is width/(2*scale): on a 1080px view, scale 1 needs more than 540px and
			// scale 2 more than 270px.
			if (mContentView.getTranslationX() > getWidth() / (2f * mScale)) {
				mContentView.animate().translationX(getWidth()).withEndAction(new Runnable() {
					@Override
					public void run() {
						if (mChanged != null) {
							mChanged.onClosed();
						}
					}
				}).start();
			} else {
				mContentView.animate().translationX(0).start();
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
