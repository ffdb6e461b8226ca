/*
 * Button callbacks; each one receives the dialog, so the listener can dismiss it.
 */
package ralrano.core.component;

import android.app.Dialog;

/**
 * 对话框按钮的回调。设置了监听的按钮由监听自己决定是否关闭对话框。
 */
public interface MPSAlertInterface {

	interface PositiveClickListener {
		void onPositiveClick(Dialog dialog);
	}

	interface NegativeClickListener {
		void onNegativeClick(Dialog dialog);
	}
}
