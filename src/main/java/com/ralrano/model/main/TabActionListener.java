/*
 * Callbacks the main screen implements so the tabs can update its badge count, its red dots and
 * the task page.
 */
package com.ralrano.model.main;

/**
 * 主界面tab的动作：角标、红点与任务tab页面的切换
 */
public interface TabActionListener {
	void onTabTaskCountChanged(int count);

	void onTabToolStatusChanged(boolean show);

	void onTabFindStatusChanged(boolean show);

	void onTabNewsStatusChanged(boolean show);

	/**
	 * @param param "task"显示任务列表，"history"显示学习记录
	 */
	void changePageFragment(String param);
}
