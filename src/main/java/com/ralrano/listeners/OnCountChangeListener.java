/*
 * Receives a new count value through one callback method.
 */
package com.ralrano.listeners;

/**
 * 数量变化监听
 */
public interface OnCountChangeListener {
	void onCountChanged(int count);
}
