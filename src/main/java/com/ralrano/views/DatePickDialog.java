/*
 * A bottom-anchored dialog with three linked wheels for year, month and day. It reports the picked
 * date as 1-based numbers through DatePickDialogListener. onCreate fixes the year range, then
 * builds the wheels from today's date, then wires the listeners, and that order matters because
 * the year adapter reads END_YEAR. Whenever the year or month wheel moves, the day wheel's adapter
 * is rebuilt with 28, 29, 30 or 31 entries. The year bounds are static and so shared by every
 * instance.
 */
package com.ralrano.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralrano.phone.crtc.R;
import com.ralrano.utils.GKUtils;
import com.ralrano.views.wheelview.NumericWheelAdapter;
import com.ralrano.views.wheelview.OnWheelChangedListener;
import com.ralrano.views.wheelview.WheelView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class DatePickDialog extends Dialog implements
		DialogInterface.OnKeyListener, android.view.View.OnClickListener {
	
	private Context mContext;
	protected DatePickDialogListener mListener;

	protected WheelView mWheelYear;
	protected WheelView mWheelMonth;
	protected WheelView mWheelDay;
	protected TextView mCancelTv;
	protected TextView mConfirmTv;

	/**
	 * Months with 31 days and months with 30 days, as strings compared against the 1-based month.
	 * February (2) is in neither list and falls through to the leap-year branch.
	 */
	protected static final String[] monthsBig = new String[] { "1", "3", "5",
			"7", "8", "10", "12" };
	protected static final String[] monthsLittle = new String[] { "4", "6", "9",
			"11" };
	protected static final List<String> monthsBigList = Arrays
			.asList(monthsBig);
	protected static final List<String> monthsLittleList = Arrays
			.asList(monthsLittle);
	
	/**
	 * START_YEAR is the year at wheel index 0. END_YEAR is replaced in initDatas with the current
	 * year plus END_YEAR_GROW before any wheel is built.
	 */
	protected static int START_YEAR = 1969, END_YEAR = 1969;
	protected static int END_YEAR_GROW = 10;


	public DatePickDialog(Context context, DatePickDialogListener listener) {
		super(context);
		mContext = context;
		mListener = listener;
	}

	private void initViews() {
		mWheelYear = (WheelView) findViewById(R.id.wv_year);
		mWheelMonth = (WheelView) findViewById(R.id.wv_month);
		mWheelDay = (WheelView) findViewById(R.id.wv_day);
		mCancelTv = (TextView) findViewById(R.id.cancel_tv);
		mConfirmTv = (TextView) findViewById(R.id.confirm_tv);

		// 时间
		Calendar calendar = Calendar.getInstance();
		// Calendar.MONTH is 0-based, which matches the month wheel's index directly.
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		
		mWheelYear.setCyclic(true);
		mWheelYear.setAdapter(new NumericWheelAdapter(START_YEAR, END_YEAR));
		mWheelYear.setLabel(mContext.getString(ralrano.core.R.string.year));
		// Wheel index is the year minus START_YEAR. Index 5, for example, stands for START_YEAR +
		// 5.
		mWheelYear.setCurrentItem(year - START_YEAR);

		mWheelMonth.setCyclic(true);
		mWheelMonth.setAdapter(new NumericWheelAdapter(1, 12, "%02d"));
		mWheelMonth.setLabel(mContext.getString(ralrano.core.R.string.month));
		mWheelMonth.setCurrentItem(month);

		// Calendar.MONTH 从0开始
		if (monthsBigList.contains(String.valueOf(month + 1))) {
			mWheelDay.setAdapter(new NumericWheelAdapter(1, 31));
		} else if (monthsLittleList.contains(String.valueOf(month + 1))) {
			mWheelDay.setAdapter(new NumericWheelAdapter(1, 30));
		} else {
			// Gregorian leap rule: a year divisible by 4 is leap unless it is divisible by 100,
			// and then it is leap only if also divisible by 400.
			if (((year % 4 == 0) && (year % 100 != 0)) || (year % 400 == 0)) {
				mWheelDay.setAdapter(new NumericWheelAdapter(1, 29));
			} else {
				mWheelDay.setAdapter(new NumericWheelAdapter(1, 28));
			}
		}
		mWheelDay.setLabel(mContext.getString(ralrano.core.R.string.day));
		// Day wheel indices start at 0 for day 1.
		mWheelDay.setCurrentItem(day - 1);
	}

	protected void bindViews() {
		mCancelTv.setOnClickListener(this);
		mConfirmTv.setOnClickListener(this);

		// A year change matters only for February, but the day adapter is rebuilt for any month so
		// it always matches the current pair.
		OnWheelChangedListener wheelListener_year = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				int year_num = newValue + START_YEAR;
				// 判断大小月及是否闰年,用来确定"日"的数据
				if (monthsBigList.contains(String.valueOf(mWheelMonth
						.getCurrentItem() + 1))) {
					mWheelDay.setAdapter(new NumericWheelAdapter(1, 31));
				} else if (monthsLittleList.contains(String
						.valueOf(mWheelMonth.getCurrentItem() + 1))) {
					mWheelDay.setAdapter(new NumericWheelAdapter(1, 30));
				} else {
					if (((year_num % 4 == 0) && (year_num % 100 != 0))
							|| (year_num % 400 == 0)) {
						mWheelDay.setAdapter(new NumericWheelAdapter(1, 29));
					} else {
						mWheelDay.setAdapter(new NumericWheelAdapter(1, 28));
					}
				}
			}
		};

		// Converts the new 0-based index to a month number and reads the year from the year
		// wheel's current index to apply the leap rule.
		OnWheelChangedListener wheelListener_month = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				int month_num = newValue + 1;
				// 判断大小月及是否闰年,用来确定"日"的数据
				if (monthsBigList.contains(String.valueOf(month_num))) {
					mWheelDay.setAdapter(new NumericWheelAdapter(1, 31));
				} else if (monthsLittleList
						.contains(String.valueOf(month_num))) {
					mWheelDay.setAdapter(new NumericWheelAdapter(1, 30));
				} else {
					if (((mWheelYear.getCurrentItem() + START_YEAR) % 4 == 0 && (mWheelYear
							.getCurrentItem() + START_YEAR) % 100 != 0)
							|| (mWheelYear.getCurrentItem() + START_YEAR) % 400 == 0) {
						mWheelDay.setAdapter(new NumericWheelAdapter(1, 29));
					} else {
						mWheelDay.setAdapter(new NumericWheelAdapter(1, 28));
					}
				}
			}
		};

		mWheelYear.addChangingListener(wheelListener_year);
		mWheelMonth.addChangingListener(wheelListener_month);
	}

	@Override
	public void onClick(View v) {
		if (GKUtils.isFastDoubleClick()) {
			return;
		}
		
		// The dialog dismisses before the listener is told, for both cancel and confirm.
		if (v == mCancelTv) {
			dismiss();
			if (null != mListener) {
				mListener.cancel();
			}
		} else if (v == mConfirmTv) {
			dismiss();
			if (null != mListener) {
				// Converts the wheel indices back to real values: year is index + START_YEAR, and
				// month and day are index + 1.
				int year = mWheelYear.getCurrentItem() + START_YEAR;
				int month = mWheelMonth.getCurrentItem() + 1;
				int day = mWheelDay.getCurrentItem() + 1;
				mListener.confirm(year, month, day);
			}
		}
	}


	public interface DatePickDialogListener {
		/** 取消按钮点击监听器 */
		void cancel();

		/**
		 * 
		 * @param year
		 *            picked year
		 * @param month
		 *            picked month
		 * @param day
		 *            picked day
		 */
		void confirm(int year, int month, int day);
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.v4_date_pick);
		setCanceledOnTouchOutside(true);
		setOnKeyListener(this);
		int screenWidth = ((Activity) mContext).getWindowManager()
				.getDefaultDisplay().getWidth();

		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Full screen width and content height. Together with bottom gravity, this makes the
		// dialog sit along the bottom edge.
		params.width = screenWidth;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		Window w = getWindow();
		w.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
		w.setAttributes(params);
		w.setGravity(Gravity.BOTTOM);
		w.setWindowAnimations(R.style.AddUserAndGroupAnimator);

		// initDatas must run before initViews, because the year adapter and the initial year index
		// use END_YEAR.
		initDatas();

		initViews();
		bindViews();
	}
	
	protected void initDatas() {
		int year =  Calendar.getInstance().get(Calendar.YEAR);
		// Because END_YEAR is static, each dialog's onCreate resets it for every instance.
		END_YEAR = END_YEAR_GROW + year;
	}

	
	/**
	 * 键盘监听
	 */
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// 拦截返回键抬起事件
		if (KeyEvent.KEYCODE_BACK == keyCode
				&& KeyEvent.ACTION_UP == event.getAction()) {
			// The back-key release is consumed, so back does not cancel. An outside touch still
			// can, because setCanceledOnTouchOutside is true.
			return true;
		}
		return false;
	}


	public interface OnDialogCancelListener {
		/** 取消按钮点击监听器 */
		void onCancel();
	}

}
