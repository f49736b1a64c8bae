/*
 * Drives ShoppingCartActivity under Robolectric in two states. Logged in, the rows come from
 * host.server's cart for USER, and changes go back there. Logged out, the rows are OrderEntity
 * records in the local database, seeded here through the same DAO the test reads back. After each
 * click the test checks the text of the totals bar, then reads the server cart or the DAO to
 * confirm the change was stored. Row views come from the list's adapter, which binds a fresh one
 * on each call. Deletes are confirmed through the positive button of the latest AlertDialog.
 */
package com.selbeno.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selbeno.mall.activity.ConfirmOrderActivity;
import com.selbeno.mall.activity.LoginActivity;
import com.selbeno.mall.activity.ShoppingCartActivity;
import com.selbeno.mall.api.AbstractApiCallBack;
import com.selbeno.mall.db.DatabaseHelper;
import com.selbeno.mall.entity.JsonModel;
import com.selbeno.mall.entity.LocalCart;
import com.selbeno.mall.entity.OrderEntity;
import com.selbeno.mall.entity.UserModel;
import com.google.gson.JsonArray;
import com.j256.ormlite.dao.Dao;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;

import cn.com.selbeno.app.R;

/** The server cart, the local cart and the local cart's sync with stock and its totals. */
@RunWith(RobolectricTestRunner.class)
public class CartJobsTest {
	/**
	 * The account host.server is seeded with, logged in as 13800000000 with password 123456. It is
	 * also the key for host.server.cart.
	 */
	private static final String USER = "13800000000";
	private Host host;
	/**
	 * Shares helper's connection and is read directly to check what the activity wrote. tearDown
	 * closes helper before host stops.
	 */
	private Dao<OrderEntity, Integer> dao;
	private DatabaseHelper helper;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		// A helper of the test's own on the same application context. The tests rely on rows
		// written through its DAO being the ones the cart activity shows.
		helper = new DatabaseHelper(host.app);
		dao = helper.getOrderDao();
	}

	@After
	public void tearDown() {
		helper.close();
		host.stop();
	}

	@Test
	public void serverCartChecksCountsDeletesTotalsAndChecksOut() {
		// Logged in first, so addToCart and every later change go to the server cart.
		logIn(host);
		// Two lines: 101 with attribute 502, and 131 with none. The callbacks are null because the
		// test waits on the server cart instead.
		host.app.getApiService().addToCart(new LocalCart[] { cart("101", "201", "502"), cart("131", "231", null) },
				null, null);
		host.idleUntil(() -> host.server.cart(USER).size() == 2);
		ShoppingCartActivity cart = open().get();
		host.idleUntil(() -> list(cart).getCount() == 2);
		// 101 in 66cm: 64 (market 104); 131: 45 (market 78).
		assertEquals("总计:￥109.00", text(cart, R.id.total));
		assertEquals("活动优惠:￥73.00", text(cart, R.id.discount));

		// Unchecking 131 leaves 64, and the server line's is_selected becomes "0", so the check
		// state is stored on the server.
		row(cart, 1, R.id.item_check).performClick();
		host.idleUntil(() -> "总计:￥64.00".equals(text(cart, R.id.total)));
		assertEquals("0", host.server.cart(USER).get(1).getAsJsonObject().get("is_selected").getAsString());
		cart.findViewById(R.id.all_check).performClick();
		host.idleUntil(() -> "总计:￥109.00".equals(text(cart, R.id.total)));

		// Plus on row 0 brings 101 to a count of 2, so the total is 2 x 64 + 45 = 173, and
		// goods_number on the server follows.
		row(cart, 0, R.id.num_plus).performClick();
		host.idleUntil(() -> "总计:￥173.00".equals(text(cart, R.id.total)));
		assertEquals(2, host.server.cart(USER).get(0).getAsJsonObject().get("goods_number").getAsInt());

		row(cart, 1, R.id.goods_delete).performClick();
		confirmDialog();
		host.idleUntil(() -> list(cart).getCount() == 1);
		JsonArray left = host.server.cart(USER);
		assertEquals(1, left.size());
		assertEquals("101", left.get(0).getAsJsonObject().get("goods_id").getAsString());

		// payTotalMoney is 2 x 64 = 128.00 for the one line left, passed as text with two
		// decimals.
		cart.findViewById(R.id.confirm).performClick();
		host.idleUntil(() -> shadowOf(cart).peekNextStartedActivity() != null);
		Intent next = shadowOf(cart).getNextStartedActivity();
		assertEquals(ConfirmOrderActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("128.00", next.getStringExtra("payTotalMoney"));
	}

	@Test
	public void localCartCountsChecksRemovesRejoinsDeletesAndAsksToLogIn() throws Exception {
		// Seeded totals: 45 + 2 x 29 = 103, and savings of (78 - 45) + 2 x (49 - 29) = 33 + 40 =
		// 73. The logged-out bar labels the savings differently from the server cart's bar.
		int bath = row("131", "231", 1, "45.00", "78.00", true);
		int cream = row("132", "232", 2, "29.00", "49.00", true);
		ShoppingCartActivity cart = open().get();
		host.idleUntil(() -> list(cart).getCount() == 2);
		assertEquals("总计:￥103.00", text(cart, R.id.total));
		assertEquals("为您节省:￥73.00", text(cart, R.id.discount));

		// The bath row goes to a count of 2, so 2 x 45 + 2 x 29 = 148. The new count is written to
		// the DAO.
		row(cart, 0, R.id.num_plus).performClick();
		host.idleUntil(() -> "总计:￥148.00".equals(text(cart, R.id.total)));
		assertEquals(2, dao.queryForId(bath).getCount());
		// Unchecking the cream row leaves 90, stores checked as "0" and clears the select-all box.
		// Select-all then restores 148.
		row(cart, 1, R.id.item_check).performClick();
		assertEquals("总计:￥90.00", text(cart, R.id.total));
		assertEquals("0", dao.queryForId(cream).getChecked());
		assertFalse(((android.widget.CheckBox) cart.findViewById(R.id.all_check)).isChecked());
		cart.findViewById(R.id.all_check).performClick();
		assertEquals("总计:￥148.00", text(cart, R.id.total));

		// Removed, the row moves below the available ones, from where it can come back.
		row(cart, 1, R.id.goods_delete).performClick();
		confirmDialog();
		// Removal sets status false rather than deleting the row, and the total drops back to 90.
		assertFalse(dao.queryForId(cream).isStatus());
		assertEquals("总计:￥90.00", text(cart, R.id.total));
		assertEquals(View.VISIBLE, row(cart, 1, R.id.recover_layout).getVisibility());
		// INVISIBLE rather than GONE keeps the check box's space in the removed row.
		assertEquals(View.INVISIBLE, row(cart, 1, R.id.item_check).getVisibility());
		// The dialog count is taken before the tap, so the assertion proves exactly one loading
		// dialog opened for it.
		int dialogs = ShadowDialog.getShownDialogs().size();
		// The recover control is driven with touch events, down then up, rather than performClick.
		touch(row(cart, 1, R.id.recover));
		// One tap rejoins once: one sync with the server, under one loading dialog.
		assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
		host.idleUntil(() -> ((OrderEntity) list(cart).getItemAtPosition(1)).isStatus());
		assertTrue(dao.queryForId(cream).isStatus());

		// Removed again and deleted for ever.
		row(cart, 1, R.id.goods_delete).performClick();
		confirmDialog();
		// Deleting for ever asks for a second confirmation, and then the DAO row is gone and the
		// list drops to 1.
		touch(row(cart, 1, R.id.forever_delete));
		confirmDialog();
		assertNull(dao.queryForId(cream));
		assertEquals(1, list(cart).getCount());

		// With nobody logged in, confirm opens LoginActivity for a result, flagged fromCart,
		// instead of the order screen.
		cart.findViewById(R.id.confirm).performClick();
		ShadowActivity.IntentForResult login = shadowOf(cart).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals("fromCart", login.intent.getStringExtra("flag"));
	}

	@Test
	public void localSyncDeletesOffSaleClampsCountInvalidatesSoldOutAndTotalsTheRest() throws Exception {
		int offSale = row("122", "222", 1, "129.00", "259.00", true);
		int fewLeft = row("103", "203", 5, "30.00", "50.00", true);
		int soldOut = row("104", "204", 1, "79.00", "129.00", true);
		int unchecked = row("131", "231", 2, "45.00", "78.00", false);
		// Opening the cart checks its rows against the stock.
		ShoppingCartActivity cart = open().get();
		// Three rows remain after the sync, because the off-sale row is dropped.
		host.idleUntil(() -> list(cart).getCount() == 3);

		// The sync changes the stored rows, not just the view, so the DAO is read back directly.
		assertNull(dao.queryForId(offSale));
		OrderEntity clamped = dao.queryForId(fewLeft);
		assertEquals(3, clamped.getCount());
		assertEquals("35.00", clamped.getSalePrice());
		assertTrue(clamped.isStatus());
		assertFalse(dao.queryForId(soldOut).isStatus());
		// The unchecked row is synced as well and stays available with its count of 2. It is only
		// left out of the totals, which is why 2 x 45 does not appear in them.
		assertTrue(dao.queryForId(unchecked).isStatus());
		assertEquals(2, dao.queryForId(unchecked).getCount());
		// Only available, checked rows count: 3 x 35 at a market price of 59.
		assertEquals("总计:￥105.00", text(cart, R.id.total));
		assertEquals("为您节省:￥72.00", text(cart, R.id.discount));
	}

	@Test
	public void localSyncClampsCountToTheLastOneInStock() throws Exception {
		int boots = row("152", "252", 3, "99.00", "239.00", true);
		ShoppingCartActivity cart = open().get();
		// Waiting on the total rather than the list count makes sure the sync has finished before
		// the stored count is read.
		host.idleUntil(() -> "总计:￥99.00".equals(text(cart, R.id.total)));
		assertEquals(1, dao.queryForId(boots).getCount());
	}

	/** Logs in the seeded user through the app's own login call, keeping the account as LoginActivity does. */
	static void logIn(Host host) {
		// The arguments after the password are passed as null. The callback copies userid from the
		// reply's data object into a UserModel, and once saveAccount has run, the wait below on
		// hasLogin can end.
		host.app.getApiService().login(USER, "123456", null, null, null, new AbstractApiCallBack<JSONObject>() {
			@Override
			public void loadDataCompleted(JsonModel<JSONObject> result) {
				UserModel user = new UserModel();
				user.setUserid(result.getT().optJSONObject("data").optString("userid"));
				user.setUsername(USER);
				user.setPwd("123456");
				host.app.saveAccount(user);
			}

			@Override
			public void failed(int code, String msg) {
				// A failed login aborts the test with the server's message.
				throw new AssertionError(msg);
			}
		});
		host.idleUntil(host.app::hasLogin);
	}

	private ActivityController<ShoppingCartActivity> open() {
		// setup runs the activity through create, start and resume and makes it visible, so the
		// cart's first load has started by the time it returns.
		return Robolectric.buildActivity(ShoppingCartActivity.class,
				new Intent(host.app, ShoppingCartActivity.class)).setup();
	}

	/**
	 * A line that is selected and valid, with a quantity of 1. A null attr gives no attribute
	 * array, rather than an array that holds null.
	 */
	private static LocalCart cart(String goodsId, String topicGoodsId, String attr) {
		LocalCart item = new LocalCart();
		item.setGoodsId(goodsId);
		item.setTopicGoodsId(topicGoodsId);
		item.setGoodsAttr(attr == null ? null : new String[] { attr });
		item.setNumber("1");
		item.setSelected("1");
		item.setValid("1");
		return item;
	}

	/** A local cart row as DetailActivity's logged-out add leaves it. */
	private int row(String goodsId, String topicGoodsId, int count, String salePrice, String price, boolean checked)
			throws Exception {
		OrderEntity order = new OrderEntity();
		order.setGoodsId(goodsId);
		order.setTopicGoodsId(topicGoodsId);
		order.setCount(count);
		order.setSalePrice(salePrice);
		order.setPrice(price);
		// The discount and name are fixed. Status true and valid "1" make the row available, and
		// checked is stored as the string "1" or "0".
		order.setDiscount("6.0");
		order.setName("goods" + goodsId);
		order.setSku("");
		order.setStatus(true);
		order.setValid("1");
		order.setChecked(checked ? "1" : "0");
		dao.create(order);
		// ORMLite sets the generated id on the object during create, so getId returns the new
		// row's key.
		return order.getId();
	}

	private static ListView list(ShoppingCartActivity cart) {
		return (ListView) cart.findViewById(R.id.valid_list);
	}

	/** A view of the cart's row at pos, bound by the cart's own adapter. */
	private static View row(ShoppingCartActivity cart, int pos, int id) {
		ListView list = list(cart);
		// A null convertView makes the adapter bind a new view that is never attached. Fetch the
		// row again after each change rather than keep an old one.
		return list.getAdapter().getView(pos, null, list).findViewById(id);
	}

	/** A text of the totals bar (a row has a "discount" too). */
	private static String text(ShoppingCartActivity cart, int id) {
		return ((TextView) cart.findViewById(R.id.cart_caculate).findViewById(id)).getText().toString();
	}

	/** A tap: the finger goes down and is lifted. */
	private static void touch(View view) {
		// Both events are at time 0 and at position 0,0. They are sent to the view directly, not
		// through the list.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/**
	 * Clicks the positive button of the latest AlertDialog, then runs the main looper until it is
	 * idle, so the work the click posts is done before the next assertion.
	 */
	private static void confirmDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
