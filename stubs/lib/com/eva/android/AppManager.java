/*
 * Replacement for the maker's Android framework (com.eva.*, not served by any registry): the stack
 * of open screens, to close them all on exit.
 */
package com.eva.android;

import android.app.Activity;
import android.content.Context;

import java.util.Stack;

public class AppManager {
	private static final AppManager instance = new AppManager();
	private final Stack<Activity> activityStack = new Stack<Activity>();

	public static AppManager getAppManager() {
		return instance;
	}

	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	public void removeActivity(Activity activity) {
		activityStack.remove(activity);
	}

	public void finishAllActivity() {
		for (Activity a : activityStack)
			if (a != null && !a.isFinishing())
				a.finish();
		activityStack.clear();
	}

	/** Closes every screen; the process ends with the last one. */
	public void AppExit(Context context) {
		finishAllActivity();
	}
}
