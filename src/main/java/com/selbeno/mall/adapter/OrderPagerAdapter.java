/*
 * Supplies a pager with three order-list pages, each an OrderListFragment that receives its list
 * key as the "tag" argument. Titles come from tabs and pages from mFragments, which are filled in
 * the same order, so index n in one matches index n in the other.
 */
package com.selbeno.mall.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.selbeno.mall.entity.NavTab;
import com.selbeno.mall.fragment.OrderListFragment;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 订单中心
 */
public class OrderPagerAdapter extends FragmentStatePagerAdapter {
	public ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
	public ArrayList<NavTab> tabs = new ArrayList<NavTab>();

	public OrderPagerAdapter(FragmentActivity fa) {
		super(fa.getSupportFragmentManager());

		NavTab unpay = new NavTab("待支付", "unpay");
		NavTab unreceived = new NavTab("待收货", "unreceived");
		NavTab history = new NavTab("历史订单", "history");
		Collections.addAll(tabs, unpay, unreceived, history);

		// Must stay in the same order as tabs, or titles will sit over the wrong pages.
		addFragment("unpay");
		addFragment("unreceived");
		addFragment("history");
		notifyDataSetChanged();
	}
	
	/**
	 * Each call creates a new fragment, so three calls give three separate instances.
	 */
	private void addFragment(String tag) {
		Bundle args = new Bundle();
		args.putString("tag", tag);
		Fragment orderFragment = new OrderListFragment();
		orderFragment.setArguments(args);
		mFragments.add(orderFragment);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return tabs.get(position).name;
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager drop and re-add every page on notifyDataSetChanged.
		// getItem then returns the same fragment objects from mFragments.
		return POSITION_NONE;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Only delegates. The fragment stays in mFragments.
		super.destroyItem(container, position, object);
	}
}
