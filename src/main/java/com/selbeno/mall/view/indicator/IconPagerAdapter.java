package com.selbeno.mall.view.indicator;

/**
 * This interface allows adapter for ViewPager use icons for tabs.
 */
public interface IconPagerAdapter {

    /**
     * Returns the icon resource for the tab at the given page index.
     */
    int getIconResId(int index);

    int getCount();
}
