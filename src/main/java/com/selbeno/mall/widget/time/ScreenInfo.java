/*
 * Reads the activity's default display metrics on each call and returns the current screen height
 * in pixels.
 */
package com.selbeno.mall.widget.time;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸
 */
public class ScreenInfo {

	private final Activity mActivity;

	public ScreenInfo(Activity activity) {
		mActivity = activity;
	}

	/** 屏幕高度（像素） */
	public int getHeight() {
		DisplayMetrics metrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.heightPixels;
	}
}
