/*
 * Small replacement for the trinea Android common library's package helper.
 */
package cn.trinea.android.common.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public class PackageUtils {

	/** Whether the activity in front (the top of the running task) belongs to packageName. */
	public static boolean isTopActivity(Context context, String packageName) {
		if (context == null || packageName == null) {
			return false;
		}
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
		if (tasks == null || tasks.isEmpty()) {
			return false;
		}
		ComponentName top = tasks.get(0).topActivity;
		return top != null && packageName.equals(top.getPackageName());
	}
}
