/*
 * Callback that receives the Dialog itself, so the implementer decides when to dismiss it.
 */
package ralrano.core.share;

import android.app.Dialog;

/**
 * 分享对话框的关闭按钮回调，由调用方决定何时关闭
 */
public interface OnDialogCloseListener {
	void onClose(Dialog dialog);
}
