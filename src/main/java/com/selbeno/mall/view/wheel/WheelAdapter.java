package com.selbeno.mall.view.wheel;

/**
 * Numeric Wheel adapter.
 * 
 */
public interface WheelAdapter {

	/**
	 * 
	 * @return 返回总显示内容条数
	 */
	public int getItemsCount();

	/**
	 * 
	 * @param index
	 *            索引值
	 * @return 已格式化的日期字符串
	 */
	public String getItem(int index);

	/**
	 * 获取当前最大值
	 */
	public int getMaximumLength();
}
