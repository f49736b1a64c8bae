/*
 * Shows one order, found by the order_id extra; the tag extra decides what the single action
 * button does. "unpay" cancels and "history" deletes. Any other tag means tracking, and the button
 * appears only when the tag is "unreceived" and the loaded status contains 已发货. getOrderDetail
 * fills the ordersn and ordertime fields that the tracking action passes on. Cancel and delete
 * share operateCallBack, which sets RESULT_OK and finishes so the caller can refresh its list.
 */
package com.selbeno.mall.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.selbeno.app.R;

import com.selbeno.mall.activity.base.BaseActivity;
import com.selbeno.mall.api.AbstractApiCallBack;
import com.selbeno.mall.entity.JsonModel;
import com.selbeno.mall.entity.OrderEntity;
import com.selbeno.mall.helper.SelbenoUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * @ClassName: OrderDetailsActivity
 * @Description:  订单详情。待支付可取消，历史订单可删除，待收货可查看物流；
 *                改动后以RESULT_OK结束，订单列表随之刷新
 */
public class OrderDetailsActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * shippingNo and shippingCompany come from the launching intent, not from the detail response,
	 * and are only passed on to LogisticsActivity.
	 */
	private String orderId, shippingNo, shippingCompany, tag;
	private String ordersn, ordertime;
	private TextView ordersntv, ordertimetv, statetv, totaltv, consigneetv, addresstv, goodsCounttv;
	private LinearLayout goodsImgs;
	private Button operateBtn;
	private ArrayList<OrderEntity> orderList = new ArrayList<OrderEntity>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_details);
		TextView title = (TextView) findViewById(R.id.topbar_title);
		title.setText("订单详情");
		ordersntv = (TextView) findViewById(R.id.order_sn);
		ordertimetv = (TextView) findViewById(R.id.order_time);
		statetv = (TextView) findViewById(R.id.state);
		totaltv = (TextView) findViewById(R.id.total);
		consigneetv = (TextView) findViewById(R.id.txt_consignee);
		addresstv = (TextView) findViewById(R.id.txt_address);
		goodsImgs = (LinearLayout) findViewById(R.id.goods_imgs);
		goodsCounttv = (TextView) findViewById(R.id.goods_count);
		operateBtn = (Button) findViewById(R.id.order_operate);

		// The caller must supply extras with order_id and tag. shipping_no and shipping_company
		// matter only for the tracking case.
		Bundle bundle = getIntent().getExtras();
		orderId = bundle.getString("order_id");
		shippingNo = bundle.getString("shipping_no");
		shippingCompany = bundle.getString("shipping_company");
		tag = bundle.getString("tag");
		if ("unpay".equals(tag)) {
			operateBtn.setText("取消订单");
			operateBtn.setVisibility(View.VISIBLE);
		} else if ("history".equals(tag)) {
			operateBtn.setText("删除订单");
			operateBtn.setVisibility(View.VISIBLE);
		} else {
			// 待收货：已发货后才可查看物流，同订单列表
			operateBtn.setText("查看物流");
			// The label is set now, but the button stays hidden until getOrderDetail confirms the
			// order has shipped. With a tag other than the three named ones, it stays hidden for
			// good.
			operateBtn.setVisibility(View.GONE);
		}
		getOrderDetail();
	}

	private void getOrderDetail() {
		final ProgressDialog dialog = SelbenoUtils.createLoadingDialog(this, "正在获取订单详情");
		getApiService().getOrderDetail(orderId, dialog, new AbstractApiCallBack<JSONObject>() {

			@Override
			public void loadDataCompleted(JsonModel<JSONObject> result) {
				dialog.cancel();
				JSONObject dataObj = result.getT().optJSONObject("data");
				// When there is no data object, the fields stay blank and the button keeps the
				// visibility set in onCreate.
				if (dataObj == null) {
					return;
				}
				ordersn = dataObj.optString("order_sn");
				ordertime = dataObj.optString("order_time");
				String state = dataObj.optString("order_status");
				ordersntv.setText(ordersn);
				ordertimetv.setText(ordertime);
				statetv.setText(state);
				totaltv.setText("￥" + SelbenoUtils.getFormatPrice(dataObj.optString("total_fee")));
				// state comes from optString, so it is never null; with a missing status the check
				// fails and the button stays hidden.
				if ("unreceived".equals(tag) && state.contains("已发货")) {
					operateBtn.setVisibility(View.VISIBLE);
				}

				JSONObject consigneeObj = dataObj.optJSONObject("consignee");
				if (consigneeObj != null) {
					consigneetv.setText(consigneeObj.optString("consignee") + "  " + consigneeObj.optString("mobile"));
					addresstv.setText(consigneeObj.optString("province") + " " + consigneeObj.optString("city")
							+ " " + consigneeObj.optString("district") + " " + consigneeObj.optString("address"));
				}

				// Fills orderList and the count text that the layout_goods click passes to
				// CommodityDetailsActivity.
				SelbenoUtils.showOrderGoods(OrderDetailsActivity.this, dataObj.optJSONArray("goods"), orderList, goodsImgs,
						goodsCounttv);
			}

			@Override
			public void failed(int code, String message) {
				dialog.cancel();
				SelbenoUtils.showCustomToast(OrderDetailsActivity.this, message);
			}
		});
	}

	/**
	 * 取消或删除成功后结束，通知订单列表刷新
	 */
	private AbstractApiCallBack<JSONObject> operateCallBack(final ProgressDialog dialog, final String toast) {
		// On failure, only a toast is shown: no result is set and the screen stays open, so the
		// user can try again.
		return new AbstractApiCallBack<JSONObject>() {

			@Override
			public void loadDataCompleted(JsonModel<JSONObject> result) {
				dialog.cancel();
				SelbenoUtils.showCustomToast(OrderDetailsActivity.this, toast);
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void failed(int code, String message) {
				dialog.cancel();
				SelbenoUtils.showCustomToast(OrderDetailsActivity.this, message);
			}
		};
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topbar_back:
			finish();
			break;
		case R.id.layout_goods:
			if (orderList.size() > 0) {
				startActivity(CommodityDetailsActivity.newInstance(this, orderList,
						goodsCounttv.getText().toString()));
			}
			break;
		case R.id.order_operate:
			// The branches match onCreate. In the last branch the button is visible only after a
			// successful detail load, so ordersn and ordertime are already set.
			if ("unpay".equals(tag)) {
				ProgressDialog dialog = SelbenoUtils.createLoadingDialog(this, "正在取消订单");
				getApiService().cancelOrder(orderId, dialog, operateCallBack(dialog, "订单已取消"));
			} else if ("history".equals(tag)) {
				ProgressDialog dialog = SelbenoUtils.createLoadingDialog(this, "正在删除订单");
				getApiService().deleteOrder(orderId, dialog, operateCallBack(dialog, "订单已删除"));
			} else {
				Bundle bundle = new Bundle();
				bundle.putString("shipping_no", shippingNo);
				bundle.putString("shipping_company", shippingCompany);
				bundle.putString("ordersn", ordersn);
				bundle.putString("orderTime", ordertime);
				openActivity(LogisticsActivity.class, bundle);
			}
			break;
		default:
			break;
		}
	}
}
