package com.selbeno.mall.view.wheel;

import com.selbeno.mall.widget.time.WheelView;

/**
 * Wheel scrolled listener interface.
 * <p>
 * The onScrollingStarted() method is called when wheel view scrolling is         started
 * The onScrollingFinished() method is called when wheel view scrolling is finished
 * </p>
 */
public interface OnWheelScrollListener {
	/**
	 * Callback method to be invoked when scrolling started.
	 * @param wheel the wheel view whose state has changed.         指定发生变化的组件
	 */
	void onScrollingStarted(WheelView wheel);
	
	/**
	 * Callback method to be invoked when scrolling ended.
	 * @param wheel the wheel view whose state has changed.         指定发生变化的组件
	 */
	void onScrollingFinished(WheelView wheel);
}
