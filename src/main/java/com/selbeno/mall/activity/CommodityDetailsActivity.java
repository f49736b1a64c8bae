/*
 * Shows the goods in an order as a read-only list. newInstance packs the order entries and a
 * summary text into an Intent, and onCreate reads them back. The summary goes into the top bar's
 * action slot. Each entry becomes one key/value row in items, and CommodityAdapter binds those
 * rows to the item layout. The list view must be set up and items filled before the adapter is
 * created.
 */
package com.selbeno.mall.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.selbeno.app.R;

import com.selbeno.mall.activity.base.BaseActivity;
import com.selbeno.mall.adapter.CommodityAdapter;
import com.selbeno.mall.entity.OrderEntity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

public class CommodityDetailsActivity extends BaseActivity implements View.OnClickListener {

	private PullToRefreshListView mPullRefreshListView;
	private ListView actualListView;
	CommodityAdapter mAdapter;
	/**
	 * Holds one map per order entry. The keys must match the from-keys given to CommodityAdapter
	 * in setListAdapter, or the matching views stay unbound.
	 */
	ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
	private ArrayList<OrderEntity> orderList;
	
	/**
	 * Stores the list under "list" and the summary under "totalContent". onCreate reads the same
	 * two keys, so the names must change together.
	 */
	public static Intent newInstance(Activity activity,ArrayList<OrderEntity> list,String totalContent){
        Intent intent = new Intent(activity, CommodityDetailsActivity.class);
        Bundle b = new Bundle();
        b.putParcelableArrayList("list", list);
        b.putString("totalContent", totalContent);
        intent.putExtras(b);
        return intent;
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_commodity);
		Intent i = getIntent();
        Bundle b = i.getExtras();
        // Expects the extras written by newInstance; getExtras returns null when the Intent
        // carries no extras.
        orderList = b.getParcelableArrayList("list");
		TextView topbar_back=(TextView)findViewById(R.id.topbar_back);
		TextView topbar_title=(TextView)findViewById(R.id.topbar_title);
		TextView topbar_action=(TextView)findViewById(R.id.topbar_action);
		topbar_back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		topbar_title.setText("商品清单");
		// The action slot shows the caller's summary text instead of a button label.
		topbar_action.setText(b.getString("totalContent"));
		// initListView assigns actualListView and addListItems fills items before setListAdapter
		// uses both, so rows appear on the first layout without a change notification.
		initListView();
		addListItems();
		setListAdapter(R.id.fill_order_commodity_list, R.layout.order_commodity_item);
	}	
	
	private void initListView() {	
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.fill_order_commodity_list);
		// With pull gestures disabled, the refresh callbacks below are not triggered by the user.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {

			}
		});
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

			}
		});
		// The adapter and item click listener attach to this inner ListView, not to the
		// pull-to-refresh wrapper.
		actualListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(actualListView);
	}
	
	private void setListAdapter(int listViewID, int itemLayoutID) {
		// Keys and view ids pair by array index, e.g. "order_commodity_item_num" fills
		// R.id.order_commodity_item_num, so both arrays must keep the same order and length.
		mAdapter = new CommodityAdapter(this,items,itemLayoutID,new String[] {
				"order_commodity_item_left_image",
				"order_commodity_item_jdprice",
				"order_commodity_item_name",
				"order_commodity_item_num" },
				new int[] { R.id.order_commodity_item_left_image,
				R.id.order_commodity_item_jdprice,
				R.id.order_commodity_item_name,
				R.id.order_commodity_item_num});
		actualListView.setAdapter(mAdapter);
		// Start listening for clicks
		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listView, View target, int groupPos,
					long id) {
				
			}
		});
	}
	
	private void addListItems() {
		// Builds one row per entry in list order, and a count of 3 is shown as "x3".
		for(int i=0;i<orderList.size();i++){
			OrderEntity commodity=orderList.get(i);
			HashMap<String, Object> map=new HashMap<String, Object>();
			map.put("order_commodity_item_left_image", commodity.getImage());
			map.put("order_commodity_item_jdprice", commodity.getSalePrice());
			map.put("order_commodity_item_name", commodity.getName());
			map.put("order_commodity_item_num", "x"+commodity.getCount());
			items.add(map);
		}
	}

	@Override
	public void onClick(View v) {
	}
}
