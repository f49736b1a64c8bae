/*
 * Tests the launch path and the portal home against the local shop server: the first launch
 * through the guide, the banner, topic tabs, category list, baby dialog and version check, a web
 * slide, the guide's bundled images, and the reuse of a topic row. Every activity built through
 * show is recorded in shown so tearDown can pause, stop and destroy it before Host stops. The two
 * next methods read the app's started-activity queue: one returns the intent of the wanted class,
 * the other also builds and sets up that activity through show. Guide pages are told apart by
 * bitmap width, 64 for the server's images and 90 for the bundled ones.
 */
package com.selbeno.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selbeno.mall.activity.DetailActivity;
import com.selbeno.mall.activity.GoodsListActivity;
import com.selbeno.mall.activity.PortalActivity;
import com.selbeno.mall.activity.WebViewActivity;
import com.selbeno.mall.activity.WelcomeActivity;
import com.selbeno.mall.adapter.ActivityPagerAdapter;
import com.selbeno.mall.entity.SortModel;
import com.selbeno.mall.entity.TopicModel;
import com.selbeno.mall.fragment.ActivityListFragment;
import com.selbeno.mall.preferences.Preferences;
import com.github.kevinsawicki.wishlist.SingleTypeAdapter;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import cn.com.selbeno.app.R;

/** Start and guide, home, and web page. */
@RunWith(RobolectricTestRunner.class)
public class PortalJobsTest {
	private Host host;
	/**
	 * Filled only by show, in the order activities were built, and emptied by nothing; tearDown
	 * walks all of it.
	 */
	private final List<ActivityController<?>> shown = new ArrayList<>();

	@Before
	public void setUp() {
		host = new Host();
	}

	@After
	public void tearDown() {
		// Destroying the portal stops its banner thread.
		shown.forEach(c -> c.pause().stop().destroy());
		// The server is stopped only after every shown activity is destroyed.
		host.stop();
	}

	@Test
	public void firstLaunchShowsTheGuideAndLaterLaunchesGoStraightToThePortal() {
		PortalActivity portal = firstLaunch();
		// After the guide's button is tapped, the stored first_time flag must be false; true is
		// the default when the key is absent.
		assertFalse(Preferences.getPreferences(portal).getPreferences().getBoolean("first_time", true));

		// With first_time already false, a new WelcomeActivity finishes at once and the next
		// PortalActivity start must be queued.
		WelcomeActivity later = show(Robolectric.buildActivity(WelcomeActivity.class));
		assertTrue(later.isFinishing());
		next(PortalActivity.class);
	}

	@Test
	public void portalShowsSlidesTopicTabsSortedCategoriesBabyDialogAndChecksTheVersion() {
		PortalActivity portal = firstLaunch();
		ViewPager banner = (ViewPager) portal.findViewById(R.id.banner_pager);
		// Three slides from the server; the current item moving past 0 shows the banner rotates by
		// itself.
		host.idleUntil(() -> banner.getAdapter().getCount() == 3);
		// The slides rotate; a tap on one with a topic only opens its goods list, with a goods its detail.
		host.idleUntil(() -> banner.getCurrentItem() > 0);
		// tapSlide clicks the view the adapter builds for that position, without it having to be
		// on screen.
		tapSlide(banner, 0);
		// A slide with a topic starts GoodsListActivity with the topic in topic_key; a slide with
		// a goods id starts DetailActivity.
		assertEquals("1", topic(next(GoodsListActivity.class)).getTopicId());
		tapSlide(banner, 1);
		assertEquals("201", next(DetailActivity.class).getStringExtra("goods_id"));

		ActivityPagerAdapter tabs = (ActivityPagerAdapter) ((ViewPager) portal.findViewById(R.id.above_pager)).getAdapter();
		assertEquals("今日上新|昨日特卖|最后疯抢|即将开售", tabs.getPageTitle(0) + "|" + tabs.getPageTitle(1) + "|"
				+ tabs.getPageTitle(2) + "|" + tabs.getPageTitle(3));
		// All four tab fragments must each have two topics before a row is tapped.
		host.idleUntil(() -> tabs.mFragments.stream().allMatch(f -> ((ActivityListFragment) f).getItemCount() == 2));
		ListView top = (ListView) tabs.getItem(0).getView().findViewById(android.R.id.list);
		top.performItemClick(null, 1, 0); // row 0 is the pull-to-refresh header
		assertEquals("童装新品专场", topic(next(GoodsListActivity.class)).getTitle());

		ListView categories = (ListView) portal.findViewById(R.id.cat_list_view);
		// Eight categories are awaited; the sort letters read in list order must come out
		// ascending, HNQTYYYZ.
		host.idleUntil(() -> categories.getCount() == 8);
		StringBuilder letters = new StringBuilder();
		for (int i = 0; i < categories.getCount(); i++) {
			letters.append(((SortModel) categories.getItemAtPosition(i)).getSortLetters());
		}
		assertEquals("HNQTYYYZ", letters.toString());
		// Position 0 is the first category here, as this list has no header; it must open the
		// goods list for topic 6.
		categories.performItemClick(null, 0, 0);
		TopicModel first = topic(next(GoodsListActivity.class));
		assertEquals("6", first.getTopicId());
		assertEquals("绘本图书节", first.getTitle());

		// The baby dialog is the fragment the portal shows under the tag df.
		DialogFragment baby = (DialogFragment) portal.getSupportFragmentManager().findFragmentByTag("df");
		((RadioButton) baby.getView().findViewById(R.id.sex_girl)).setChecked(true);
		((DatePicker) baby.getView().findViewById(R.id.baby_birthday)).updateDate(2024, 4, 20);
		baby.getView().findViewById(R.id.confirm).performClick();
		Preferences prefs = Preferences.getPreferences(portal);
		// Choosing girl is stored as "0", and the birthday is stored from the picker with its
		// zero-based month: updateDate(2024, 4, 20) becomes 2024-05-20.
		assertEquals("0", prefs.getStringValue("sex"));
		assertEquals("2024-05-20", prefs.getStringValue("babybirthday"));

		// The replacement's version_id 2 is above the app's versionCode 1, so the update agent is asked.
		host.idleUntil(() -> !ShadowLog.getLogsForTag("UmengUpdateAgent").isEmpty());
	}

	@Test
	public void webSlideOpensTheWebPageWithItsTitleAndAddress() {
		PortalActivity portal = firstLaunch();
		ViewPager banner = (ViewPager) portal.findViewById(R.id.banner_pager);
		host.idleUntil(() -> banner.getAdapter().getCount() == 3);
		tapSlide(banner, 2);
		// The boolean form both finds the WebViewActivity intent and sets the activity up, so its
		// title and WebView can be read.
		WebViewActivity web = next(WebViewActivity.class, true);
		assertEquals("育儿知识", ((TextView) web.findViewById(R.id.topbar_title)).getText().toString());
		// The page address sits under the local server's own port, so the web slide's URL must
		// come from that server.
		assertEquals("http://127.0.0.1:" + host.server.port() + "/page/parenting.html",
				shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
		web.findViewById(R.id.topbar_back).performClick();
		assertTrue(web.isFinishing());
	}

	@Test
	public void guideShowsTheBundledImagesForAnEmptyListAndForAPageWithoutItsImage() throws Exception {
		// An array so the handler lambda can read a reply body the test changes between the two
		// launches.
		String[] data = { "[]" };
		Semaphore go = new Semaphore(0); // one reply per release
		// A second server on a free loopback port, used for this test instead of the Host's.
		HttpServer own = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		own.createContext("/", ex -> {
			// Each request waits for a permit, so the guide is first checked with its bundled
			// adapter and the reply only comes when bundledLastPage releases one.
			go.acquireUninterruptibly();
			// The reply wraps data[0] in a code-0 envelope and is sent in GBK.
			byte[] reply = ("{\"code\":0,\"data\":" + data[0] + "}").getBytes("GBK");
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		own.start();
		try {
			// Overwrites the api_url that Host pointed at its own server, so the next
			// WelcomeActivity asks this one.
			host.app.getSharedPreferences("Selbeno.Account", Context.MODE_PRIVATE).edit()
					.putString("api_url", "http://127.0.0.1:" + own.getAddress().getPort() + "/api.php").commit();
			// An empty page list from the server still gives three pages, the last one showing a
			// bundled 90-wide image.
			assertEquals(3, bundledLastPage(go));
			data[0] = "[{\"img_url\":\"\"}]";
			// One page with an empty img_url gives a single page, which shows the bundled image.
			assertEquals(1, bundledLastPage(go));
		} finally {
			own.stop(0);
		}
	}

	@Test
	public void aReusedTopicRowKeepsNoCountdownOrDiscountOfTheTopicBefore() {
		PortalActivity portal = show(Robolectric.buildActivity(PortalActivity.class));
		ActivityPagerAdapter tabs = (ActivityPagerAdapter) ((ViewPager) portal.findViewById(R.id.above_pager)).getAdapter();
		host.idleUntil(() -> ((ActivityListFragment) tabs.getItem(0)).getItemCount() == 2);
		ListView top = (ListView) tabs.getItem(0).getView().findViewById(android.R.id.list);
		@SuppressWarnings("unchecked")
		SingleTypeAdapter<TopicModel> rows = (SingleTypeAdapter<TopicModel>) ((HeaderViewListAdapter) top.getAdapter())
				.getWrappedAdapter();
		TopicModel plain = new TopicModel(); // neither a remain time nor a discount
		plain.setTopicImg(rows.getItem(0).getTopicImg());
		plain.setTitle("新专场");
		// The second item is a copy of the first topic's image with a new title and nothing else
		// set.
		rows.setItems(new Object[] { rows.getItem(0), plain });
		// Row 0 is built first and passed as the recycled view for row 1, so time and discount
		// text left from the first topic must be cleared.
		View row = rows.getView(1, rows.getView(0, null, top), top);
		assertEquals("", ((TextView) row.findViewById(R.id.time)).getText().toString());
		assertEquals("", ((TextView) row.findViewById(R.id.sale)).getText().toString());
	}

	/** A first launch whose server reply replaces the guide: its page count, with the last page bundled (90 wide). */
	private int bundledLastPage(Semaphore go) {
		// Every launch is recorded in shown, so this WelcomeActivity is destroyed in tearDown as
		// well.
		WelcomeActivity welcome = show(Robolectric.buildActivity(WelcomeActivity.class));
		ViewPager pager = (ViewPager) welcome.findViewById(R.id.welcome_pager);
		// The adapter before the reply is kept so the wait can tell when the server's reply has
		// replaced it.
		PagerAdapter bundled = pager.getAdapter();
		// Lets the held request reply once; one release is taken per launch.
		go.release();
		host.idleUntil(() -> pager.getAdapter() != bundled);
		host.idleUntil(() -> {
			// Advances the main looper by 20 ms each round so the pager lays out its pages before
			// the last one is inspected.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			pager.setCurrentItem(pager.getAdapter().getCount() - 1);
			// The page image is the background of the Button's parent; no Button yet means the
			// page is not ready.
			Drawable page = button(pager) == null ? null : ((View) button(pager).getParent()).getBackground();
			return page instanceof BitmapDrawable && ((BitmapDrawable) page).getBitmap().getWidth() == 90;
		});
		// The page count is read after the last page is seen showing a bundled image.
		return pager.getAdapter().getCount();
	}

	/** The launcher on a fresh install: the server's guide pages, then "立即体验" on the last one. */
	private PortalActivity firstLaunch() {
		// The launcher on a fresh install, recorded through show like every other activity here.
		WelcomeActivity welcome = show(Robolectric.buildActivity(WelcomeActivity.class));
		ViewPager pager = (ViewPager) welcome.findViewById(R.id.welcome_pager);
		// The server's pages are 64 pixels wide; the bundled ones are 90.
		host.idleUntil(() -> {
			// Each round also moves the pager to its third page, since its views may not exist
			// until the pager has been laid out.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // a frame: pages laid out
			pager.setCurrentItem(2);
			Drawable page = button(pager) == null ? null : ((View) button(pager).getParent()).getBackground();
			return page instanceof BitmapDrawable && ((BitmapDrawable) page).getBitmap().getWidth() == 64;
		});
		// Three guide pages, the last with the button that ends the guide.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("立即体验", button(pager).getText().toString());
		button(pager).performClick();
		assertTrue(welcome.isFinishing());
		return next(PortalActivity.class, true);
	}

	/**
	 * instantiateItem returns the page view for that position, which is clicked directly.
	 */
	private static void tapSlide(ViewPager banner, int position) {
		((View) banner.getAdapter().instantiateItem(banner, position)).performClick();
	}

	/**
	 * The topic a goods list was started with, carried in the intent as a Parcelable under
	 * topic_key.
	 */
	private static TopicModel topic(Intent intent) {
		return intent.getParcelableExtra("topic_key");
	}

	private static Button button(View view) {
		// Depth-first search: the view itself if it is a Button, else the first Button found among
		// its children in order, else null.
		if (view instanceof Button) {
			return (Button) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Button button = button(((ViewGroup) view).getChildAt(i));
			if (button != null) {
				return button;
			}
		}
		return null;
	}

	private <T extends Activity> T show(ActivityController<T> controller) {
		// Recording before setup keeps the controller in shown even if setup throws.
		shown.add(controller);
		return controller.setup().get();
	}

	/** The next started activity of this type (earlier others skipped). */
	private Intent next(Class<? extends Activity> type) {
		// Started activities of other classes before the wanted one are dropped from the queue for
		// good.
		Intent intent;
		while ((intent = shadowOf(host.app).getNextStartedActivity()) != null) {
			if (intent.getComponent().getClassName().equals(type.getName())) {
				return intent;
			}
		}
		throw new AssertionError(type.getSimpleName() + " was not started");
	}

	/** As next, and starts it as Android would. */
	private <T extends Activity> T next(Class<T> type, boolean start) {
		// The found intent is what the activity is built with, so it sees the same extras the app
		// sent.
		return show(Robolectric.buildActivity(type, next(type)));
	}
}
