/*
 * Gates a ViewPager's touch handling on one flag: when it is off, touches are neither intercepted
 * nor consumed, so child views still get them.
 */
package com.ralrano.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be turned off; the pages then move only through setCurrentItem.
 */
public class MyViewPager extends ViewPager {

	private boolean mScrollble = true;

	public MyViewPager(Context context) {
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollble(boolean scrollble) {
		mScrollble = scrollble;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The short-circuit keeps the superclass from seeing the event at all while swiping is
		// off.
		return mScrollble && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mScrollble && super.onTouchEvent(ev);
	}
}
