/*
 * Colours a bottom tab by a selection amount from 0 to 1: the text blends from grey to red, the
 * top icon goes from partly to fully opaque, and the selected state turns on from the halfway
 * point.
 */
package com.ralrano.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 主界面底部的tab：上方图标(drawableTop)、下方文字；alpha 1为选中，0为未选中，滑动时两tab间渐变
 */
public class DynamicTabView extends TextView {

    private static final int COLOR_NORMAL = Color.parseColor("#999999");
    private static final int COLOR_SELECTED = Color.parseColor("#f42a43");

    public DynamicTabView(Context context) {
        super(context);
    }

    public DynamicTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void updateTabText(String text) {
        setText(text);
    }

    public void updateTabAlpha(float alpha) {
        // Linear blend per channel: at alpha 0.5 red is 153 + (244 - 153) * 0.5 = 198.5, truncated
        // to 198.
        int r = (int) (Color.red(COLOR_NORMAL) + (Color.red(COLOR_SELECTED) - Color.red(COLOR_NORMAL)) * alpha);
        int g = (int) (Color.green(COLOR_NORMAL) + (Color.green(COLOR_SELECTED) - Color.green(COLOR_NORMAL)) * alpha);
        int b = (int) (Color.blue(COLOR_NORMAL) + (Color.blue(COLOR_SELECTED) - Color.blue(COLOR_NORMAL)) * alpha);
        setTextColor(Color.rgb(r, g, b));
        Drawable icon = getCompoundDrawables()[1];
        if (icon != null) {
            // mutate keeps the alpha change from reaching other views that share the drawable;
            // alpha runs from 96 at 0 to 255 at 1.
            icon.mutate().setAlpha((int) (96 + 159 * alpha));
        }
        setSelected(alpha >= 0.5f);
    }

    public int getIconWidth() {
        Drawable icon = getCompoundDrawables()[1];
        return icon != null ? icon.getBounds().width() : 0;
    }
}
