/*
 * One no-argument callback asking the task list to refresh.
 */
package com.ralrano.listeners;

/**
 * 任务列表刷新监听
 */
public interface OnTaskRefreshListener {
	void onTaskRefresh();
}
