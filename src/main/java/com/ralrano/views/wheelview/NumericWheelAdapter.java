package com.ralrano.views.wheelview;

/**
 * The numbers from min to max as wheel items, each formatted with an optional format.
 */
public class NumericWheelAdapter {

	private final int mMinValue;
	private final int mMaxValue;
	private final String mFormat;

	public NumericWheelAdapter(int minValue, int maxValue) {
		this(minValue, maxValue, null);
	}

	public NumericWheelAdapter(int minValue, int maxValue, String format) {
		mMinValue = minValue;
		mMaxValue = maxValue;
		mFormat = format;
	}

	public int getItemsCount() {
		return mMaxValue - mMinValue + 1;
	}

	public String getItem(int index) {
		int value = mMinValue + index;
		return mFormat != null ? String.format(mFormat, value) : Integer.toString(value);
	}
}
