/*
 * Makes a SlidingMenu the window's content. The setContentView overrides put layouts into the
 * menu's content layer, and setBehindContentView puts them into its menu layer. mSlidingMenu is
 * created in onCreate, so subclasses must call super.onCreate before setting any view. Toggle and
 * show calls go straight to the menu.
 */
package com.selbeno.mall.activity.base;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.selbeno.mall.view.slidingmenu.SlidingActivityBase;
import com.selbeno.mall.view.slidingmenu.SlidingMenu;

/**
 * 带侧滑菜单的界面基类：窗口内容是一个 SlidingMenu，setContentView 的布局放在它的上层，
 * setBehindContentView 的布局放在它的下层(菜单)
 */
public class BaseSlidingFragmentActivity extends BaseFragmentActivity implements SlidingActivityBase {

	private SlidingMenu mSlidingMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
		// This calls the superclass version directly, because this class's own setContentView
		// would place the menu inside itself.
		super.setContentView(mSlidingMenu);
	}

	@Override
	public void setContentView(int layoutResID) {
		// The layout is inflated against the menu with attachToRoot false, so it gets matching
		// layout params without being added. It is then placed through setContentView(View).
		setContentView(getLayoutInflater().inflate(layoutResID, mSlidingMenu, false));
	}

	@Override
	public void setContentView(View view) {
		mSlidingMenu.setContent(view);
	}

	@Override
	public void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams) {
		// The given params are applied to the view before it becomes the menu.
		view.setLayoutParams(layoutParams);
		mSlidingMenu.setMenu(view);
	}

	@Override
	public void setBehindContentView(int layoutResID) {
		// Inflated without attaching, like setContentView, then passed to the single-argument
		// overload.
		setBehindContentView(getLayoutInflater().inflate(layoutResID, mSlidingMenu, false));
	}

	@Override
	public void setBehindContentView(View view) {
		mSlidingMenu.setMenu(view);
	}

	@Override
	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	@Override
	public void toggle() {
		mSlidingMenu.toggle(true);
	}

	@Override
	public void showContent() {
		mSlidingMenu.showContent();
	}

	@Override
	public void showMenu() {
		mSlidingMenu.showMenu();
	}

	/**
	 * 只有一个菜单，与 showMenu 相同
	 */
	@Override
	public void showSecondaryMenu() {
		mSlidingMenu.showMenu();
	}

	/**
	 * 界面没有 ActionBar，菜单总是只移动内容
	 */
	@Override
	public void setSlidingActionBarEnabled(boolean b) {
	}
}
