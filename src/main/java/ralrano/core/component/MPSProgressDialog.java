/*
 * Progress dialog whose bar and tip text are driven by callers through setMax, setProgress and
 * setProgressTip. Touches outside never close it. When it is cancelable, a cancel reaches the
 * optional listener.
 */
package ralrano.core.component;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ProgressBar;
import android.widget.TextView;

import ralrano.core.R;

/**
 * 上传进度框：进度条和一行进度文字。
 */
public class MPSProgressDialog extends Dialog {

	private final ProgressBar mProgressBar;
	private final TextView mTip;

	public MPSProgressDialog(Context context, boolean cancelable, final MPSWaitDialog.OnDialogCancelListener listener) {
		super(context, R.style.MPS_AlertDialogTheme);
		setContentView(R.layout.mps_progress_dialog);
		mProgressBar = (ProgressBar) findViewById(R.id.mps_progress_bar);
		mTip = (TextView) findViewById(R.id.mps_progress_tip);
		setCancelable(cancelable);
		setCanceledOnTouchOutside(false);
		// The listener takes no arguments, so it is wrapped; without one, cancelling only closes
		// the dialog.
		if (listener != null) {
			setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					listener.onCancel();
				}
			});
		}
	}

	public void setMax(int max) {
		mProgressBar.setMax(max);
	}

	/**
	 * The value is interpreted against the maximum given to setMax.
	 */
	public void setProgress(int progress) {
		mProgressBar.setProgress(progress);
	}

	public void setProgressTip(String tip) {
		mTip.setText(tip);
	}
}
