/*
 * Keeps one process-wide stack of open activities behind a lazily created singleton, so all of
 * them can be finished at once.
 */
package com.ralrano.app;

import java.util.Stack;

import android.app.Activity;

/**
 * Activity栈管理：BaseActivity创建时入栈，销毁时出栈
 */
public class AppManager {

	private static AppManager instance;
	private final Stack<Activity> activityStack = new Stack<Activity>();

	private AppManager() {
	}

	public static synchronized AppManager getAppManager() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	public void pushActivity(Activity activity) {
		activityStack.add(activity);
	}

	/**
	 * 移出栈并结束该Activity（未结束时）
	 */
	public void finishActivity(Activity activity) {
		if (activity != null) {
			activityStack.remove(activity);
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	/**
	 * 结束栈中所有Activity
	 */
	public void finishAllActivity() {
		while (!activityStack.isEmpty()) {
			// Each call removes the top element, so the loop ends once the stack is empty.
			finishActivity(activityStack.lastElement());
		}
	}
}
