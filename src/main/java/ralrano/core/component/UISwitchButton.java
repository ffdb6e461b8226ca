/*
 * Paints its own track and knob from isChecked in onDraw. The default button and background are
 * cleared, so only this drawing shows. CompoundButton's click handling toggles the state.
 */
package ralrano.core.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * 开关按钮：圆角底条和圆形滑块，打开时为绿色、滑块在右，关闭时为灰色、滑块在左。点击切换。
 */
public class UISwitchButton extends CompoundButton {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();

	public UISwitchButton(Context context) {
		this(context, null);
	}

	public UISwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		setButtonDrawable(null);
		setBackgroundDrawable(null);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// Asks for 52 by 30 dip; resolveSize lets an exact or smaller parent spec override this.
		setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec),
				resolveSize((int) (30 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float h = getHeight();
		float w = getWidth();
		mRect.set(0, 0, w, h);
		mPaint.setColor(isChecked() ? Color.parseColor("#4cd964") : Color.parseColor("#cccccc"));
		// A corner radius of half the height gives fully round ends.
		canvas.drawRoundRect(mRect, h / 2, h / 2, mPaint);
		mPaint.setColor(Color.WHITE);
		float r = h / 2 - 2;
		// The knob is 2 px short of half the height. For example, a height of 60 px gives radius
		// 28, centred 30 px from the right edge when checked or the left edge when not.
		canvas.drawCircle(isChecked() ? w - h / 2 : h / 2, h / 2, r, mPaint);
	}
}
