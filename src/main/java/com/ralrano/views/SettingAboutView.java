/*
 * Inflates the about screen layout into itself and turns a tap on the title's left button into
 * onBackClick, when a listener is set.
 */
package com.ralrano.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.ralrano.phone.crtc.R;

/**
 * 设置 - 关于我们
 */
public class SettingAboutView extends RelativeLayout implements View.OnClickListener {

	private OnAboutComponentClickListener mListener;

	public interface OnAboutComponentClickListener {
		public void onBackClick();
	}

	public void setOnAboutComponentClickListener(OnAboutComponentClickListener listener) {
		mListener = listener;
	}

	public SettingAboutView(Context context) {
		this(context, null);
	}

	public SettingAboutView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SettingAboutView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Attaching to this view makes the inflated layout a child of this RelativeLayout, which
		// lets findViewById on this view find the button.
		LayoutInflater.from(context).inflate(R.layout.v4_setting_about, this, true);
		findViewById(R.id.setting_about_title_leftbtn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (mListener != null) {
			mListener.onBackClick();
		}
	}
}
