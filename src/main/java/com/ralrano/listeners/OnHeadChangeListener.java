/*
 * Receives the new avatar icon URL as a string.
 */
package com.ralrano.listeners;

/**
 * 头像变化监听
 */
public interface OnHeadChangeListener {
	void onHeadChanged(String iconUrl);
}
