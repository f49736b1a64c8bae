/*
 * Drives the user centre, personal info, settings and location screens under Robolectric against
 * the local shop server that Host starts, with a new Host for each test. Each test builds an
 * activity, clicks a view, takes the started screen through Host.startNext and waits with
 * Host.idleUntil until server replies reach the views, the application's account or the server's
 * own records. Checks compare screen text with what the server returns and with what it stored
 * after a save. The badge and pick helpers read the badge view next to an entry and tap a named
 * row in a location list.
 */
package com.selbeno.mall;

import static com.selbeno.mall.CentreSteps.USER;
import static com.selbeno.mall.CentreSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.cookie.CookieMiddleware;
import com.selbeno.mall.activity.EditTextActivity;
import com.selbeno.mall.activity.LocationActivity;
import com.selbeno.mall.activity.LoginActivity;
import com.selbeno.mall.activity.MyAddrActivity;
import com.selbeno.mall.activity.MyInfoActivity;
import com.selbeno.mall.activity.OrderActivity;
import com.selbeno.mall.activity.PersonalInfoActivity;
import com.selbeno.mall.activity.SettingInfoActivity;
import com.selbeno.mall.activity.UpdateActivity;
import com.selbeno.mall.activity.WebViewActivity;
import com.selbeno.mall.entity.UserModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import cn.com.selbeno.app.R;

/** My centre, personal info and settings, against the shop API replacement. */
@RunWith(RobolectricTestRunner.class)
public class MyCentreJobsTest {
	/**
	 * Replaced in setUp for every test, so no server, service or preference state carries from one
	 * test to the next.
	 */
	private Host host;

	@Before
	public void setUp() {
		host = new Host();
	}

	@After
	public void tearDown() {
		// Host.stop waits until 1.5 s after the Host was made before it destroys the service and
		// stops the server, so every test lasts at least that long.
		host.stop();
	}

	/** Logged out, then logged in from the centre: the server's name and badges, the entries, and the re-login on 110. */
	@Test
	public void myCentreShowsTheAccountOpensItsEntriesAndLogsInAgainWhenTheSessionExpired() {
		// setup runs create, start, postCreate, resume and visible, so the logged-out placeholder
		// name is already on screen before any server reply.
		ActivityController<MyInfoActivity> controller = Robolectric.buildActivity(MyInfoActivity.class).setup();
		MyInfoActivity my = controller.get();
		assertEquals("点击用户登录", text(my.findViewById(R.id.txt_name)));
		// While logged out, the avatar entry starts LoginActivity; startNext skips any other
		// queued starts, sets up the first LoginActivity it finds, and fails if none was started.
		my.findViewById(R.id.avatar_layout).performClick();
		CentreSteps.login(host, host.startNext(LoginActivity.class));

		// The centre is paused and resumed so its resume path runs again now that an account
		// exists; the wait that follows polls up to 200 rounds with a 25 ms sleep after each
		// failed check before failing.
		controller.pause().resume();
		host.idleUntil(() -> "小雨妈妈".equals(text(my.findViewById(R.id.txt_name))));
		// Badges are read off the BadgeView beside each entry: 2 on the unpaid entry and 1 on the
		// unreceived one, matching the counts in the stored account.
		assertEquals("2", badge(my, R.id.txt_pay));
		assertEquals("1", badge(my, R.id.txt_receipt));
		UserModel account = host.app.getAccount();
		assertEquals("小雨妈妈", account.getAlias());
		assertEquals("2", account.getAwaitPayOrderCount());
		assertTrue(account.getAvatar().endsWith("/img/avatar1.png"));

		// entries and screens are parallel arrays: a click on entries[i] must start screens[i].
		// The avatar entry now leads to PersonalInfoActivity, not the LoginActivity it opened
		// while logged out.
		int[] entries = { R.id.txt_receipt, R.id.txt_ship_address, R.id.txt_settings, R.id.avatar_layout };
		Class<?>[] screens = { OrderActivity.class, MyAddrActivity.class, SettingInfoActivity.class,
				PersonalInfoActivity.class };
		for (int i = 0; i < entries.length; i++) {
			my.findViewById(entries[i]).performClick();
			// Each intent is only taken off the started-activity queue, never set up, so the next
			// intent is always the one the last click queued; an entry that starts nothing gives
			// null here and the check fails.
			Intent next = shadowOf(host.app).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
		}

		// The session expires: with Ion's cookies gone the server answers 110, and the app logs in again.
		CookieMiddleware cookies = Ion.getDefault(host.app).getCookieMiddleware();
		cookies.clear();
		controller.pause().resume();
		// The wait ends once the cookie store is no longer empty, which after the clear means a
		// later reply has set a new session cookie.
		host.idleUntil(() -> !cookies.getCookieStore().getCookies().isEmpty());
		assertTrue(host.app.hasLogin());
	}

	/** The nickname through EditTextActivity and the location through LocationActivity, saved on the server and in the account. */
	@Test
	public void personalInfoSavesNicknameAndLocationOnTheServerAndInTheAccount() {
		CentreSteps.login(host);
		MyInfoActivity my = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
		// The alias is awaited on the account, not on a view, so the avatar click below acts on a
		// centre that already holds the server's account.
		host.idleUntil(() -> "小雨妈妈".equals(host.app.getAccount().getAlias()));
		my.findViewById(R.id.avatar_layout).performClick();
		PersonalInfoActivity info = host.startNext(PersonalInfoActivity.class);
		assertEquals("浙江 杭州", text(info.findViewById(R.id.txt_location)));

		// The nickname editor opens prefilled with the current alias; pressing back is how it
		// returns the edited text here.
		info.findViewById(R.id.layout_alias).performClick();
		EditTextActivity edit = host.startNext(EditTextActivity.class);
		assertEquals("小雨妈妈", text(edit.findViewById(R.id.edt_value)));
		((EditText) edit.findViewById(R.id.edt_value)).setText("豆豆妈妈");
		edit.onBackPressed();
		// handBack gets the calling screen first and the finished one second; Robolectric does not
		// route a finished activity's result to its caller by itself.
		CentreSteps.handBack(info, edit);
		host.idleUntil(() -> "豆豆妈妈".equals(host.app.getAccount().getAlias()));
		// The new alias must reach both the server's record for USER and the application's
		// account, not only the screen.
		assertEquals("豆豆妈妈", host.server.user(USER).get("alias").getAsString());
		assertEquals("豆豆妈妈", text(info.findViewById(R.id.txt_alias)));

		info.findViewById(R.id.layout_location).performClick();
		LocationActivity location = host.startNext(LocationActivity.class);
		// The location is picked in two levels, a row in the fragment tagged city and then one in
		// the fragment tagged children; after the second pick the screen holds result code 2000.
		pick(location, "city", "北京");
		pick(location, "children", "北京");
		assertEquals(2000, shadowOf(location).getResultCode());
		CentreSteps.handBack(info, location);
		// City id 1101 sits under province 11; both ids must be stored on the server, and the
		// screen shows both names joined by a space.
		host.idleUntil(() -> "1101".equals(host.app.getAccount().getLocationCityId()));
		assertEquals("11", host.server.user(USER).get("location_province_id").getAsString());
		assertEquals("1101", host.server.user(USER).get("location_city_id").getAsString());
		assertEquals("北京 北京", text(info.findViewById(R.id.txt_location)));
	}

	/** Version and new-version mark, the update page, about, the customer call and log out. */
	@Test
	public void settingsShowTheUpdateAboutAndCallAndLogOut() {
		CentreSteps.login(host);
		MyInfoActivity my = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
		my.findViewById(R.id.txt_settings).performClick();
		SettingInfoActivity settings = host.startNext(SettingInfoActivity.class);
		// The version line is built from the app's own version, so it is checked at once; the
		// new-version mark depends on the server's version reply and is awaited.
		assertEquals("当前版本V1.0", text(settings.findViewById(R.id.version)));
		host.idleUntil(() -> settings.findViewById(R.id.ic_new).getVisibility() == View.VISIBLE);

		settings.findViewById(R.id.txt_update).performClick();
		UpdateActivity update = host.startNext(UpdateActivity.class);
		assertEquals("1.1.0版本更新动态", text(update.findViewById(R.id.version)));
		ViewGroup rows = update.findViewById(R.id.updateinfo);
		// The update screen adds one child view per line of the server's update notes, three here,
		// with the first line's text in the first child.
		assertEquals(3, rows.getChildCount());
		assertEquals("新增宝宝信息设置", text(rows.getChildAt(0)));

		settings.findViewById(R.id.txt_about).performClick();
		WebViewActivity about = host.startNext(WebViewActivity.class);
		assertEquals("关于宝贝日记", text(about.findViewById(R.id.topbar_title)));
		// The about page is loaded in the WebView; the shadow records the last URL passed to it.
		assertEquals("http://www.mall.example/about_us.html",
				shadowOf((WebView) about.findViewById(R.id.web_view)).getLastLoadedUrl());

		settings.findViewById(R.id.customer_layout).performClick();
		// Both the customer call and the log out show a confirm dialog first; its confirm button
		// is clicked on the latest dialog Robolectric recorded.
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		// The call is started as an activity; only the intent's action and tel: data are checked,
		// nothing is dialled.
		Intent call = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:400-000-0000", call.getDataString());

		settings.findViewById(R.id.btn_logout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		// Log out is done once the settings screen finishes; then both the app and the server must
		// consider USER signed out.
		host.idleUntil(settings::isFinishing);
		assertFalse(host.app.hasLogin());
		assertFalse(host.server.signedIn(USER));
	}

	/** LocationActivity made again with its saved state (the screen turned) shows one list, not two. */
	@Test
	public void locationShowsOneListAfterTheScreenTurns() {
		// The city fragment is awaited before recreate so the saved state contains it and the
		// recreated activity restores it.
		ActivityController<LocationActivity> location = Robolectric.buildActivity(LocationActivity.class).setup();
		host.idleUntil(() -> location.get().getSupportFragmentManager().findFragmentByTag("city") != null);
		location.recreate();
		// A condition that is always true still makes one round: service starts delivered and the
		// main looper idled once.
		host.idleUntil(() -> true);
		// One child in the container means the restored fragment was not joined by a second, newly
		// added one.
		assertEquals(1, ((ViewGroup) location.get().findViewById(R.id.frame_layout)).getChildCount());
	}

	/** The badge BadgeView put beside the target, or "" while hidden. */
	private static String badge(Activity activity, int target) {
		// The badge is assumed to be the second child of the entry's parent; a badge that is not
		// VISIBLE reads as an empty string.
		View badge = ((ViewGroup) activity.findViewById(target).getParent()).getChildAt(1);
		return badge.getVisibility() == View.VISIBLE ? text(badge) : "";
	}

	/** Taps the row of that name in the LocationFragment under that tag. */
	private void pick(LocationActivity location, String tag, String name) {
		// The fragment under the tag is added after a server reply, and its view only after the
		// fragment is created, so both are awaited.
		host.idleUntil(() -> {
			Fragment f = location.getSupportFragmentManager().findFragmentByTag(tag);
			return f != null && f.getView() != null;
		});
		ListView list = location.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.list_view);
		for (int i = 0; i < list.getCount(); i++) {
			// Each row is built through the adapter's getView with no recycled view, so its name
			// can be read whether or not the row is on screen.
			if (name.equals(text(list.getAdapter().getView(i, null, list).findViewById(R.id.name)))) {
				// The click passes no view and uses the position as id; the first row whose name
				// matches wins.
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError(name + " is not listed");
	}
}
