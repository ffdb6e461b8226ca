/*
 * One-button dialog: create passes false to the shared base constructor, which hides the cancel
 * button and its divider.
 */
package ralrano.core.component;

import android.content.Context;

/**
 * 一个按钮的提示框。
 */
public class MPSAlert1BDialog extends MPSBaseDialog {

	private MPSAlert1BDialog(Builder builder) {
		super(builder, false);
	}

	public static class Builder extends MPSBaseDialog.Builder {

		public Builder(Context context) {
			super(context);
		}

		public MPSAlert1BDialog create() {
			return new MPSAlert1BDialog(this);
		}
	}
}
