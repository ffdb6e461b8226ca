/*
 * Callbacks for one task's change by root id, or for its configuration and progress.
 */
package com.ralrano.listeners;

/**
 * 单个任务变化监听
 */
public interface OnSingleTaskChangedListener {
	void onSingleTaskChanged(String taskRootId);

	void onSingleTaskConfigChanged(boolean refreshAll, boolean finished, int progress, String taskRootId);
}
