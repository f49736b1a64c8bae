/*
 * Contract for a screen that hosts a SlidingMenu: it sets the view shown behind the content,
 * exposes the menu, and opens, closes or toggles it.
 */
package com.selbeno.mall.view.slidingmenu;

import android.view.View;
import android.view.ViewGroup;

public interface SlidingActivityBase {
	public void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams);

	public void setBehindContentView(int layoutResID);

	public void setBehindContentView(View view);

	public SlidingMenu getSlidingMenu();

	public void toggle();

	public void showContent();

	public void showMenu();

	public void showSecondaryMenu();

	public void setSlidingActionBarEnabled(boolean b);
}
