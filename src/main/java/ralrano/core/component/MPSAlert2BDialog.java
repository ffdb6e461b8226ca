/*
 * Two-button dialog: create passes true to the shared base constructor, which sets up both the
 * confirm and cancel buttons.
 */
package ralrano.core.component;

import android.content.Context;

/**
 * 两个按钮（确定、取消）的提示框。
 */
public class MPSAlert2BDialog extends MPSBaseDialog {

	private MPSAlert2BDialog(Builder builder) {
		super(builder, true);
	}

	public static class Builder extends MPSBaseDialog.Builder {

		public Builder(Context context) {
			super(context);
		}

		public MPSAlert2BDialog create() {
			return new MPSAlert2BDialog(this);
		}
	}
}
