package com.jj.base.common;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the open activities by key (their layout id), so that one screen can close another.
 */
public class ActivityTaskManager {
	private static final ActivityTaskManager single = new ActivityTaskManager();
	private final Map<Integer, Activity> activities = new HashMap<Integer, Activity>();

	public static ActivityTaskManager getInstance() {
		return single;
	}

	public void putActivity(int key, Activity activity) {
		activities.put(key, activity);
	}

	/**
	 * Forgets the activity without finishing it.
	 */
	public void simpleRemoveActivity(int key) {
		activities.remove(key);
	}

	/**
	 * Finishes the activity and forgets it.
	 */
	public void removeActivity(int key) {
		Activity activity = activities.remove(key);
		if (activity != null) {
			activity.finish();
		}
	}
}
