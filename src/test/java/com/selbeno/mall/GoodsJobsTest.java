/*
 * Walks the goods screens under Robolectric against host.server. It goes from the portal's topic
 * list into GoodsListActivity, with its paging, category filter and countdown. It then opens
 * DetailActivity, with its prices, SKU choice, gallery viewer, web details page and add-to-cart
 * button, both logged out and logged in. Two more tests check that the list loads after recreation
 * and closes when no topic is given, and that the detail countdown stops once the activity is
 * destroyed. Screens opened by a tap are picked up with host.startNext, and every wait is
 * host.idleUntil on something visible.
 */
package com.selbeno.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selbeno.mall.activity.DetailActivity;
import com.selbeno.mall.activity.GoodsListActivity;
import com.selbeno.mall.activity.PortalActivity;
import com.selbeno.mall.activity.ViewPagerActivity;
import com.selbeno.mall.db.DatabaseHelper;
import com.selbeno.mall.entity.OrderEntity;
import com.selbeno.mall.entity.TopicModel;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cn.com.selbeno.app.R;

/** Goods list, and goods detail and add to cart. */
@RunWith(RobolectricTestRunner.class)
public class GoodsJobsTest {
	/**
	 * Built anew for each test and stopped in tearDown.
	 */
	private Host host;

	@Before
	public void setUp() {
		host = new Host();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void goodsListPagesFiltersCountsDownAndOpensDetail() {
		// The portal's topic row opens the list (topic 1: 14 goods, on sale).
		PortalActivity portal = Robolectric.buildActivity(PortalActivity.class).setup().get();
		// The portal's topics load asynchronously, and topicRow returns -1 until topic 1's row is
		// there.
		host.idleUntil(() -> topicRow(portal, "1") >= 0);
		ListView topics = (ListView) portal.findViewById(android.R.id.list);
		// A null view and an id of 0 are passed, so only the position matters to the click.
		topics.performItemClick(null, topicRow(portal, "1"), 0);
		GoodsListActivity list = host.startNext(GoodsListActivity.class);
		PullToRefreshGridView goods = (PullToRefreshGridView) list.findViewById(R.id.good_list);
		GridView grid = goods.getRefreshableView();
		// The first page holds 12 of the topic's 14 goods.
		host.idleUntil(() -> grid.getCount() == 12);

		TextView countdown = (TextView) list.findViewById(R.id.goods_list_countdown);
		assertEquals(View.VISIBLE, list.findViewById(R.id.layout_countdown).getVisibility());
		assertTrue(countdown.getText().toString().startsWith("距结束"));

		// The last row coming into view loads page 2.
		scrollToEnd(goods, grid);
		// Page 2 adds the remaining 2, for 12 + 2 = 14.
		host.idleUntil(() -> grid.getCount() == 14);

		// The filter menu: "全部" and the topic's four categories; picking 外套 (12) re-queries page 1.
		list.findViewById(R.id.topbar_action).performClick();
		ListView categories = (ListView) list.findViewById(R.id.category_list);
		host.idleUntil(() -> categories.getCount() == 5);
		int coats = -1;
		for (int i = 0; i < categories.getCount(); i++) {
			// Each category item is a String array whose element 0 is the category id.
			if ("12".equals(((String[]) categories.getItemAtPosition(i))[0])) {
				coats = i;
			}
		}
		categories.performItemClick(null, coats, 0);
		// Five of topic 1's goods are in category 12, and the grid refills from page 1 with just
		// those.
		host.idleUntil(() -> grid.getCount() == 5);

		grid.performItemClick(null, 0, 0);
		// The first filtered goods is 202. The intent carries the topic id, the goods id and the
		// title.
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1", next.getStringExtra("topic_id"));
		assertEquals("202", next.getStringExtra("goods_id"));
		assertEquals("加绒连帽外套", next.getStringExtra("title"));
	}

	@Test
	public void detailShowsGoodsPricesSkuGalleryAndAddsToBothCarts() throws Exception {
		// GoodsListActivity's tap on 纯棉印花连体衣 (topic goods 201): price 59, market 99, SKU 73cm +10.
		Intent intent = new Intent(host.app, DetailActivity.class).putExtra("topic_id", "1")
				.putExtra("goods_id", "201").putExtra("title", "纯棉印花连体衣");
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
		TextView salePrice = (TextView) detail.findViewById(R.id.txt_sale_price);
		ViewGroup skus = (ViewGroup) detail.findViewById(R.id.goods_sku);
		// The SKU group gets its 3 children once the goods has loaded, so the prices and
		// attributes are bound by then.
		host.idleUntil(() -> skus.getChildCount() == 3);
		assertEquals("纯棉印花连体衣", text(detail, R.id.txt_name));
		assertEquals("￥99.00", text(detail, R.id.txt_price));
		assertEquals(2, ((LinearLayout) detail.findViewById(R.id.layout_attr)).getChildCount());
		assertEquals("￥59.00", salePrice.getText().toString());
		// The third SKU view is the 73cm choice at +10, which raises the sale price from 59 to 69.
		skus.getChildAt(2).performClick();
		assertEquals("￥69.00", salePrice.getText().toString());
		host.idleUntil(() -> text(detail, R.id.goods_list_countdown).startsWith("距结束"));

		// The second page loads the web details; back returns to the first page instead of closing.
		WebView web = (WebView) detail.findViewById(R.id.web_view);
		// The web view loads the page of goods 101, the goods behind topic goods 201.
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("/goods/101.html"));
		detail.findViewById(R.id.more_details).performClick();
		detail.onBackPressed();
		assertFalse(detail.isFinishing());

		// A gallery tap opens the viewer on the three pictures.
		ViewPager banner = (ViewPager) detail.findViewById(R.id.banner_pager);
		// The pager adds its page views after the pictures load.
		host.idleUntil(() -> banner.getChildCount() > 0);
		banner.getChildAt(0).performClick();
		ViewPagerActivity viewer = host.startNext(ViewPagerActivity.class);
		ViewGroup content = (ViewGroup) viewer.findViewById(android.R.id.content);
		// The viewer's content root holds the ViewPager, with one page per picture.
		assertEquals(3, ((ViewPager) content.getChildAt(0)).getAdapter().getCount());

		// Logged out: the local table gets the row through CountDownService, and the badge follows.
		detail.findViewById(R.id.btn_add_cart).performClick();
		// The cart badge in countdown_count turns to "1" once the local row is written.
		host.idleUntil(() -> "1".equals(text(detail, R.id.countdown_count)));
		List<OrderEntity> rows = localRows();
		assertEquals(1, rows.size());
		assertEquals("101", rows.get(0).getGoodsId());
		// Attribute 503 is the chosen SKU, and the stored sale price of 69.00 includes its +10.
		assertEquals("503", rows.get(0).getAttr());
		assertEquals("69.00", rows.get(0).getSalePrice());
		assertEquals(1, rows.get(0).getCount());

		// Logged in: the server cart gets it.
		CartJobsTest.logIn(host);
		detail.findViewById(R.id.btn_add_cart).performClick();
		host.idleUntil(() -> host.server.cart("13800000000").size() == 1);
		JsonObject line = host.server.cart("13800000000").get(0).getAsJsonObject();
		assertEquals("101", line.get("goods_id").getAsString());
		assertEquals("69.00", line.get("price").getAsString());
		// The logged-in add leaves the local table as it was, still with one row.
		assertEquals(1, localRows().size());
	}

	@Test
	public void goodsListLoadsAfterRecreationAndClosesWithoutATopic() {
		TopicModel topic = new TopicModel();
		topic.setTopicId("1");
		topic.setTitle("童装新品专场");
		Intent intent = new Intent(host.app, GoodsListActivity.class).putExtra("topic_key", topic);
		// A rotation recreates the screen from its saved state.
		ActivityController<GoodsListActivity> list = Robolectric.buildActivity(GoodsListActivity.class, intent)
				.setup().recreate();
		GridView grid = ((PullToRefreshGridView) list.get().findViewById(R.id.good_list)).getRefreshableView();
		host.idleUntil(() -> grid.getCount() == 12);

		Intent noTopic = new Intent(host.app, GoodsListActivity.class).putExtra("title", "童装新品专场");
		// With a title but no topic_key, the activity finishes during setup.
		assertTrue(Robolectric.buildActivity(GoodsListActivity.class, noTopic).setup().get().isFinishing());
	}

	@Test
	public void detailCountdownStopsWithThePage() {
		Intent intent = new Intent(host.app, DetailActivity.class).putExtra("topic_id", "1")
				.putExtra("goods_id", "201").putExtra("title", "纯棉印花连体衣");
		ActivityController<DetailActivity> controller = Robolectric.buildActivity(DetailActivity.class, intent).setup();
		DetailActivity detail = controller.get();
		// The countdown has to be running before the activity is ended.
		host.idleUntil(() -> text(detail, R.id.goods_list_countdown).startsWith("距结束"));
		controller.pause().stop().destroy();
		String shown = text(detail, R.id.goods_list_countdown);
		// Three seconds of main-looper time would tick the countdown if it were still scheduled,
		// so the text has to match the snapshot taken after destroy.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(shown, text(detail, R.id.goods_list_countdown));
	}

	private List<OrderEntity> localRows() throws Exception {
		// Opens and closes a helper of its own to read every row the app wrote to the local table.
		DatabaseHelper helper = new DatabaseHelper(host.app);
		List<OrderEntity> rows = helper.getOrderDao().queryForAll();
		helper.close();
		return rows;
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The list position of a topic in the portal's first tab, or -1. */
	private static int topicRow(PortalActivity portal, String topicId) {
		ListView topics = (ListView) portal.findViewById(android.R.id.list);
		// topics is null before the tab's list view exists, and the loop then returns -1.
		for (int i = 0; topics != null && i < topics.getCount(); i++) {
			Object item = topics.getItemAtPosition(i);
			if (item instanceof TopicModel && topicId.equals(((TopicModel) item).getTopicId())) {
				return i;
			}
		}
		return -1;
	}

	/** What the platform tells the list's scroll listener when a fling brings the last row into view and stops. */
	private static void scrollToEnd(PullToRefreshGridView list, GridView grid) {
		list.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		// onScroll with the first visible row at count - 4, 4 rows visible and the full count as
		// total puts the last row in view. The fling before it and the idle state after it make up
		// the sequence the list reacts to.
		list.onScroll(grid, grid.getCount() - 4, 4, grid.getCount());
		list.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}
}
