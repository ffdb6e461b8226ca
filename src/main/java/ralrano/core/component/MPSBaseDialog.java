/*
 * Builds the dialog body from a Builder's fields in a single pass in the constructor. A null title
 * or message hides that view, a custom view is moved into the content frame, and button texts fall
 * back to the confirm and cancel strings. The setters only store values, so texts must be set
 * before create. The click handlers read the listener fields from the builder each time a button
 * is clicked.
 */
package ralrano.core.component;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import ralrano.core.R;

/**
 * 一个或两个按钮的对话框（标题、文字或自定义内容、按钮）的共同部分。
 * 按钮的监听为 null 时点击直接关闭对话框，否则由监听决定是否关闭。
 */
class MPSBaseDialog extends Dialog {

	MPSBaseDialog(final Builder builder, boolean twoButtons) {
		super(builder.mContext, R.style.MPS_AlertDialogTheme);
		setContentView(R.layout.mps_alert_dialog);
		TextView title = (TextView) findViewById(R.id.mps_dialog_title);
		if (builder.mTitle == null) {
			title.setVisibility(View.GONE);
		} else {
			title.setText(builder.mTitle);
		}
		TextView message = (TextView) findViewById(R.id.mps_dialog_message);
		if (builder.mMessage == null) {
			message.setVisibility(View.GONE);
		} else {
			message.setText(builder.mMessage);
		}
		FrameLayout content = (FrameLayout) findViewById(R.id.mps_dialog_content);
		if (builder.mCustomView != null) {
			// A view can have only one parent, and addView throws if it already has one, so the
			// view is detached first.
			if (builder.mCustomView.getParent() != null) {
				((ViewGroup) builder.mCustomView.getParent()).removeView(builder.mCustomView);
			}
			content.addView(builder.mCustomView);
		}
		TextView positive = (TextView) findViewById(R.id.mps_dialog_positive);
		positive.setText(builder.mPositiveText != null ? builder.mPositiveText
				: getContext().getString(R.string.dialog_btn_confirm));
		positive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener the click just dismisses; a listener must call dismiss itself
				// to close the dialog.
				if (builder.mPositiveListener == null) {
					dismiss();
				} else {
					builder.mPositiveListener.onPositiveClick(MPSBaseDialog.this);
				}
			}
		});
		TextView negative = (TextView) findViewById(R.id.mps_dialog_negative);
		// One-button variants stop here, so any negative text and listener stored in the builder
		// go unused.
		if (!twoButtons) {
			negative.setVisibility(View.GONE);
			findViewById(R.id.mps_dialog_button_divider).setVisibility(View.GONE);
			return;
		}
		negative.setText(builder.mNegativeText != null ? builder.mNegativeText
				: getContext().getString(R.string.dialog_btn_cancel));
		negative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (builder.mNegativeListener == null) {
					dismiss();
				} else {
					builder.mNegativeListener.onNegativeClick(MPSBaseDialog.this);
				}
			}
		});
	}

	static class Builder {
		final Context mContext;
		/**
		 * Null title or message hides that view; null button text shows the default string.
		 */
		CharSequence mTitle, mMessage, mPositiveText, mNegativeText;
		View mCustomView;
		MPSAlertInterface.PositiveClickListener mPositiveListener;
		MPSAlertInterface.NegativeClickListener mNegativeListener;

		Builder(Context context) {
			mContext = context;
		}

		/**
		 * Resolves the resource at call time with the builder's context.
		 */
		public void setTitle(int titleId) {
			mTitle = mContext.getString(titleId);
		}

		/** null 不显示标题 */
		public void setTitle(String title) {
			mTitle = title;
		}

		public void setMessage(int messageId) {
			mMessage = mContext.getString(messageId);
		}

		public void setMessage(String message) {
			mMessage = message;
		}

		public void setCustomView(View view) {
			mCustomView = view;
		}

		/**
		 * The int overloads look up the text and delegate, so a null listener still makes the
		 * button just dismiss.
		 */
		public void setOnPositiveClickListener(int textId, MPSAlertInterface.PositiveClickListener listener) {
			setOnPositiveClickListener(mContext.getString(textId), listener);
		}

		public void setOnPositiveClickListener(String text, MPSAlertInterface.PositiveClickListener listener) {
			mPositiveText = text;
			mPositiveListener = listener;
		}

		public void setOnNegativeClickListener(int textId, MPSAlertInterface.NegativeClickListener listener) {
			setOnNegativeClickListener(mContext.getString(textId), listener);
		}

		public void setOnNegativeClickListener(String text, MPSAlertInterface.NegativeClickListener listener) {
			mNegativeText = text;
			mNegativeListener = listener;
		}
	}
}
