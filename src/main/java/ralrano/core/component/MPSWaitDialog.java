/*
 * Wait dialog showing a message from a string resource. Touches outside never close it. When it is
 * cancelable, a cancel calls the optional listener.
 */
package ralrano.core.component;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import ralrano.core.R;

/**
 * “请稍候”等待框：转圈和一行文字。可取消时，用户按返回键取消会通知监听。
 */
public class MPSWaitDialog extends Dialog {

	/**
	 * Also used by MPSProgressDialog for its cancel callback.
	 */
	public interface OnDialogCancelListener {
		void onCancel();
	}

	public MPSWaitDialog(Context context, int messageId, boolean cancelable, final OnDialogCancelListener listener) {
		super(context, R.style.MPS_AlertDialogTheme);
		setContentView(R.layout.mps_wait_dialog);
		((TextView) findViewById(R.id.mps_wait_message)).setText(messageId);
		setCancelable(cancelable);
		setCanceledOnTouchOutside(false);
		if (listener != null) {
			setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					listener.onCancel();
				}
			});
		}
	}
}
