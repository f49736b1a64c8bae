package com.selbeno.mall.view.wheel;

import com.selbeno.mall.widget.time.WheelView;

/**
 * Wheel changed listener interface. The onChanged() method is called whenever
 * current wheel positions is changed:
 * <li> New Wheel position is set
 * <li> Wheel view is scrolled
 */
public interface OnWheelChangedListener {
	/**
	 * Callback method to be invoked when current item changed
	 * 
	 * @param wheel
	 *            the wheel view whose state has changed 指定发生变化的组件
	 * @param oldValue
	 *            the old value of current item 变化之前的索引
	 * @param newValue
	 *            the new value of current item 变化之后的索引
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
