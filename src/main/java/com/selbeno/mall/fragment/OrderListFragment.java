/*
 * Lists one page of the user's orders for the tab named by the tag argument, such as unpay,
 * unreceived or history. onActivityCreated builds the adapter over orderLists and loads; onRefresh
 * fetches page 1 of 12, replaces orderLists, and for unpay asks the server to cancel any order
 * whose lefttime is "0" instead of showing it. Tapping a row opens the order details for a result,
 * and any returning result reloads the list. Rows show price, time, image and state, with payment
 * details hidden for unpay and a logistics button only for shipped unreceived orders.
 */
package com.selbeno.mall.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.com.selbeno.app.R;

import com.selbeno.mall.activity.LogisticsActivity;
import com.selbeno.mall.activity.OrderDetailsActivity;
import com.selbeno.mall.api.AbstractApiCallBack;
import com.selbeno.mall.entity.JsonModel;
import com.selbeno.mall.entity.OrderModel;
import com.selbeno.mall.fragment.base.BaseListFragment;
import com.selbeno.mall.helper.SelbenoUtils;
import com.github.kevinsawicki.wishlist.SingleTypeAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.koushikdutta.ion.Ion;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class OrderListFragment extends BaseListFragment implements
		AdapterView.OnItemClickListener {

	private int mPage = 1;
	MyAdapter myAdapter;
	private List<OrderModel> orderLists;
	private String tag = "";
	
	/**
	 * Request code for the details screen; onActivityResult does not check it and reloads for any
	 * result.
	 */
	public final static int REQUESTDETAILS = 15 ;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		listview.getRefreshableView().setDividerHeight(0);
		listview.getRefreshableView().setOnItemClickListener(this);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A transparent selector, so a tapped row shows no highlight.
		listview.getRefreshableView().setSelector(new ColorDrawable(Color.TRANSPARENT));
		tag = getArguments().getString("tag");
		myAdapter = new MyAdapter(getActivity(), R.layout.list_item_order);
		orderLists = new ArrayList<OrderModel>();
		listview.getRefreshableView().setAdapter(myAdapter);
		onRefresh(listview);
	}

	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {

		Bundle bundle = new Bundle();
		// Reads orderLists, not the adapter, with a one-row offset: position 1 is the first order.
		bundle.putString("order_id", orderLists.get(position - 1).getOrderid());
		bundle.putString("shipping_no", orderLists.get(position - 1)
				.getShippingNo());
		bundle.putString("shipping_company", orderLists.get(position - 1)
				.getShippingCompany());
		bundle.putString("tag", tag);
		
		if("unpay".equals(tag)){
			MobclickAgent.onEvent(getActivity(), "Order_WaitPayList_Detail_click");
		}
		if("unreceived".equals(tag)){
			MobclickAgent.onEvent(getActivity(), "Order_WaitGetList_Detail_click");
		}
		if("history".equals(tag)){
			MobclickAgent.onEvent(getActivity(), "Order_HistoryList_Detail_click");
		}
		
		Intent intent = new Intent();
		intent.setClass(getActivity(), OrderDetailsActivity.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, REQUESTDETAILS);
	}
	
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		onRefresh(listview);
	}

	
	class MyAdapter extends SingleTypeAdapter<OrderModel> {

		public MyAdapter(Activity activity, int layoutResourceId) {
			super(activity, layoutResourceId);
		}

		@Override
		protected int[] getChildViewIds() {
			return new int[] { R.id.total, R.id.ordertime, R.id.goods,
					R.id.state, R.id.paymode, R.id.logistics_btn, R.id.left_time , R.id.pay_layout };
		}

		@Override
		protected void update(int position, final OrderModel item) {
			setText(0, SelbenoUtils.getFormatPrice(item.getTotal()));
			setText(1, "下单时间:" + item.getOrdertime());
			Ion.with(imageView(2)).load(item.getGoods());
			setText(3, item.getState());
			// In the unpay tab the pay_layout block is hidden and the payment mode left unset;
			// elsewhere it is shown and filled.
			if (tag != null && tag.equals("unpay")) {
				updater.getView(7, LinearLayout.class).setVisibility(View.GONE);
			} else {
				updater.getView(7, LinearLayout.class).setVisibility(View.VISIBLE);
				setText(4, item.getPaymode());
			}
			// Needs a non-null state in the unreceived tab; the button shows only when the state
			// contains "已发货", and is hidden again on reused rows otherwise.
			if (tag != null && tag.equals("unreceived")
					&& item.getState().contains("已发货")) {
				updater.getView(5, Button.class).setVisibility(View.VISIBLE);
			} else
				updater.getView(5, Button.class).setVisibility(View.GONE);
			
			// Status 0 greys out the total, state and payment mode. Other states get the row
			// layout's colours back, because rows are reused.
			if(item.getOrderStatusId()==0){
				textView(0).setTextColor(getResources().getColor(R.color.lightgray));
				textView(3).setTextColor(getResources().getColor(R.color.lightgray));
				textView(4).setTextColor(getResources().getColor(R.color.lightgray));
			} else {
				textView(0).setTextColor(getResources().getColor(R.color.text_dark));
				textView(3).setTextColor(getResources().getColor(R.color.checked));
				textView(4).setTextColor(getResources().getColor(R.color.gray));
			}
			// A fresh listener per bind captures this row's item, so a reused row's button opens
			// tracking for the order it now shows.
			updater.getView(5, Button.class).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Bundle bundle = new Bundle();
							bundle.putString("shipping_no",
									item.getShippingNo());
							bundle.putString("shipping_company",
									item.getShippingCompany());
							bundle.putString("ordersn",
									item.getOrdersn()); // 订单号
							bundle.putString("orderTime", item.getOrdertime());
							Intent intent = new Intent();
							intent.putExtras(bundle);
							intent.setClass(getActivity(),
									LogisticsActivity.class);
							OrderListFragment.this.startActivity(intent);

							MobclickAgent.onEvent(getActivity(),"Order_WaitGetList_Logistics_click");
						}
					});

		}

		/**
		 * The index is found in the adapter's items but removed from orderLists, so both must hold
		 * the same orders in the same order, as after a refresh. Only the first match is removed,
		 * the view redrawn, then the server asked to cancel it; no match does nothing.
		 */
		public void removeItemByOrderId(String orderId) {
			for (int i = 0; i < getItems().size(); i++) {
				OrderModel orderModel = getItems().get(i);
				if (orderModel.getOrderid().equals(orderId)) {
					orderLists.remove(i);
					myAdapter.setItems(orderLists);
					myAdapter.notifyDataSetChanged();
					getApiService().cancelOrder(orderModel.getOrderid());
					return;
				}
			}
		}

		/**
		 * Sets the first matching order's lefttime and redraws the rows; an unknown id changes
		 * nothing.
		 */
		public void updateItemByOrderId(String orderId, String lefttime) {
			for (int i = 0; i < getItems().size(); i++) {
				if (getItems().get(i).getOrderid().equals(orderId)) {
					OrderModel orderModel = getItems().get(i);
					orderModel.setLefttime(lefttime);
					notifyDataSetChanged();
					return;
				}
			}
		}
	}

	/**
	 * 刷新数据
	 */
	@Override
	public void onRefresh(
			PullToRefreshBase<ListView> refreshView) {
		if (getActivity() != null) {
			// Reset to 0 so page 1 is requested; on success it becomes 1, so every refresh reloads
			// only the first 12 orders.
			mPage = 0;
			getApiService().getOrderList(tag, mPage + 1, 12,
					new AbstractApiCallBack<OrderModel>() {
						@Override
						public void failed(int code, String message) {
							// 结束刷新
							listview.onRefreshComplete();
						}

						@Override
						public void loadDataCompleted(JsonModel<OrderModel> result) {

							mPage = mPage + 1;
							// If the fragment has left its activity or the reply is null, nothing
							// is updated, and the pull animation is not ended either.
							if (getActivity() != null && result != null) {
								List<OrderModel> orderModels = result.getList();
								// Cleared before refilling so a refresh replaces the rows; an
								// empty reply therefore empties the list.
								orderLists.clear();

								if (orderModels != null
										&& orderModels.size() > 0) {
									if ("unpay".equals(tag)) {
										for (int i = 0; i < orderModels.size(); i++) {
											String time = orderModels.get(i)
													.getLefttime();
											// For example, unpaid orders with lefttime "0", "120"
											// and "30" lead to one cancel request and two rows.
											if ("0".equals(time)) {// 取消过期订单
												getApiService().cancelOrder(
														orderModels.get(i)
																.getOrderid());
											} else {
												orderLists
														.add(orderModels.get(i));
											}
										}
									} else {
										orderLists.addAll(orderModels);
									}
								}
								myAdapter.setItems(orderLists);
								myAdapter.notifyDataSetChanged();
								// 结束刷新
								listview.onRefreshComplete();
							}
						}
					});
		}
	}

}
