/*
 * Shows the user's orders in a swipeable pager with a tab indicator. It opens on the tab named by
 * the "currentPage" extra and logs an analytics event for that tab.
 */
package com.selbeno.mall.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import cn.com.selbeno.app.R;

import com.selbeno.mall.activity.base.BaseFragmentActivity;
import com.selbeno.mall.adapter.OrderPagerAdapter;
import com.selbeno.mall.view.indicator.PageIndicator;
import com.umeng.analytics.MobclickAgent;

/**
 * @ClassName: OrderActivity
 * @Description:  订单列表
 */
public class OrderActivity extends BaseFragmentActivity implements View.OnClickListener {
	private ViewPager orderViewPager;
	private PageIndicator orderIndicator;
	private OrderPagerAdapter orderPagerAdapter;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order);
		TextView title=(TextView)findViewById(R.id.topbar_title);
		title.setText("订单列表");
		orderViewPager=(ViewPager)findViewById(R.id.order_pager);
		orderIndicator=(PageIndicator)findViewById(R.id.order_indicator);
		initOrderViewPager();
	}
	private void initOrderViewPager() {
		orderPagerAdapter=new OrderPagerAdapter(this);
		orderViewPager.setAdapter(orderPagerAdapter);
		orderIndicator.setViewPager(orderViewPager);
		Bundle bundle=getIntent().getExtras();
		// Without extras the pager stays on its first page and no tab event is logged.
		if(bundle!=null){
			// A missing key defaults to 0; values other than 0, 1 or 2 still go to setCurrentItem
			// but log no event.
			int currentPage = bundle.getInt("currentPage", 0);
			orderViewPager.setCurrentItem(currentPage);
			switch (currentPage) {
			case 0:
				MobclickAgent.onEvent(this, "Order_WaitPayTag_click");
				break;
			case 1:
				MobclickAgent.onEvent(this, "Order_WaitGetTag_click");
				break;
			case 2:
				MobclickAgent.onEvent(this, "Order_HistoryTag_click");
				break;
			default:
				break;
			}
		}
		// Keeps up to three pages on each side of the current one alive, so switching tabs within
		// that range does not rebuild them.
		orderViewPager.setOffscreenPageLimit(3);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topbar_back:
			finish();
			// finish() only schedules the close, so this event is still logged.
			MobclickAgent.onEvent(this, "Order_Back_click");
			break;

		default:
			break;
		}
	}

}
