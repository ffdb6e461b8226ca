package com.ralrano.listeners;

/**
 * 主题变化监听（MPSMainPager的分发器以它为接口）
 */
public interface OnThemeChangeListener {
}
