package com.selbeno.mall.widget.time;

/**
 * Numeric Wheel adapter.
 */
public interface WheelAdapter {

    /**
     * 获取总显示内容条数
     *
     * @return 总显示内容条数
     */
    int getItemsCount();

    /**
     * 获取显示的内容
     *
     * @param index 索引值
     * @return 已格式化的日期字符串
     */
    String getItem(int index);

    /**
     * 获取最大值
     *
     * @return 最大长度
     */
    int getMaximumLength();

}
