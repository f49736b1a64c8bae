/*
 * Tests the order screens against the orders the local shop server holds for USER. setUp logs in,
 * opens the centre and taps the unpaid entry, so each test starts on OrderActivity, whose tabs
 * list(0), list(1) and list(2) give the unpaid, unreceived and history lists. Tests wait for the
 * tab rows from the server, check states both on screen and in the server's records through
 * status, and after a cancel or delete pass the details result back with handBack so the tab lists
 * are refreshed.
 */
package com.selbeno.mall;

import static com.selbeno.mall.CentreSteps.USER;
import static com.selbeno.mall.CentreSteps.rows;
import static com.selbeno.mall.CentreSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selbeno.mall.activity.LogisticsActivity;
import com.selbeno.mall.activity.MyInfoActivity;
import com.selbeno.mall.activity.OrderActivity;
import com.selbeno.mall.activity.OrderDetailsActivity;
import com.selbeno.mall.adapter.OrderPagerAdapter;
import com.selbeno.mall.entity.OrderModel;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.com.selbeno.app.R;

/** Orders and logistics, and order details, against the shop API replacement's seeded orders. */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {
	private Host host;
	/**
	 * Set in setUp and shared by every test and by list, which reads the tab fragments from its
	 * pager.
	 */
	private OrderActivity orders;

	@Before
	public void setUp() {
		host = new Host();
		CentreSteps.login(host);
		MyInfoActivity my = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
		// The unpaid entry in the centre opens OrderActivity, which startNext sets up.
		my.findViewById(R.id.txt_pay).performClick();
		orders = host.startNext(OrderActivity.class);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/** The three tabs; the unpaid order whose time ran out is cancelled, not listed; a shipped order's logistics. */
	@Test
	public void orderTabsListTheOrdersCancelTheExpiredOneAndShowLogistics() {
		// Each list waits until its tab fragment has a view, then returns the ListView inside the
		// pull-to-refresh wrapper.
		ListView unpay = list(0), unreceived = list(1), history = list(2);
		// History needs at least two rows; the unpaid and unreceived tabs must show exactly one
		// each.
		host.idleUntil(() -> rows(unpay) == 1 && rows(unreceived) == 1 && rows(history) >= 2);
		// Positions in the ListView count the pull-to-refresh header, so the first order sits at
		// getHeaderViewsCount().
		assertEquals("2026112000001", ((OrderModel) unpay.getItemAtPosition(unpay.getHeaderViewsCount())).getOrdersn());
		// The unpaid order with id 2 is not on the unpaid tab; its record on the server is polled
		// until its state is the cancelled one.
		host.idleUntil(() -> "已取消".equals(status("2")));

		// A fresh row is built for the first data position so the state text and logistics button
		// of the shipped order can be read.
		View row = unreceived.getAdapter().getView(unreceived.getHeaderViewsCount(), null, unreceived);
		assertEquals("已发货", text(row.findViewById(R.id.state)));
		View logistics = row.findViewById(R.id.logistics_btn);
		assertEquals(View.VISIBLE, logistics.getVisibility());
		logistics.performClick();
		LogisticsActivity track = host.startNext(LogisticsActivity.class);
		assertEquals("2026111800003", text(track.findViewById(R.id.order_sn)));
		ListView steps = track.findViewById(R.id.logistics_list);
		// Four logistics steps are expected; position 0 is read without a header offset, so this
		// list has no header.
		host.idleUntil(() -> steps.getCount() == 4);
		View last = steps.getAdapter().getView(0, null, steps);
		assertEquals("快件正在派送中，派送员：李师傅 【杭州西湖区文三路站】", text(last.findViewById(R.id.content)));
	}

	/** Details from a row; cancel on the unpay tab and delete on history, each list refreshed after. */
	@Test
	public void orderDetailsCancelAnUnpaidOrderAndDeleteAHistoryOne() {
		ListView unpay = list(0), history = list(2);
		host.idleUntil(() -> rows(unpay) == 1 && rows(history) >= 2);
		// Position 1 is the first order, because position 0 is the header; the id argument is not
		// used for the lookup.
		unpay.performItemClick(null, 1, 0);
		OrderDetailsActivity details = host.startNext(OrderDetailsActivity.class);
		host.idleUntil(() -> "2026112000001".equals(text(details.findViewById(R.id.order_sn))));
		assertEquals("待付款", text(details.findViewById(R.id.state)));
		assertEquals("王小雨  13800000000", text(details.findViewById(R.id.txt_consignee)));
		assertEquals("共1件", text(details.findViewById(R.id.goods_count)));
		assertEquals("取消订单", text(details.findViewById(R.id.order_operate)));
		details.findViewById(R.id.order_operate).performClick();
		// The details screen finishes after the cancel, and only then is the server's state for
		// order 1 checked.
		host.idleUntil(details::isFinishing);
		assertEquals("已取消", status("1"));
		CentreSteps.handBack(orders, details);
		// After handBack the unpaid tab reloads and must be empty, since its only order was just
		// cancelled.
		host.idleUntil(() -> rows(unpay) == 0);

		// The first history order, at position 1 after the header, is kept so its id can be
		// checked after the delete.
		OrderModel old = (OrderModel) history.getItemAtPosition(1);
		history.performItemClick(null, 1, 0);
		OrderDetailsActivity done = host.startNext(OrderDetailsActivity.class);
		host.idleUntil(() -> old.getOrdersn().equals(text(done.findViewById(R.id.order_sn))));
		assertEquals("删除订单", text(done.findViewById(R.id.order_operate)));
		done.findViewById(R.id.order_operate).performClick();
		host.idleUntil(done::isFinishing);
		// status returns null when no order with that id is left in the server's list for USER,
		// meaning the delete reached the server.
		assertNull(status(old.getOrderid()));
		CentreSteps.handBack(orders, done);
		// The reloaded history is awaited until it lists order 1, the one cancelled above, and
		// must no longer list the deleted order.
		host.idleUntil(() -> ids(history).contains("1"));
		assertFalse(ids(history).contains(old.getOrderid()));
	}

	/** A history row greyed for a cancelled order and reused for a completed one shows that one's own colours. */
	@Test
	public void aReusedOrderRowIsGreyOnlyForACancelledOrder() {
		ListView history = list(2);
		host.idleUntil(() -> rows(history) >= 2);
		// -1 marks a kind not yet found; the loop keeps the last position of each kind.
		int cancelled = -1, completed = -1;
		for (int i = history.getHeaderViewsCount(); i < history.getHeaderViewsCount() + rows(history); i++) {
			// An order status id of 0 is taken as the cancelled one; any other status counts as
			// completed.
			if (((OrderModel) history.getItemAtPosition(i)).getOrderStatusId() == 0) {
				cancelled = i;
			} else {
				completed = i;
			}
		}
		// The cancelled row is built first and passed as the recycled view for the completed
		// order, so the adapter must reset any colours that the cancelled state set.
		View row = history.getAdapter().getView(completed, history.getAdapter().getView(cancelled, null, history), history);
		// Total and state colours are compared with the colour resources, text_dark for the total
		// and checked for the state.
		assertEquals(orders.getResources().getColor(R.color.text_dark), ((TextView) row.findViewById(R.id.total)).getCurrentTextColor());
		assertEquals(orders.getResources().getColor(R.color.checked), ((TextView) row.findViewById(R.id.state)).getCurrentTextColor());
	}

	/** The refreshable list of the order tab at that position. */
	private ListView list(int tab) {
		OrderPagerAdapter pages = (OrderPagerAdapter) ((ViewPager) orders.findViewById(R.id.order_pager)).getAdapter();
		// The pager creates tab fragments on demand, so the fragment's view is awaited before the
		// list inside it is read.
		host.idleUntil(() -> pages.getItem(tab).getView() != null);
		return ((PullToRefreshListView) pages.getItem(tab).getView().findViewById(R.id.pull_refresh_list))
				.getRefreshableView();
	}

	private static List<String> ids(ListView list) {
		// Order ids in list order, skipping the header row; rows gives the number of order rows.
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < rows(list); i++) {
			ids.add(((OrderModel) list.getItemAtPosition(list.getHeaderViewsCount() + i)).getOrderid());
		}
		return ids;
	}

	/** The order's state on the server, or null when it is gone. */
	private String status(String orderId) {
		// Scans the server's orders for USER and matches on order_id, the same id as the app's
		// OrderModel.getOrderid.
		for (JsonElement order : host.server.orders(USER)) {
			if (orderId.equals(order.getAsJsonObject().get("order_id").getAsString())) {
				return order.getAsJsonObject().get("order_status").getAsString();
			}
		}
		return null;
	}
}
