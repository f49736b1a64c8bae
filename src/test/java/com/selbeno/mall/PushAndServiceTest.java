/*
 * Robolectric tests for push messages and tags, the count service and the cart badge, driving real
 * activities against the objects that `host` exposes: `app`, `server`, `service`, `idleUntil` and
 * `stop`. Each test gets a new `host` in `setUp`. Every activity set up through `show` is
 * recorded, so `tearDown` can close it before the host stops. Activity launches are read by
 * draining the shadow application's queue of started activities through `started` and `next`.
 * Draining consumes intents, so a test must check launches in the order they happen.
 */
package com.selbeno.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.amap.api.location.AMapException;
import com.amap.api.location.AMapLocation;
import com.selbeno.mall.activity.DetailActivity;
import com.selbeno.mall.activity.GoodsListActivity;
import com.selbeno.mall.activity.PortalActivity;
import com.selbeno.mall.activity.WebViewActivity;
import com.selbeno.mall.activity.WelcomeActivity;
import com.selbeno.mall.aidl.service.ICountDownRemoteService;
import com.selbeno.mall.api.AbstractApiCallBack;
import com.selbeno.mall.db.DatabaseHelper;
import com.selbeno.mall.entity.JsonModel;
import com.selbeno.mall.entity.LocalCart;
import com.selbeno.mall.entity.OrderEntity;
import com.selbeno.mall.entity.TopicModel;
import com.selbeno.mall.entity.UserModel;
import com.selbeno.mall.helper.SelbenoUtils;
import com.selbeno.mall.preferences.Preferences;
import com.selbeno.mall.service.CountDownService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import cn.com.selbeno.app.R;

/** Push messages and tags, the background service and the portal's cart badge, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class PushAndServiceTest {
	/**
	 * Replaced before every test, so no app, server or service state carries from one test to the
	 * next.
	 */
	private Host host;
	/**
	 * Filled only by `show`; the detail screen in the back-navigation test is built directly and
	 * destroyed by hand, so it is never torn down twice.
	 */
	private final List<ActivityController<?>> shown = new ArrayList<>();

	@Before
	public void setUp() {
		host = new Host();
	}

	@After
	public void tearDown() {
		// Each recorded controller goes through pause, stop and destroy before the host itself
		// stops.
		shown.forEach(c -> c.pause().stop().destroy());
		host.stop();
	}

	@Test
	public void openedNotificationStartsThePortalWhichOpensTheMessagesTarget() {
		notificationOpened("{\"type\":\"goodsList\",\"topicId\":\"2\",\"title\":\"益智玩具特卖\"}");
		Intent start = next(PortalActivity.class);
		// A start from a broadcast receiver's non-activity context needs `FLAG_ACTIVITY_NEW_TASK`,
		// so the bit is tested on the intent the receiver sent.
		assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// The portal is built from the receiver's own intent, so it reads the message's extras and
		// starts the goods list with a `TopicModel` under `topic_key`.
		show(Robolectric.buildActivity(PortalActivity.class, start));
		TopicModel topic = next(GoodsListActivity.class).getParcelableExtra("topic_key");
		assertEquals("2", topic.getTopicId());
		assertEquals("益智玩具特卖", topic.getTitle());

		// The running portal gets later messages through the receiver's custom-message broadcast.
		notificationOpened("{\"type\":\"goodDetail\",\"topicId\":\"1\",\"goodsId\":\"101\",\"title\":\"连体衣\"}");
		// A detail message puts the goods and the topic into two separate string extras.
		Intent detail = next(DetailActivity.class);
		assertEquals("101", detail.getStringExtra("goods_id"));
		assertEquals("1", detail.getStringExtra("topic_id"));
		notificationOpened("{\"type\":\"webUrl\",\"title\":\"活动\",\"url\":\"http://127.0.0.1/page/a.html\"}");
		Intent web = next(WebViewActivity.class);
		assertEquals("活动", web.getStringExtra("title"));
		assertEquals("http://127.0.0.1/page/a.html", web.getStringExtra("web_url"));
		// A detail message without its goods opens nothing.
		notificationOpened("{\"type\":\"goodDetail\",\"topicId\":\"1\",\"title\":\"连体衣\"}");
		// `next` already consumed the earlier detail start, so `started` drains the rest of the
		// queue and gets null.
		assertNull(started(DetailActivity.class));
	}

	@Test
	public void locationAndBabyInfoBecomeThePushTags() {
		Preferences prefs = Preferences.getPreferences(host.app);
		// Two years and ten days back always gives a whole age of 2 whatever day the test runs,
		// matching the `2岁` segment below; `sex` "1" gives `男孩`.
		Calendar birthday = Calendar.getInstance();
		birthday.add(Calendar.YEAR, -2);
		birthday.add(Calendar.DAY_OF_MONTH, -10);
		prefs.saveString("sex", "1");
		prefs.saveString("babybirthday", new SimpleDateFormat("yyyy-MM-dd").format(birthday.getTime()));
		TagsSetter setter = new TagsSetter(host.app);
		setter.setAPPTags(); // no location yet: nothing is sent
		shadowOf(Looper.getMainLooper()).idle();
		// The pushed tags are read back from the `JPushInterface` log tag, so an empty log means
		// no tags were set.
		assertTrue(ShadowLog.getLogsForTag("JPushInterface").isEmpty());

		// A location callback stores the city and district in the preferences, which `setAPPTags`
		// needs before it sends anything.
		setter.onLocationChanged(new AMapLocation("浙江", "杭州", "西湖区", new AMapException(0, "")));
		assertEquals("杭州", prefs.getStringValue("city"));
		assertEquals("西湖区", prefs.getStringValue("area"));
		setter.setAPPTags();
		shadowOf(Looper.getMainLooper()).idle();
		// Province, city, sex and age are joined with underscores into one tag.
		assertTrue(pushLog().contains("浙江_杭州_男孩_2岁"));

		// With the sex unknown, the province's tags for both sexes of 0 to 5 years are sent instead.
		prefs.saveString("sex", "");
		setter.setAPPTags();
		shadowOf(Looper.getMainLooper()).idle();
		// Tags for ages up to 5 and for `女孩` appear although the saved sex is empty, and none of
		// them carries the city.
		assertTrue(pushLog().contains("浙江_女孩_5岁"));
		assertFalse(pushLog().contains("杭州_女孩"));
	}

	@Test
	public void tagCombineJoinsEveryCombinationOfTheDistinctValidSegments() {
		TagsSetter setter = new TagsSetter(host.app);
		// Each new segment follows every combination built so far and is joined onto each of them:
		// A, B, then A_B, then C, A_C, B_C, A_B_C.
		assertEquals(Arrays.asList("A", "B", "A_B", "C", "A_C", "B_C", "A_B_C"),
				setter.getCombinations(Arrays.asList("A", "B", "C")));
		// The repeated `浙江` is dropped before combining, so three segments give only three tags.
		assertEquals(Arrays.asList("浙江", "男孩", "浙江_男孩"), setter.tagCombine("浙江,男孩,浙江"));
		// One segment with a space makes the whole result null rather than just skipping that
		// segment.
		assertNull(setter.tagCombine("浙江,2 岁"));
	}

	@Test
	public void serviceCountOfActiveLocalCartRowsReachesThePortalBadge() throws Exception {
		DatabaseHelper db = new DatabaseHelper(host.app);
		// Only the rows with status true count: 2 + 3 = 5, and the third row's 4 is left out.
		db.getOrderDao().create(row("101", "201", "501", 2, true));
		db.getOrderDao().create(row("102", "202", "511", 3, true));
		db.getOrderDao().create(row("103", "203", "", 4, false));
		db.close();
		TextView badge = (TextView) laterLaunch().findViewById(R.id.countdown_count);
		// The service is bound in process, so `asInterface` gives the binder's local object and
		// its calls run directly.
		ICountDownRemoteService service = ICountDownRemoteService.Stub.asInterface(host.service.get().onBind(null));

		service.refreshCountDown();
		host.idleUntil(() -> "5".equals(badge.getText().toString()));
		assertEquals(View.VISIBLE, badge.getVisibility());
		// This matches goods 101 and SKU 501, so the existing row grows by 1 and the total becomes
		// 6.
		service.reset(row("101", "201", "501", 1, true)); // the same goods and SKU again: one more
		host.idleUntil(() -> "6".equals(badge.getText().toString()));
		service.reset(row("101", "201", "502", 1, true)); // another SKU: a new row
		host.idleUntil(() -> "7".equals(badge.getText().toString()));
		// After `clear` the refreshed count is zero, and the badge is hidden rather than showing
		// 0.
		service.clear();
		service.refreshCountDown();
		host.idleUntil(() -> badge.getVisibility() == View.GONE);
	}

	@Test
	public void aScreenTheUserReturnsToShowsTheLocalCountAgain() {
		// Logged out: the goods list opens a detail, which adds to the local cart while the list is stopped.
		TopicModel topic = new TopicModel();
		topic.setTopicId("1");
		ActivityController<GoodsListActivity> list = Robolectric.buildActivity(GoodsListActivity.class,
				new Intent(host.app, GoodsListActivity.class).putExtra("topic_key", topic));
		TextView badge = (TextView) show(list).findViewById(R.id.countdown_count);
		// The list's items come from the server, so the click waits until the grid has at least
		// one item.
		GridView grid = ((PullToRefreshGridView) list.get().findViewById(R.id.good_list)).getRefreshableView();
		host.idleUntil(() -> grid.getCount() > 0);
		grid.performItemClick(null, 0, 0);
		// The list is stopped before the detail adds to the cart, so the list's badge does not
		// change until it starts again.
		list.pause().stop();
		ActivityController<DetailActivity> detail = Robolectric.buildActivity(DetailActivity.class, next(DetailActivity.class)).setup();
		TextView name = (TextView) detail.get().findViewById(R.id.txt_name);
		host.idleUntil(() -> name.getText().length() > 0);
		detail.get().findViewById(R.id.btn_add_cart).performClick();
		TextView detailBadge = (TextView) detail.get().findViewById(R.id.countdown_count);
		host.idleUntil(() -> "1".equals(detailBadge.getText().toString()));
		assertEquals(View.GONE, badge.getVisibility());

		// Back: the list's start reaches the service, whose count comes to the badge.
		detail.pause().stop().destroy();
		// Restarting and resuming the list runs its start path, which asks the service for the
		// count.
		list.restart().resume();
		host.idleUntil(() -> "1".equals(badge.getText().toString()) && badge.getVisibility() == View.VISIBLE);
	}

	@Test
	public void loggedInPortalBadgeShowsTheServerCartCount() {
		logIn();
		LocalCart item = new LocalCart();
		item.setGoodsId("101");
		item.setTopicGoodsId("201");
		item.setGoodsAttr(new String[] { "501" });
		item.setNumber("2");
		item.setSelected("1");
		item.setValid("1");
		// Logged in, the cart lives on the server; waiting for the server to hold the entry keeps
		// the badge check from racing the add.
		host.app.getApiService().addToCart(new LocalCart[] { item }, null, callback(null));
		host.idleUntil(() -> host.server.cart("13800000000").size() == 1);
		TextView badge = (TextView) laterLaunch().findViewById(R.id.countdown_count);
		// The badge shows 2, the server cart's count, although the local database holds no rows in
		// this test.
		host.idleUntil(() -> "2".equals(badge.getText().toString()) && badge.getVisibility() == View.VISIBLE);
	}

	@Test
	public void networkComingBackLogsInAgainAndDropsTheAccountWhenThatFails() throws Exception {
		// Past the service's first timed re-login (1 s after it starts), so only the network can re-login.
		Thread.sleep(1200);
		logIn();
		UserModel account = host.app.getAccount();
		// The local email is changed so that only a completed re-login, which saves the server's
		// profile, can bring back the server's email.
		account.setEmail("old@example.com");
		host.app.saveAccount(account);
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.idleUntil(() -> "mama@example.com".equals(host.app.getAccount().getEmail()));

		account = host.app.getAccount();
		// With a wrong stored password the re-login fails, and the app drops the account instead
		// of keeping it.
		account.setPwd("wrong");
		host.app.saveAccount(account);
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.idleUntil(() -> !host.app.hasLogin());
	}

	@Test
	public void aDestroyedServiceLogsInNoMore() throws Exception {
		Thread.sleep(1200); // past the host's service's first timed re-login
		logIn();
		UserModel account = host.app.getAccount();
		account.setEmail("old@example.com");
		host.app.saveAccount(account);
		// A second service is created and destroyed at once; if its timer kept running, its
		// re-login after 1 s would overwrite the email within the 2.5 s wait.
		Robolectric.buildService(CountDownService.class).create().destroy();
		long due = System.currentTimeMillis() + 2500; // its timer's first re-login would be due after 1 s
		host.idleUntil(() -> System.currentTimeMillis() >= due);
		assertEquals("old@example.com", host.app.getAccount().getEmail());
	}

	@Test
	public void remainTimeTextFollowsTheShowType() {
		// 90061 s = 86400 + 3600 + 60 + 1 gives 1 day, 1 hour, 1 minute and 1 second; show type 1
		// gives the `距开始` prefix.
		assertEquals("距开始 1天1时1分1秒", SelbenoUtils.getRemainTime(90061, 1));
		// 59.5 is cut to 59 seconds, and with no whole day the day part is left out.
		assertEquals("距结束 0时0分59秒", SelbenoUtils.getRemainTime(59.5, 2));
		assertEquals("已结束", SelbenoUtils.getRemainTime(0, 3));
		// Zero seconds gives text only for show type 3; type 2 with zero seconds, and the unknown
		// type 4, give null.
		assertNull(SelbenoUtils.getRemainTime(0, 2));
		assertNull(SelbenoUtils.getRemainTime(100, 4));
	}

	/** JPush telling the receiver that the user opened a notification with these extras. */
	private void notificationOpened(String extras) {
		// The category is the app's package, which the receiver's intent filter has to match.
		Intent intent = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).addCategory("cn.com.selbeno.app");
		intent.putExtra(JPushInterface.EXTRA_EXTRA, extras);
		intent.putExtra(JPushInterface.EXTRA_MSG_ID, "1");
		host.app.sendBroadcast(intent);
		// The broadcast is delivered on the main looper, so idling it runs the receiver before the
		// test asserts anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String pushLog() {
		StringBuilder text = new StringBuilder();
		ShadowLog.getLogsForTag("JPushInterface").forEach(l -> text.append(l.msg).append('\n'));
		return text.toString();
	}

	/**
	 * `status` marks whether the service counts the row; every row is also checked.
	 */
	private static OrderEntity row(String goodsId, String topicGoodsId, String attr, int count, boolean status) {
		OrderEntity order = new OrderEntity();
		order.setGoodsId(goodsId);
		order.setTopicGoodsId(topicGoodsId);
		order.setAttr(attr);
		order.setCount(count);
		order.setStatus(status);
		order.setChecked("1");
		return order;
	}

	/** Logs in as LoginActivity does: UserLogin, then the account saved. */
	private void logIn() {
		host.app.getApiService().login("13800000000", "123456", null, null, null, callback(data -> {
			UserModel user = new UserModel();
			user.setUserid(data.optString("userid"));
			user.setUsername(data.optString("username"));
			user.setPwd("123456");
			user.setEmail(data.optString("email"));
			host.app.saveAccount(user);
		}));
		// `saveAccount` runs in the callback, so `hasLogin` turns true only after the server has
		// answered.
		host.idleUntil(host.app::hasLogin);
	}

	private AbstractApiCallBack<JSONObject> callback(java.util.function.Consumer<JSONObject> onData) {
		return new AbstractApiCallBack<JSONObject>() {
			@Override
			public void loadDataCompleted(JsonModel<JSONObject> result) {
				if (onData != null) {
					onData.accept(result.getT().optJSONObject("data"));
				}
			}

			@Override
			public void failed(int code, String message) {
				// Any API failure throws `AssertionError`, so a test cannot go on silently after a
				// rejected call.
				throw new AssertionError(code + " " + message);
			}
		};
	}

	/** A later launch: the launcher goes straight to the portal. */
	private PortalActivity laterLaunch() {
		// With `first_time` false, the welcome screen goes straight to the portal instead of the
		// guide.
		Preferences.getPreferences(host.app).saveBoolean("first_time", false);
		show(Robolectric.buildActivity(WelcomeActivity.class));
		return show(Robolectric.buildActivity(PortalActivity.class, next(PortalActivity.class)));
	}

	private <T extends Activity> T show(ActivityController<T> controller) {
		shown.add(controller);
		return controller.setup().get();
	}

	/** The next started activity of this type (earlier others skipped), or null. */
	private Intent started(Class<? extends Activity> type) {
		Intent intent;
		// `getNextStartedActivity` removes each intent it returns, so intents of other types
		// skipped on the way are lost to later checks.
		while ((intent = shadowOf(host.app).getNextStartedActivity()) != null) {
			if (intent.getComponent().getClassName().equals(type.getName())) {
				return intent;
			}
		}
		return null;
	}

	private Intent next(Class<? extends Activity> type) {
		Intent intent = started(type);
		if (intent == null) {
			throw new AssertionError(type.getSimpleName() + " was not started");
		}
		return intent;
	}
}
