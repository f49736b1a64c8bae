/*
 * Base class for list pages. onCreateView inflates the shared layout, finds the pull-to-refresh
 * list and registers this fragment as its refresh listener, so subclasses only implement
 * onRefresh. A subclass that overrides onCreateView has to call super first, or view and listview
 * stay null.
 */
package com.selbeno.mall.fragment.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.com.selbeno.app.R;

import com.selbeno.mall.MyApplication;
import com.selbeno.mall.api.ApiService;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * 下拉刷新列表的基类：view 是本页布局，listview 是其中的下拉刷新列表，下拉时调用 onRefresh
 */
public abstract class BaseListFragment extends Fragment implements
		PullToRefreshBase.OnRefreshListener<ListView> {

	protected View view;
	protected PullToRefreshListView listview;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_base_list, container, false);
		listview = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
		// The fragment itself receives the pull gesture through onRefresh.
		listview.setOnRefreshListener(this);
		return view;
	}

	/**
	 * 页面已离开界面时为 null
	 */
	protected MyApplication getMyApplication() {
		return getActivity() == null ? null : (MyApplication) getActivity().getApplication();
	}

	protected ApiService getApiService() {
		// Call this only while the fragment is attached to an activity, because getMyApplication
		// returns null otherwise.
		return getMyApplication().getApiService();
	}
}
