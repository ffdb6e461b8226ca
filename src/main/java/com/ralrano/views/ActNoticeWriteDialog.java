/*
 * A write-in dialog for a short text notice that caps input at 140 weighted characters and shows
 * how many remain. Typing runs through the TextWatcher, which trims overflow, refreshes the
 * remaining-count label and turns the done button on or off. The close and done buttons hand the
 * dialog to the caller's listeners, and the dialog dismisses itself only when no listener was
 * given. The views are looked up in onCreate, so the watcher and click handling depend on onCreate
 * having run first.
 */
package com.ralrano.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrano.phone.crtc.R;
import com.ralrano.utils.GKUtils;

public class ActNoticeWriteDialog extends Dialog implements
		DialogInterface.OnKeyListener, android.view.View.OnClickListener {

	private Context mContext;
	private OnCloseListener mCloseListener;
	private OnDoneListener mDoneListener;

	private ImageView mCloseBtn;
	private ImageView mDoneBtn;
	private EditText mInputEdit;
	private TextView mInputCountTip;
	// 标题
	private TextView feedBackTitleTv;
	private String mDialogTitle;
	private String mHintText;

	/**
	 * Static, so every instance shares this main-thread Handler; it is used only to delay the
	 * close callback.
	 */
	private static android.os.Handler mHandler = new android.os.Handler();

	// 文本字数最大
	private final int MAX_COUNT = 140;

	/**
	 * Title and hint may each be a string resource id (Integer) or a String. Any other type, or
	 * null, leaves the field null, so no title or hint text is shown.
	 */
	public ActNoticeWriteDialog(Context context, OnCloseListener closeListener,
			OnDoneListener doneListener, Object title, Object hintTxt) {
		super(context, R.style.MPS_AlertDialogTheme);
		mContext = context;
		if (null != title) {
			if (title instanceof Integer) {
				mDialogTitle = context.getResources().getString(
						(Integer) title);
			} else if (title instanceof String) {
				mDialogTitle = (String) title;
			}
		}
		if (null != hintTxt) {
			if (hintTxt instanceof Integer) {
				mHintText = context.getResources().getString(
						(Integer) hintTxt);
			} else if (hintTxt instanceof String) {
				mHintText = (String) hintTxt;
			}
		}
		mCloseListener = closeListener;
		mDoneListener = doneListener;
	}

	/**
	 * Runs after every edit. It cuts the text back to the limit and then syncs the counter and the
	 * done button with what remains.
	 */
	private TextWatcher mTextWatcher = new TextWatcher() {
		private int editStart;
		private int editEnd;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// The cursor position is captured first, so that trimming removes the characters typed
			// just before the cursor rather than the end of the text.
			editStart = mInputEdit.getSelectionStart();
			editEnd = mInputEdit.getSelectionEnd();

			// 先去掉监听器，否则会出现栈溢出
			mInputEdit.removeTextChangedListener(mTextWatcher);

			// 注意这里只能每次都对整个EditText的内容求长度，不能对删除的单个字符求长度
			while (calculateLength(s.toString()) > MAX_COUNT) { // 当输入字符个数超过限制的大小时，进行截断操作
				// Removes one character before the cursor each pass, plus any selected range,
				// until the weighted length fits. For example, if 141 CJK characters are present
				// with the cursor at the end, one pass removes the last character and leaves 140.
				s.delete(editStart - 1, editEnd);
				editStart--;
				editEnd--;
			}
			// Puts the cursor where trimming stopped, because the deletions may have moved it.
			mInputEdit.setSelection(editStart);

			// 恢复监听器
			mInputEdit.addTextChangedListener(mTextWatcher);
			calculateLeftCount();
			// The done button is enabled only when the text has something other than whitespace,
			// so a blank notice cannot be submitted.
			if (s.toString().trim().length() == 0){
				mDoneBtn.setEnabled(false);
				mDoneBtn.setImageResource(R.drawable.act_notice_dialog_normal);
			} else {
				mDoneBtn.setEnabled(true);
				mDoneBtn.setImageResource(R.drawable.act_notice_dialog_active);
			}
		}
	};

	/**
	 * Weighted length: chars 1–126 count 0.5 and all others count 1, and the total is floored.
	 * "abc" gives 1.5, which becomes 1. "中a" also gives 1.5, which becomes 1. So the limit allows
	 * up to 281 ASCII chars but only 140 CJK chars.
	 */
	private long calculateLength(CharSequence c) {
		double len = 0;
		for (int i = 0; i < c.length(); i++) {
			int tmp = (int) c.charAt(i);
			if (tmp > 0 && tmp < 127) {
				len += 0.5;
			} else {
				len++;
			}
		}
		return (long) Math.floor(len);
	}

	/**
	 * 计算剩余字数
	 * 
	 */
	private void calculateLeftCount() {
		// Shows the limit minus the current weighted length. It is 140 for empty input.
		mInputCountTip.setText(String.valueOf(MAX_COUNT - calculateInputCount()));
	}

	/**
	 * @return 输入字数
	 */
	private long calculateInputCount() {
		return calculateLength(mInputEdit.getText().toString());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_notice_dialog);
		setCanceledOnTouchOutside(false);
		setOnKeyListener(this);
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		layoutParams.dimAmount = 0.3f;
		getWindow().setAttributes(layoutParams);
		// 屏幕宽度偏移量
		int widthOffset = mContext.getResources().getDimensionPixelOffset(
				R.dimen.mps_alert_dialog_width_offset);
		// The context must be an Activity, because its window manager supplies the screen width
		// used for the dialog width.
		int screenWidth = ((Activity) mContext).getWindowManager()
				.getDefaultDisplay().getWidth();
		// 弹出框的宽度
		getWindow().getAttributes().width = screenWidth - widthOffset;
		mCloseBtn = (ImageView) findViewById(R.id.dialog_close_btn);
		mDoneBtn = (ImageView) findViewById(R.id.dialog_done_btn);
		mInputEdit = (EditText) findViewById(R.id.dialog_input_edit);
		mInputCountTip = (TextView) findViewById(R.id.dialog_input_count_tip);
		// 标题
		feedBackTitleTv = (TextView) findViewById(R.id.feedback_title_tv);
		// 监听
		mCloseBtn.setOnClickListener(this);
		mDoneBtn.setOnClickListener(this);
		// 初始发送按钮状态
		mDoneBtn.setEnabled(false);
		mDoneBtn.setImageResource(R.drawable.act_notice_dialog_normal);
		// 初始化输入框内计算字数及监听
		mInputEdit.addTextChangedListener(mTextWatcher);
		// Moves the cursor to the end of any existing text and then shows the starting count.
		mInputEdit.setSelection(mInputEdit.length());
		calculateLeftCount();
		
		// 设置标题
		feedBackTitleTv.setText(mDialogTitle);
		mInputEdit.setHint(mHintText);
		
	}

	@Override
	public void onClick(View v) {
		// Ignores taps that come too close together, so one tap cannot fire close or done twice.
		if (GKUtils.isFastDoubleClick()) {
			return;
		}

		if (v == mCloseBtn) {
			// Close runs 10 ms later on the shared handler. The listener gets the dialog and must
			// dismiss it itself; without a listener the dialog dismisses itself.
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (null != mCloseListener) {
						mCloseListener.close(ActNoticeWriteDialog.this);
					} else {
						dismiss();
					}
				}
			}, 10);
		} else if (v == mDoneBtn) {
			// The trimmed text goes to the listener, and the dialog stays open unless the listener
			// closes it.
			if (null != mDoneListener) {
				mDoneListener.done(this, mInputEdit.getText().toString()
						.trim());
			} else {
				dismiss();
			}
		}
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Consuming the back-key release keeps the dialog's default back handling from cancelling
		// it. Combined with no cancel on outside touch, only the two buttons can close it.
		if (KeyEvent.KEYCODE_BACK == keyCode
				&& KeyEvent.ACTION_UP == event.getAction()) {
			return true;
		}
		return false;
	}

	/**
	 * 关闭监听器
	 */
	public interface OnCloseListener {
		void close(Dialog dialog);
	}

	/**
	 * 确定监听器
	 */
	public interface OnDoneListener {
		void done(Dialog dialog, String content);
	}

}
