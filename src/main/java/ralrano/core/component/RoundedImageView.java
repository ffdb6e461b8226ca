/*
 * Clips every draw to an oval inscribed in the view bounds, which is a circle when the view is
 * square, before ImageView draws the image.
 */
package ralrano.core.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView clipped to a circle (a rounded head picture).
 */
public class RoundedImageView extends ImageView {

	private final Path mClip = new Path();
	private final RectF mBounds = new RectF();

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Rebuilt on each draw so it follows size changes; reusing the fields avoids allocating in
		// onDraw.
		mClip.reset();
		mBounds.set(0, 0, getWidth(), getHeight());
		mClip.addOval(mBounds, Path.Direction.CW);
		canvas.clipPath(mClip);
		super.onDraw(canvas);
	}
}
