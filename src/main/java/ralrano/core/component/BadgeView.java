/*
 * Shows a count or a small red dot on a rounded background at the top right corner of a target
 * view. setTargetView adds the badge to the target's FrameLayout parent, or puts a new FrameLayout
 * at the target's index with the target's params, then moves the target and the badge into it.
 * setBackground records the corner radius in dip, and setBadgeCount reuses it for the minimum
 * size.
 */
package ralrano.core.component;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 角标：挂在目标 View 的右上角，显示未读数或一个小红点。
 * 目标 View 的父布局不是 FrameLayout 时，用一个 FrameLayout 把目标包起来再放角标。
 */
public class BadgeView extends TextView {

	public enum DotType {
		SMALL
	}

	private static final int DOT_RADIUS_DIP = 4;

	/**
	 * Corner radius in dip, shared by setBackground, setBadgeCount and getBadgeRadius.
	 */
	private int mRadiusDip = 9;

	public BadgeView(Context context) {
		super(context);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP);
		setLayoutParams(lp);
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		setBackground(mRadiusDip, Color.RED);
	}

	public void setBackground(int radiusDip, int color) {
		mRadiusDip = radiusDip;
		GradientDrawable bg = new GradientDrawable();
		bg.setCornerRadius(dip2px(radiusDip));
		bg.setColor(color);
		setBackgroundDrawable(bg);
	}

	/** 数量不大于 0 时隐藏 */
	public void setBadgeCount(int count) {
		// Counts above 99 collapse, so 150 shows "99+" and 7 shows "7".
		setText(count > 99 ? "99+" : String.valueOf(count));
		setPadding(dip2px(4), 0, dip2px(4), 0);
		// A minimum of twice the radius makes a one-digit count a circle; with the default 9 dip
		// that is 18 dip square.
		setMinWidth(dip2px(mRadiusDip * 2));
		setMinHeight(dip2px(mRadiusDip * 2));
		setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	public void setBadgeDot(DotType type) {
		setText("");
		setPadding(0, 0, 0, 0);
		setMinWidth(dip2px(DOT_RADIUS_DIP * 2));
		setMinHeight(dip2px(DOT_RADIUS_DIP * 2));
		// Also sets mRadiusDip to the dot radius, so a later setBadgeCount uses an 8 dip minimum
		// unless setBackground is called again.
		setBackground(DOT_RADIUS_DIP, Color.RED);
		setVisibility(View.VISIBLE);
	}

	/** 角标的半径（px） */
	public int getBadgeRadius() {
		return dip2px(mRadiusDip);
	}

	public void setBadgePxMargin(int left, int top, int right, int bottom) {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
		lp.setMargins(left, top, right, bottom);
		setLayoutParams(lp);
	}

	public void setTargetView(View target) {
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
		}
		if (target == null || !(target.getParent() instanceof ViewGroup)) {
			return;
		}
		ViewGroup parent = (ViewGroup) target.getParent();
		if (parent instanceof FrameLayout) {
			parent.addView(this);
			return;
		}
		int index = parent.indexOfChild(target);
		ViewGroup.LayoutParams targetParams = target.getLayoutParams();
		parent.removeView(target);
		FrameLayout container = new FrameLayout(getContext());
		parent.addView(container, index, targetParams);
		container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		container.addView(this);
	}

	private int dip2px(int dip) {
		// Rounds to the nearest pixel; 9 dip at density 1.5 gives 13.5 + 0.5, which truncates to
		// 14 px.
		return (int) (dip * getResources().getDisplayMetrics().density + 0.5f);
	}
}
