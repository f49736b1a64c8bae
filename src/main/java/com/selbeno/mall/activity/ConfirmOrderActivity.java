/*
 * Shows the order confirmation screen and sends the order. onCreate shows the amounts passed in
 * from the cart, then starts two server calls at once: showConsignee reports the default
 * consignee's region, and getSelectedGoods loads the selected cart goods. Both responses, and the
 * one from changeBonus after a bonus is picked in getBonusList, go through showTotal, which
 * rewrites shipping, bonus and payable amount. Since both calls run at the same time, whichever
 * response arrives last decides what is shown. The consignee and bonusId fields hold the user's
 * choices, and doneOrder sends them as the order.
 */
package com.selbeno.mall.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.selbeno.app.R;

import com.selbeno.mall.activity.base.BaseActivity;
import com.selbeno.mall.api.AbstractApiCallBack;
import com.selbeno.mall.entity.Consignee;
import com.selbeno.mall.entity.JsonModel;
import com.selbeno.mall.entity.OrderEntity;
import com.selbeno.mall.helper.SelbenoUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @ClassName: ConfirmOrderActivity
 * @Description:  确认订单：收货人、商品清单、金额、红包，提交订单
 */
public class ConfirmOrderActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Request code used to start MyAddrActivity, and checked again in onActivityResult so that
	 * only that screen's result replaces the consignee.
	 */
	private static final int ADDR_REQUESTCODE = 1;
	private TextView consigneetv, addresstv, goodsCounttv, shippingtv, bonustv, paytv;
	private LinearLayout goodsImgs;
	private Consignee consignee;
	private ArrayList<OrderEntity> orderList = new ArrayList<OrderEntity>();
	/**
	 * Null means no bonus is in use. Only showTotal sets it, from server data, and doneOrder sends
	 * it as it stands.
	 */
	private String bonusId = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirm_order);
		TextView title = (TextView) findViewById(R.id.topbar_title);
		title.setText("确认订单");
		consigneetv = (TextView) findViewById(R.id.txt_consignee);
		addresstv = (TextView) findViewById(R.id.txt_address);
		goodsImgs = (LinearLayout) findViewById(R.id.goods_imgs);
		goodsCounttv = (TextView) findViewById(R.id.goods_count);
		shippingtv = (TextView) findViewById(R.id.txt_shipping_fee);
		bonustv = (TextView) findViewById(R.id.txt_bonus);
		paytv = (TextView) findViewById(R.id.txt_pay);

		// 金额由购物车传入，已扣除活动优惠（为您节省的部分）；运费和实付以服务器算出的为准
		((TextView) findViewById(R.id.txt_goods_amount)).setText("￥" + getIntent().getStringExtra("payTotalMoney"));
		((TextView) findViewById(R.id.txt_discount)).setText("￥" + getIntent().getStringExtra("discountMoney"));
		// The payable amount starts as the cart total without shipping. It stays that way until a
		// server response with a non-empty total_fee reaches showTotal.
		paytv.setText("￥" + getIntent().getStringExtra("payTotalMoney"));

		// 默认收货地址
		consignee = getMyApplication().getAccount().getConsignee();
		// Both requests start here without waiting for each other, so their callbacks can run in
		// either order.
		showConsignee();
		getSelectedGoods();
	}

	private void showConsignee() {
		// With no consignee, the region is not reported to the server, and doneOrder refuses to
		// submit until an address is picked.
		if (consignee == null) {
			consigneetv.setText("请选择收货地址");
			addresstv.setText("");
			return;
		}
		consigneetv.setText(consignee.getConsignee() + "  " + consignee.getMobile());
		addresstv.setText(consignee.getProvinceName() + " " + consignee.getCityName() + " "
				+ consignee.getDistrictName() + " " + consignee.getAddress());
		// 告诉服务器所选的收货地区
		getApiService().confirmConsignee(consignee.getProvinceId(), consignee.getCityId(),
				consignee.getDistrictId(), new AbstractApiCallBack<JSONObject>() {

					@Override
					public void loadDataCompleted(JsonModel<JSONObject> result) {
						// When the response has no data object, showTotal returns at once and the
						// amounts shown stay as they were.
						showTotal(result.getT().optJSONObject("data"));
					}

					@Override
					public void failed(int code, String message) {
						SelbenoUtils.showCustomToast(ConfirmOrderActivity.this, message);
					}
				});
	}

	/**
	 * 购物车中勾选的商品，与购物车商品同样的字段
	 */
	private void getSelectedGoods() {
		final ProgressDialog dialog = SelbenoUtils.createLoadingDialog(this, "正在获取...");
		getApiService().getSelectedCartGoods(new AbstractApiCallBack<JSONObject>() {

			@Override
			public void loadDataCompleted(JsonModel<JSONObject> result) {
				dialog.cancel();
				JSONObject dataObj = result.getT().optJSONObject("data");
				// This also fills orderList and the goods count text. The layout_goods click later
				// reads both and passes them to CommodityDetailsActivity.
				SelbenoUtils.showOrderGoods(ConfirmOrderActivity.this, dataObj == null ? null : dataObj.optJSONArray("goods"),
						orderList, goodsImgs, goodsCounttv);
				showTotal(dataObj);
			}

			@Override
			public void failed(int code, String message) {
				dialog.cancel();
				SelbenoUtils.showCustomToast(ConfirmOrderActivity.this, message);
			}
		});
	}

	/**
	 * 服务器算出的运费、应付金额（含运费，减去红包）和当前使用的红包
	 */
	private void showTotal(JSONObject dataObj) {
		if (dataObj == null) {
			return;
		}
		// optString gives an empty string for a missing key, so a response without shipping_fee
		// leaves the previous shipping text in place.
		if (!TextUtils.isEmpty(dataObj.optString("shipping_fee"))) {
			shippingtv.setText("￥" + SelbenoUtils.getFormatPrice(dataObj.optString("shipping_fee")));
		}
		// Every response resets bonusId, so a response without bonus_id clears an earlier
		// selection. For example, bonus_id "12" with bonus_money "5" shows "-￥5", while an empty
		// bonus_id shows the prompt text.
		bonusId = TextUtils.isEmpty(dataObj.optString("bonus_id")) ? null : dataObj.optString("bonus_id");
		bonustv.setText(bonusId == null ? "选择红包" : "-￥" + dataObj.optString("bonus_money"));
		if (!TextUtils.isEmpty(dataObj.optString("total_fee"))) {
			paytv.setText("￥" + SelbenoUtils.getFormatPrice(dataObj.optString("total_fee")));
		}
	}

	/**
	 * 可用红包，选中后更换
	 */
	private void getBonusList() {
		final ProgressDialog dialog = SelbenoUtils.createLoadingDialog(this, "正在获取红包");
		getApiService().getBonusList(dialog, new AbstractApiCallBack<JSONObject>() {

			@Override
			public void loadDataCompleted(JsonModel<JSONObject> result) {
				dialog.cancel();
				final JSONArray bonusArray = result.getT().optJSONArray("data");
				// When the list is null or empty, only a toast appears and no picker dialog opens.
				if (bonusArray == null || bonusArray.length() == 0) {
					SelbenoUtils.showCustomToast(ConfirmOrderActivity.this, "暂无可用红包");
					return;
				}
				String[] names = new String[bonusArray.length()];
				for (int i = 0; i < bonusArray.length(); i++) {
					JSONObject bonusObj = bonusArray.optJSONObject(i);
					// Each label is the name plus the amount; for example, name "A" and money "10"
					// gives "A ￥10".
					names[i] = bonusObj.optString("bonus_name") + " ￥" + bonusObj.optString("bonus_money");
				}
				new AlertDialog.Builder(ConfirmOrderActivity.this).setTitle("选择红包")
						.setItems(names, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								// The index from the dialog matches the array, because names was
								// built from bonusArray in the same order.
								changeBonus(bonusArray.optJSONObject(which).optString("bonus_id"));
							}
						}).show();
			}

			@Override
			public void failed(int code, String message) {
				dialog.cancel();
				SelbenoUtils.showCustomToast(ConfirmOrderActivity.this, message);
			}
		});
	}

	private void changeBonus(String id) {
		getApiService().changeBonus(id, new AbstractApiCallBack<JSONObject>() {

			@Override
			public void loadDataCompleted(JsonModel<JSONObject> result) {
				showTotal(result.getT().optJSONObject("data"));
			}

			@Override
			public void failed(int code, String message) {
				SelbenoUtils.showCustomToast(ConfirmOrderActivity.this, message);
			}
		});
	}

	/**
	 * 提交订单，成功后到待支付订单列表
	 */
	private void doneOrder() {
		// The consignee is null only when the account has no default address and none has been
		// picked yet.
		if (consignee == null) {
			SelbenoUtils.showCustomToast(this, "请选择收货地址");
			return;
		}
		// 已保存的地址只传address_id
		String addressId = TextUtils.isEmpty(consignee.getAddressId()) ? null : consignee.getAddressId();
		final ProgressDialog dialog = SelbenoUtils.createLoadingDialog(this, "正在提交订单");
		getApiService().doneOrder(consignee.getConsignee(), addressId, consignee.getProvinceId(),
				consignee.getCityId(), consignee.getDistrictId(), consignee.getAddress(),
				consignee.getMobile(), bonusId, new AbstractApiCallBack<JSONObject>() {

					@Override
					public void loadDataCompleted(JsonModel<JSONObject> result) {
						dialog.cancel();
						SelbenoUtils.showCustomToast(ConfirmOrderActivity.this, "订单已提交");
						Bundle bundle = new Bundle();
						// currentPage 0 picks the first page of OrderActivity.
						bundle.putInt("currentPage", 0);
						openActivity(OrderActivity.class, bundle);
						// Finishing means that going back does not return to an order that has
						// already been submitted.
						finish();
					}

					@Override
					public void failed(int code, String message) {
						dialog.cancel();
						SelbenoUtils.showCustomToast(ConfirmOrderActivity.this, message);
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// MyAddrActivity选中的地址
		if (requestCode == ADDR_REQUESTCODE && resultCode == RESULT_OK && data != null) {
			// Builds the consignee from the picker's extras. Any empty address_id is turned into
			// null later, in doneOrder.
			consignee = new Consignee(data.getStringExtra("consignee"), data.getStringExtra("mobile"),
					data.getStringExtra("province"), data.getStringExtra("city"),
					data.getStringExtra("district"), data.getStringExtra("address"),
					data.getStringExtra("province_id"), data.getStringExtra("city_id"),
					data.getStringExtra("district_id"), data.getStringExtra("address_id"), false);
			showConsignee();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topbar_back:
			finish();
			break;
		case R.id.layout_consignee:
			Intent intent = new Intent();
			intent.setClass(this, MyAddrActivity.class);
			intent.putExtra("flag", true);
			startActivityForResult(intent, ADDR_REQUESTCODE);
			break;
		case R.id.layout_goods:
			// Taps are ignored until the goods response has filled orderList.
			if (orderList.size() > 0) {
				startActivity(CommodityDetailsActivity.newInstance(this, orderList,
						goodsCounttv.getText().toString()));
			}
			break;
		case R.id.layout_bonus:
			getBonusList();
			break;
		case R.id.submit_order:
			doneOrder();
			break;
		default:
			break;
		}
	}
}
