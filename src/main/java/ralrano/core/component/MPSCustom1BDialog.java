/*
 * Dialog with a custom view and one button. It passes false to the shared base constructor, and
 * the view comes from setCustomView.
 */
package ralrano.core.component;

import android.content.Context;

/**
 * 内容为自定义 View、一个按钮的对话框。
 */
public class MPSCustom1BDialog extends MPSBaseDialog {

	private MPSCustom1BDialog(Builder builder) {
		super(builder, false);
	}

	public static class Builder extends MPSBaseDialog.Builder {

		public Builder(Context context) {
			super(context);
		}

		public MPSCustom1BDialog create() {
			return new MPSCustom1BDialog(this);
		}
	}
}
