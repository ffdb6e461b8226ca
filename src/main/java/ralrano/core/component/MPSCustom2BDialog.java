/*
 * Dialog with a custom view and two buttons. It passes true to the shared base constructor, and
 * the view comes from setCustomView.
 */
package ralrano.core.component;

import android.content.Context;

/**
 * 内容为自定义 View、两个按钮的对话框。
 */
public class MPSCustom2BDialog extends MPSBaseDialog {

	private MPSCustom2BDialog(Builder builder) {
		super(builder, true);
	}

	public static class Builder extends MPSBaseDialog.Builder {

		public Builder(Context context) {
			super(context);
		}

		public MPSCustom2BDialog create() {
			return new MPSCustom2BDialog(this);
		}
	}
}
