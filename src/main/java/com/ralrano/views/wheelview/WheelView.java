/*
 * Draws the numbers of a NumericWheelAdapter around a current index and turns vertical drags into
 * index changes. mScrollOffset holds the drag not yet turned into whole steps and shifts the
 * drawing, so items follow the finger; each full item height moves the index by one through
 * setCurrentItem, which wraps on a cyclic wheel, stops at the ends otherwise, and tells every
 * listener of a change. Lifting the finger drops the leftover offset, so the wheel snaps to the
 * current item.
 */
package com.ralrano.views.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical number picker: the current item sits in the middle with its label, its neighbours
 * above and below. Dragging moves one item per item height; a cyclic wheel wraps at its ends.
 */
public class WheelView extends View {

	private NumericWheelAdapter mAdapter;
	private int mCurrentItem;
	private int mVisibleItems = 5;
	private boolean mCyclic;
	private String mLabel;
	private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();

	private final Paint mItemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mCurrentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * 40 dp in pixels; both the measured height and the drag step use it.
	 */
	private final int mItemHeight;
	private float mLastY;
	private float mScrollOffset;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mItemHeight = (int) (40 * density);
		mItemPaint.setTextSize(16 * density);
		mItemPaint.setColor(Color.GRAY);
		mItemPaint.setTextAlign(Paint.Align.CENTER);
		mCurrentPaint.set(mItemPaint);
		mCurrentPaint.setTextSize(20 * density);
		mCurrentPaint.setColor(Color.BLACK);
	}

	public void setAdapter(NumericWheelAdapter adapter) {
		mAdapter = adapter;
		int count = adapter != null ? adapter.getItemsCount() : 0;
		// A shorter range (fewer days in the month) keeps the current item inside it.
		if (mCurrentItem >= count) {
			// Example: going from 31 items to 30 with index 30 current sets it to 29, and an empty
			// range sets 0; listeners are not told of this change.
			mCurrentItem = Math.max(0, count - 1);
		}
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		mCyclic = cyclic;
		invalidate();
	}

	public void setLabel(String label) {
		mLabel = label;
		invalidate();
	}

	public void setVisibleItems(int count) {
		mVisibleItems = count;
		requestLayout();
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	public void setCurrentItem(int index) {
		if (mAdapter == null || mAdapter.getItemsCount() == 0) {
			return;
		}
		int count = mAdapter.getItemsCount();
		if (index < 0 || index >= count) {
			if (!mCyclic) {
				return;
			}
			// With 12 items, -1 becomes 11 and 13 becomes 1; the second modulo turns Java's
			// negative remainder positive.
			index = ((index % count) + count) % count;
		}
		// Setting the current index again fires no listener and skips the redraw.
		if (index != mCurrentItem) {
			int old = mCurrentItem;
			mCurrentItem = index;
			for (OnWheelChangedListener listener : mChangingListeners) {
				listener.onChanged(this, old, index);
			}
			invalidate();
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.add(listener);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = resolveSize(mItemHeight * mVisibleItems, heightMeasureSpec);
		// Four digits plus the label, measured in the current item's larger text and doubled.
		int width = resolveSize((int) mCurrentPaint.measureText("0000" + (mLabel != null ? mLabel : "")) * 2,
				widthMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mAdapter == null || mAdapter.getItemsCount() == 0) {
			return;
		}
		int count = mAdapter.getItemsCount();
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f + mScrollOffset;
		// One extra item on each side, so items entering from an edge are already drawn while
		// dragging: 5 visible items draw offsets -3 to 3.
		int half = mVisibleItems / 2 + 1;
		for (int i = -half; i <= half; i++) {
			int index = mCurrentItem + i;
			if (index < 0 || index >= count) {
				if (!mCyclic) {
					continue;
				}
				index = ((index % count) + count) % count;
			}
			Paint paint = i == 0 ? mCurrentPaint : mItemPaint;
			String text = mAdapter.getItem(index);
			if (i == 0 && mLabel != null) {
				text = text + mLabel;
			}
			// Subtracting half of ascent plus descent centres the glyphs on the row's middle
			// rather than putting the baseline there.
			float y = centerY + i * mItemHeight - (paint.ascent() + paint.descent()) / 2;
			canvas.drawText(text, centerX, y, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mAdapter == null) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = event.getY();
			// Keeps a scrolling parent from taking over the vertical drag.
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			mScrollOffset += event.getY() - mLastY;
			mLastY = event.getY();
			// Dragging down brings the items above into the middle.
			int steps = (int) (mScrollOffset / mItemHeight);
			// Example with 40-pixel items: a 90-pixel downward drag gives 2 steps, moves the index
			// back by two and leaves 10 pixels of offset.
			if (steps != 0) {
				int before = mCurrentItem;
				setCurrentItem(mCurrentItem - steps);
				// At a non-cyclic end the index cannot move, so the offset resets to 0 instead of
				// growing past the edge.
				mScrollOffset = before != mCurrentItem ? mScrollOffset - steps * mItemHeight : 0;
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mScrollOffset = 0;
			invalidate();
			break;
		}
		return true;
	}
}
