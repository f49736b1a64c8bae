/*
 * Walks one checkout from start to end: a cart row written to the local database, a login that
 * carries it to the server's cart, and a second consignee added through the app's API service. It
 * then opens the cart, the order confirmation, the goods list, the address picker and the bonus
 * dialog, and submits. Amounts are checked along the way: 59.00 of goods plus 10.00 shipping is
 * 69.00 to pay, and a 10.00 bonus brings that to 59.00. After submit it checks the server's order
 * for USER, the emptied server cart and the first row of OrderActivity's unpaid tab.
 */
package com.selbeno.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selbeno.mall.activity.CommodityDetailsActivity;
import com.selbeno.mall.activity.ConfirmOrderActivity;
import com.selbeno.mall.activity.LoginActivity;
import com.selbeno.mall.activity.MyAddrActivity;
import com.selbeno.mall.activity.OrderActivity;
import com.selbeno.mall.activity.ShoppingCartActivity;
import com.selbeno.mall.adapter.OrderPagerAdapter;
import com.selbeno.mall.api.AbstractApiCallBack;
import com.selbeno.mall.db.DatabaseHelper;
import com.selbeno.mall.entity.JsonModel;
import com.selbeno.mall.entity.OrderModel;
import com.selbeno.mall.preferences.Preferences;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.com.selbeno.app.R;

/** Placing an order from the cart's checkout. */
@RunWith(RobolectricTestRunner.class)
public class OrderPlacingTest {
	/**
	 * Used as the login name and as the key for the server's cart, consignee and order records; it
	 * also appears as the default consignee's mobile.
	 */
	private static final String USER = "13800000000";
	private Host host;

	@Before
	public void setUp() throws InterruptedException {
		host = new Host();
		// Host has just cleared the Preferences singleton, so this binds it to this run's
		// application before anything else can.
		Preferences.getPreferences(host.app);
		AccountJobsTest.afterReLoginTimer();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void placeOrder() throws Exception {
		// one goods of 59.00 in the cart (below free shipping), and a second address to pick
		DatabaseHelper db = new DatabaseHelper(host.app);
		// The row goes into the local database before login; the wait below on the server cart
		// shows that logging in carried it to the server.
		AccountJobsTest.addLocalRow(db, "101", "201", "501", 1);
		db.close();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((TextView) login.findViewById(R.id.username)).setText(USER);
		((TextView) login.findViewById(R.id.pwd)).setText("123456");
		login.findViewById(R.id.login_btn).performClick();
		// A cart of exactly one entry on the server is the sign that the login and cart upload
		// have both finished.
		host.idleUntil(() -> host.server.cart(USER).size() == 1);
		// The first argument is null and the callback ignores both success and failure; the test
		// checks the result by waiting on the server's consignee list instead.
		host.app.getApiService().addConsignee(null, new JSONObject("{consignee:'李四',mobile:'13900000009',"
				+ "province:'33',city:'3301',district:'330102',address:'教工路1号'}"), new AbstractApiCallBack<JSONObject>() {
					@Override
					public void loadDataCompleted(JsonModel<JSONObject> result) {
					}

					@Override
					public void failed(int code, String message) {
					}
				});
		// Two consignees: the one the server already had and the one just added.
		host.idleUntil(() -> host.server.consignees(USER).size() == 2);

		ShoppingCartActivity cart = Robolectric.buildActivity(ShoppingCartActivity.class).setup().get();
		// Only the end of the total is compared, so any currency prefix before 59.00 does not
		// matter.
		host.idleUntil(() -> ((TextView) cart.findViewById(R.id.total)).getText().toString().endsWith("59.00"));
		cart.findViewById(R.id.confirm).performClick();
		ConfirmOrderActivity confirm = next(ConfirmOrderActivity.class);
		// The amount to pay and the item count are awaited together so the checks below never run
		// on a half-filled screen.
		host.idleUntil(() -> "￥69.00".equals(text(confirm, R.id.txt_pay)) && "共1件".equals(text(confirm, R.id.goods_count)));
		assertEquals("王小雨  13800000000", text(confirm, R.id.txt_consignee));
		// 商品金额 + 运费 − 红包 = 实付; the activity discount is a saving already taken off the goods amount
		assertEquals("￥59.00", text(confirm, R.id.txt_goods_amount));
		// The 40.00 discount is shown but not subtracted again: 59.00 + 10.00 shipping − 0 bonus =
		// 69.00.
		assertEquals("￥40.00", text(confirm, R.id.txt_discount));
		assertEquals("￥10.00", text(confirm, R.id.txt_shipping_fee));

		confirm.findViewById(R.id.layout_goods).performClick();
		CommodityDetailsActivity goods = next(CommodityDetailsActivity.class);
		ListView goodsList = ((PullToRefreshListView) goods.findViewById(R.id.fill_order_commodity_list)).getRefreshableView();
		// Each goods row is a Map keyed by the row's view fields; the first and only one is the
		// cart's single goods item, quantity 1.
		Map<?, ?> item = (Map<?, ?>) rows(goodsList)[0];
		assertEquals("纯棉印花连体衣", item.get("order_commodity_item_name"));
		assertEquals("x1", item.get("order_commodity_item_num"));

		// pick the second address in MyAddrActivity
		confirm.findViewById(R.id.layout_consignee).performClick();
		// The request intent is taken from the confirm screen's for-result queue, since
		// receiveResult needs it to match the request code.
		Intent pick = shadowOf(confirm).getNextStartedActivityForResult().intent;
		// The same start also sits in the application's started-activity queue, which next reads
		// to set up MyAddrActivity.
		MyAddrActivity addr = next(MyAddrActivity.class);
		ListView addrList = (ListView) addr.findViewById(R.id.list_add);
		host.idleUntil(() -> addrList.getCount() == 2);
		// Position 1 is the second consignee, the one just added; picking it finishes the address
		// screen with a result.
		shadowOf(addrList).performItemClick(1);
		assertTrue(addr.isFinishing());
		// The picker's result code and intent are handed to the confirm screen by hand, which then
		// shows that consignee's name, mobile and full address.
		shadowOf(confirm).receiveResult(pick, shadowOf(addr).getResultCode(), shadowOf(addr).getResultIntent());
		assertEquals("李四  13900000009", text(confirm, R.id.txt_consignee));
		assertEquals("浙江 杭州 上城区 教工路1号", text(confirm, R.id.txt_address));

		// a bonus of 10 brings the pay to 59.00
		confirm.findViewById(R.id.layout_bonus).performClick();
		// The bonus choice is an alert dialog filled from a server reply, so its list is awaited
		// before an item is clicked.
		host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		// Item 0 is the 10.00 bonus, giving 59.00 + 10.00 − 10.00 = 59.00 to pay.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		host.idleUntil(() -> "￥59.00".equals(text(confirm, R.id.txt_pay)));
		assertEquals("-￥10.00", text(confirm, R.id.txt_bonus));
		// Shipping stays 10.00 after the bonus, so the bonus alone accounts for the drop from
		// 69.00 to 59.00.
		assertEquals("￥10.00", text(confirm, R.id.txt_shipping_fee));

		confirm.findViewById(R.id.submit_order).performClick();
		OrderActivity orders = next(OrderActivity.class);
		// The first of USER's orders on the server is taken as the one just submitted.
		JsonObject order = host.server.orders(USER).get(0).getAsJsonObject();
		assertEquals("待付款", order.get("order_status").getAsString());
		assertEquals("59.00", order.get("total_fee").getAsString());
		assertEquals("李四", order.getAsJsonObject("consignee").get("consignee").getAsString());
		// Submitting must also empty the server cart and finish the confirm screen.
		assertEquals(0, host.server.cart(USER).size());
		assertTrue(confirm.isFinishing());

		ViewPager pager = (ViewPager) orders.findViewById(R.id.order_pager);
		// OrderActivity opens on tab 0, the unpaid list, where the new order must appear first.
		assertEquals(0, pager.getCurrentItem());
		ListView unpay = ((PullToRefreshListView) ((OrderPagerAdapter) pager.getAdapter()).getItem(0).getView()
				.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		String id = order.get("order_id").getAsString();
		host.idleUntil(() -> rows(unpay).length > 0 && id.equals(((OrderModel) rows(unpay)[0]).getOrderid()));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The list's own rows, without the pull-to-refresh header and footer. */
	private static Object[] rows(ListView list) {
		// Example: a count of 3 with one header and one footer gives n = 1 and one row read at
		// position 1.
		int first = list.getHeaderViewsCount(), n = list.getCount() - first - list.getFooterViewsCount();
		// While the list is still empty the header and footer can make n negative, so the array
		// length is clamped to 0.
		Object[] rows = new Object[Math.max(0, n)];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = list.getItemAtPosition(first + i);
		}
		return rows;
	}

	private <T extends Activity> T next(Class<T> type) {
		return AccountJobsTest.next(host, type);
	}
}
