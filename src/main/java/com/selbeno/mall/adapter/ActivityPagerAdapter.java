/*
 * Supplies a ViewPager with four ActivityListFragment pages. Each page learns from its ACTION
 * argument which list to load, and its tab title comes from a string resource.
 */
package com.selbeno.mall.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import cn.com.selbeno.app.R;

import com.selbeno.mall.entity.NavTab;
import com.selbeno.mall.fragment.ActivityListFragment;

import java.util.ArrayList;
import java.util.Collections;

public class ActivityPagerAdapter extends FragmentStatePagerAdapter {

	public ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
	/**
	 * Index-aligned with mFragments: the tab at position i titles the fragment at position i, so
	 * both lists must change together.
	 */
	public ArrayList<NavTab> tabs = new ArrayList<NavTab>();
	
	public ActivityPagerAdapter(FragmentActivity activity) {
		super(activity.getSupportFragmentManager());
		NavTab newsTab = new NavTab(activity.getResources().getString(R.string.navNews),"top");
		NavTab yesterdayTab = new NavTab(activity.getResources().getString(R.string.navYesterday),"yester");
		NavTab lastTab = new NavTab(activity.getResources().getString(R.string.navLast),"end");
		NavTab soonTab = new NavTab(activity.getResources().getString(R.string.navSoon),"list");
		Collections.addAll(tabs,newsTab,yesterdayTab,lastTab,soonTab);
		
		addFragment("top");
		addFragment("yester");
		addFragment("end");
		addFragment("list");
		
		this.notifyDataSetChanged();
	}

	/**
	 * Pages are created once here and reused by getItem; the fragment reads its key from the
	 * ACTION argument.
	 */
	private void addFragment(String action){
		Bundle bundle = new Bundle();
		bundle.putString("ACTION", action);
		Fragment fragment = new ActivityListFragment();
		fragment.setArguments(bundle);
		mFragments.add(fragment);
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
		// POSITION_NONE makes the pager drop and rebuild every page on each notifyDataSetChanged
		// instead of keeping them by position.
		return POSITION_NONE;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
	}
}
