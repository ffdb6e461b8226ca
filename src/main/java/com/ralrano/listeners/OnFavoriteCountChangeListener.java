/*
 * Receives the new number of favorites through one callback method.
 */
package com.ralrano.listeners;

/**
 * 收藏数量变化监听
 */
public interface OnFavoriteCountChangeListener {
	void onFavoriteCountChanged(int count);
}
