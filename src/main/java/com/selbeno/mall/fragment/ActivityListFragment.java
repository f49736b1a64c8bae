/*
 * Shows one list of sale topics on the portal screen, chosen by the ACTION argument, with a banner
 * image, countdown, title and discount per row. onCreateView wires the list to a gesture listener
 * that is given the host's body view, onActivityCreated builds the adapter and starts the first
 * load, and each pull runs onRefresh again. A successful load replaces the rows and stores the
 * time under a key chosen by ACTION. Tapping a row opens the goods list for that topic.
 */
package com.selbeno.mall.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.selbeno.app.R;

import com.selbeno.mall.activity.GoodsListActivity;
import com.selbeno.mall.activity.PortalActivity;
import com.selbeno.mall.activity.base.BaseFragmentActivity;
import com.selbeno.mall.api.AbstractApiCallBack;
import com.selbeno.mall.entity.JsonModel;
import com.selbeno.mall.entity.TopicModel;
import com.selbeno.mall.fragment.base.BaseListFragment;
import com.selbeno.mall.fragment.listener.QuickReturnOnGestureListener;
import com.selbeno.mall.helper.SelbenoUtils;
import com.github.kevinsawicki.wishlist.SingleTypeAdapter;
import com.github.kevinsawicki.wishlist.ViewUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.koushikdutta.ion.Ion;
import com.umeng.analytics.MobclickAgent;

public class ActivityListFragment extends BaseListFragment implements
		AdapterView.OnItemClickListener {

	private MyAdapter mAdapter;
	private String action;
	GestureDetector gestureDetector;

	/**
	 * Valid only after onActivityCreated has built mAdapter; called earlier it throws
	 * NullPointerException.
	 */
	public int getItemCount() {
		return mAdapter.getCount();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		// ACTION must be present: the load callback calls action.equals, which throws on null.
		action = getArguments().getString("ACTION");
		listview.getRefreshableView().setDividerHeight(0);
		listview.getRefreshableView().setOnItemClickListener(this);
		// 150 dp in pixels for this screen, passed to the listener as a negative offset.
		int HEADER_HIDE_POSITION = ViewUtils.dip2px(getActivity(), 150);
		// The host must be a PortalActivity, or this cast throws ClassCastException.
		QuickReturnOnGestureListener listener = new QuickReturnOnGestureListener(
				((PortalActivity) getActivity()).getBodyView(), listview,
				-HEADER_HIDE_POSITION);
		gestureDetector = new GestureDetector(getActivity(), listener);
		listview.setOnScrollListener(listener);
		listview.getRefreshableView().setOnTouchListener(
				new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						gestureDetector.onTouchEvent(event);
						// Returning false leaves the touch to the list itself, so scrolling and
						// item clicks still work while the detector only observes.
						return false;
					}
				});

		return view;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter must exist before onRefresh below, since the load callback skips updating
		// when mAdapter is null.
		mAdapter = new MyAdapter(getActivity(), R.layout.list_item_sale);
		listview.getRefreshableView().setAdapter(mAdapter);
		onRefresh(listview);
	}


	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long l) {

		MobclickAgent.onEvent(this.getActivity(),"HomePage_SessionBanner_click_id");
		
		// Positions in the refreshable list run one ahead of adapter indexes, so the first topic,
		// at position 1, is item 0.
		TopicModel model = mAdapter.getItem(position - 1);
		Bundle bundle = new Bundle();
		bundle.putParcelable("topic_key", model);
		((BaseFragmentActivity) getActivity()).openActivity(
				GoodsListActivity.class, bundle);

	}
	

	/**
	 * 刷新数据
	 */
	@Override
	public void onRefresh(
			final PullToRefreshBase<ListView> refreshView) {
		if (getActivity() != null) {
			((PortalActivity) getActivity()).getBannerDatas();
			getApiService().getTopicList("0",action,
					new AbstractApiCallBack<TopicModel>() {

						@Override
						public void loadDataCompleted(JsonModel<TopicModel> result) {

							// Ends the pull animation first, so it stops even when the reply has
							// no rows.
							listview.onRefreshComplete();
							// An empty or missing list keeps the old rows on screen and records no
							// time.
							if (listview != null && mAdapter != null
									&& result.getList()!=null 
									&& result.getList().size() > 0
									&& getMyApplication() != null){
								mAdapter.setItems(result.getList());
								mAdapter.notifyDataSetChanged();
								// Each known action stores the current time under its own key; any
								// other action stores nothing.
								if (action.equals("top")) {
									getMyApplication().setPullLabel(
											"com.babyate.mall.activity.Portal.New",
											System.currentTimeMillis());
								} else if (action.equals("yester")) {
									getMyApplication()
											.setPullLabel(
													"com.selbeno.mall.activity.Portal.Sale",
													System.currentTimeMillis());
								} else if (action.equals("end")) {
									getMyApplication()
											.setPullLabel(
													"com.selbeno.mall.activity.Portal.LastSale",
													System.currentTimeMillis());
								} else if (action.equals("list")) {
									getMyApplication()
											.setPullLabel(
													"com.selbeno.mall.activity.Portal.ComingSale",
													System.currentTimeMillis());
								}

							}
						}

						@Override
						public void failed(int code, String message) {
							// 结束刷新
							listview.onRefreshComplete();
						}
					});
		}
	}

	/**
	 * Binds list_item_sale rows; index n in update refers to the nth id below: 0 banner, 1 time, 2
	 * title, 3 sale.
	 */
	class MyAdapter extends SingleTypeAdapter<TopicModel> implements
			View.OnClickListener {

		public MyAdapter(Activity activity, int layoutResourceId) {
			super(activity, layoutResourceId);
		}

		@Override
		protected int[] getChildViewIds() {
			return new int[] { R.id.banner, R.id.time, R.id.title, R.id.sale };
		}

		@Override
		protected void update(int position, TopicModel item) {
			// The banner is resized to full screen width and 130 dp high; with a 1080-pixel width
			// and density 3 that is roughly 1080 by 390 pixels.
			int screenWidth = getResources().getDisplayMetrics().widthPixels;
			int bannerHeight = ViewUtils.dip2px(getActivity(), 130);
			Ion.with(imageView(0))
					.placeholder(R.drawable.default_activity)
					.resize(screenWidth, bannerHeight).crossfade(true)
					.load(item.getTopicImg());
			
			// When remainTime is set, it and showTimeType must parse as numbers, or this throws
			// NumberFormatException. Without it the row, which may be reused, shows no time.
			if (!TextUtils.isEmpty(item.getRemainTime())) {
				setText(1,SelbenoUtils.getRemainTime(
						Double.valueOf(item.getRemainTime()).doubleValue(),
						Integer.valueOf(item.getShowTimeType()).intValue()));
			} else {
				setText(1, "");
			}
			setText(2, item.getTitle());
			// The discount is shown only when it parses above zero. For example, "8.5" shows as
			// "8.5 折起". Otherwise the row, which may be reused, shows none.
			if (item.getDiscount() != null
					&& item.getDiscount().trim().length() > 0
					&& Float.valueOf(item.getDiscount()) > 0)
				setText(3, item.getDiscount() + " 折起");
			else
				setText(3, "");
			
			// These listeners make the three text views take their own taps, so a tap on them logs
			// an event but does not reach onItemClick.
			updater.getView(1, TextView.class).setOnClickListener(this);
			updater.getView(2, TextView.class).setOnClickListener(this);
			updater.getView(3, TextView.class).setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {

			// Each of the three ids logs its own event; clicks from any other view do nothing.
			switch (v.getId()) {

			case R.id.time:
				
				MobclickAgent.onEvent(getActivity(), "HomePage_SessionCountdown_click_id");
				
				break;
				
			case R.id.title:
				
				MobclickAgent.onEvent(getActivity(), "HomePage_SessionName_click_id");
				
				break;
				
			case R.id.sale:
				
				MobclickAgent.onEvent(getActivity(), "HomePage_SessionDiscount_click_id");
				
				break;

			}
		}

	}

}
