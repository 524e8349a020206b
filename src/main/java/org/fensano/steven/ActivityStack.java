package org.fensano.steven;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ActivityStack {
	private static List<Activity> activityList = new ArrayList<Activity>();

	/**
	 * Activities call add in onCreate and remove in onDestroy, one pair each.
	 */
	public static void add(Activity activity) {
		activityList.add(activity);
	}

	public static void remove(Activity activity) {
		activityList.remove(activity);
	}

	// Finishes every registered activity; a copy is walked because finishing may call remove.
	public static void finish() {
		for (Activity activity : new ArrayList<Activity>(activityList)) {
			activity.finish();
		}
		activityList.clear();
	}
}
