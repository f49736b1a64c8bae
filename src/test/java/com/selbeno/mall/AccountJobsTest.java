/*
 * Robolectric tests drive the account screens end to end and check what reaches the server held in
 * host.server: password login with a cart merge, third-party logins, registration with a captcha,
 * and resetting a forgotten password. Further tests cover the input rules of the register and
 * new-password screens and the list of three recent names. Each test gets a fresh Host in setUp,
 * which is stopped in tearDown. Tests that sign in first wait out the service's re-login timer
 * with afterReLoginTimer, and reach screens the app starts through next, waiting on asynchronous
 * results with host.idleUntil.
 */
package com.selbeno.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.selbeno.mall.activity.GetVerifiActivity;
import com.selbeno.mall.activity.InputNewPwdActivity;
import com.selbeno.mall.activity.InputVerifiActivity;
import com.selbeno.mall.activity.LoginActivity;
import com.selbeno.mall.activity.RegisterActivity;
import com.selbeno.mall.activity.VerifyRegisterActivity;
import com.selbeno.mall.activity.ZfbLoginActivity;
import com.selbeno.mall.db.DatabaseHelper;
import com.selbeno.mall.entity.OrderEntity;
import com.selbeno.mall.entity.UserModel;
import com.selbeno.mall.preferences.Preferences;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.com.selbeno.app.R;

/** Log in, third-party log in, register and forgotten password, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	/**
	 * The server accepts this account with the password 123456, as the login and reset-password
	 * tests show.
	 */
	private static final String USER = "13800000000";
	private Host host;

	@Before
	public void setUp() {
		host = new Host();
		// bound to this run's application before an earlier run's service timer can reach it
		Preferences.getPreferences(host.app);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void loginMergesLocalCartAndRemembersName() throws Exception {
		afterReLoginTimer();
		DatabaseHelper db = new DatabaseHelper(host.app);
		// One local cart row with a quantity of 2; after login it must move to the server cart and
		// leave the local table empty.
		addLocalRow(db, "102", "202", "512", 2);

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// With both fields empty, the click only shows a toast and does not sign in.
		login.findViewById(R.id.login_btn).performClick();
		assertEquals("用户名或者密码不能为空！", toast());
		assertFalse(host.app.hasLogin());

		type(login, USER, "123456");
		// Waits for all three effects of the merge: signed in, one row on the server, and no local
		// rows left.
		host.idleUntil(() -> host.app.hasLogin() && host.server.cart(USER).size() == 1 && count(db) == 0);
		assertEquals("王小雨", host.app.getAccount().getConsignee().getConsignee());
		assertEquals(2, host.server.cart(USER).get(0).getAsJsonObject().get("goods_number").getAsInt());
		assertEquals(Arrays.asList(USER), Preferences.getPreferences(host.app).getThreeNameLately());
		// The first login reply carries a bonus, shown in a dialog; confirming it finishes the
		// screen with RESULT_OK.
		Dialog bonus = ShadowDialog.getLatestDialog();
		assertEquals("获得5元登录红包一个", ((TextView) bonus.findViewById(R.id.money)).getText().toString());
		bonus.findViewById(R.id.confirm).performClick();
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

		host.app.logout();
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// After logout, a new login screen fills in the name from the recent-names list.
		assertEquals(USER, ((TextView) again.findViewById(R.id.username)).getText().toString());
		// a later login's reply has no bonus object: the screen closes all the same
		type(again, USER, "123456");
		host.idleUntil(again::isFinishing);
		db.close();
	}

	@Test
	public void thirdPartyLogin() throws Exception {
		afterReLoginTimer();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// None of the third-party apps is installed under Robolectric, so WeChat shows an alert
		// and Weibo reports an auth failure in a toast.
		login.findViewById(R.id.login_weixin).performClick();
		assertEquals("抱歉，您尚未安装微信或者微信版本过低",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		login.findViewById(R.id.login_sina).performClick();
		assertEquals("Auth exception : 无法连接微博，授权失败", toast());
		login.findViewById(R.id.login_qq).performClick();
		// The QQ click leaves the user signed out.
		host.idleUntil(() -> true);
		assertFalse(host.app.hasLogin());

		// WeChat's answer comes back as the app's own local broadcast with the union id
		LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("com.selbeno.mall.Broadcast.weixinlogin").putExtra("unionid", "wx-1"));
		host.idleUntil(() -> host.app.hasLogin());
		assertTrue(host.app.getAccount().getUsername().startsWith("weixin_"));
		host.app.logout();

		// Alipay: the page calls setId on the object it was handed as "Selbeno"
		assertTrue(ZfbLoginActivity.class.getMethod("setId", String.class).isAnnotationPresent(JavascriptInterface.class));
		login.findViewById(R.id.login_zhifb).performClick();
		ZfbLoginActivity zfb = next(ZfbLoginActivity.class);
		assertTrue(shadowOf((WebView) zfb.findViewById(R.id.web_view)).getLastLoadedUrl().startsWith("https://www.shop.example/"));
		Object page = shadowOf((WebView) zfb.findViewById(R.id.web_view)).getJavascriptInterface("Selbeno");
		((ZfbLoginActivity) page).setId("2088000000000001");
		host.idleUntil(() -> host.app.hasLogin());
		String name = host.app.getAccount().getUsername();
		assertTrue(name.startsWith("alipay_"));
		// The generated account's user id must match the server's record under that name.
		assertEquals(host.app.getAccount().getUserid(), host.server.user(name).get("userid").getAsString());

		// the same Alipay account again: no bonus object this time, and the page closes
		host.app.logout();
		login.findViewById(R.id.login_zhifb).performClick();
		ZfbLoginActivity again = next(ZfbLoginActivity.class);
		((ZfbLoginActivity) shadowOf((WebView) again.findViewById(R.id.web_view)).getJavascriptInterface("Selbeno")).setId("2088000000000001");
		host.idleUntil(again::isFinishing);
		// Logging in again with the same id signs in to the same generated account.
		assertEquals(name, host.app.getAccount().getUsername());
	}

	@Test
	public void register() throws Exception {
		afterReLoginTimer();
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		((TextView) register.findViewById(R.id.phone_num)).setText("13900000001");
		((TextView) register.findViewById(R.id.pwd)).setText("abc12345");
		register.findViewById(R.id.topbar_action).performClick();
		// Register starts the verify screen for a result; the request is kept so that result can
		// be handed back at the end.
		Intent request = shadowOf(register).getNextStartedActivityForResult().intent;
		VerifyRegisterActivity verify = next(VerifyRegisterActivity.class);
		// The code exists only after the verify screen has asked the server for it.
		host.idleUntil(() -> host.server.captcha("13900000001") != null);
		((TextView) verify.findViewById(R.id.sec_code)).setText(host.server.captcha("13900000001"));
		verify.findViewById(R.id.topbar_action).performClick();
		host.idleUntil(() -> host.app.hasLogin());

		assertEquals("13900000001", host.app.getAccount().getUsername());
		// The password typed on the first screen reaches the server, carried through the intent's
		// "pwd" extra.
		assertEquals("abc12345", host.server.user("13900000001").get("password").getAsString());
		assertTrue(verify.isFinishing());
		// Passing verify's result code back is what makes register finish.
		shadowOf(register).receiveResult(request, shadowOf(verify).getResultCode(), null);
		assertTrue(register.isFinishing());

		// the service's re-login (here on the network coming back) keeps the new account signed in
		UserModel account = host.app.getAccount();
		// Saves a stale e-mail so that a fresh re-login reply can be told apart from the saved
		// account.
		account.setEmail("old@example.com");
		host.app.saveAccount(account);
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Stops waiting when the user is signed out or the e-mail has been replaced; the next
		// assertion then requires the second case.
		host.idleUntil(() -> !host.app.hasLogin() || !"old@example.com".equals(host.app.getAccount().getEmail()));
		assertTrue(host.app.hasLogin());
		assertEquals("13900000001", host.app.getAccount().getUsername());
	}

	@Test
	public void forgottenPassword() throws Exception {
		afterReLoginTimer();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.getBackPwd).performClick();
		GetVerifiActivity get = next(GetVerifiActivity.class);
		((TextView) get.findViewById(R.id.input_phoneno)).setText(USER);
		get.findViewById(R.id.get_verifi).performClick();
		InputVerifiActivity input = next(InputVerifiActivity.class);
		// The number appears masked, with its middle four digits shown as asterisks.
		assertEquals("已向手机138****0000发送验证码，请输入", ((TextView) input.findViewById(R.id.phoneon_title)).getText().toString());
		((TextView) input.findViewById(R.id.input_secode)).setText(host.server.captcha(USER));
		input.findViewById(R.id.next).performClick();
		InputNewPwdActivity newPwd = next(InputNewPwdActivity.class);
		((TextView) newPwd.findViewById(R.id.pwd)).setText("654321");
		((TextView) newPwd.findViewById(R.id.same_pwd)).setText("654321");
		newPwd.findViewById(R.id.confirm_newpwd).performClick();

		// Confirming the new password returns to the login screen, and the new password is now
		// stored on the server.
		LoginActivity again = next(LoginActivity.class);
		assertEquals("654321", host.server.user(USER).get("password").getAsString());
		type(again, USER, "654321");
		host.idleUntil(() -> host.app.hasLogin());
	}

	/** When asking for another code fails (here the server is gone), the button offers it again. */
	@Test
	public void failedResendOffersTheCodeAgain() {
		Intent intent = new Intent(host.app, InputVerifiActivity.class).putExtra("phoneNum", USER);
		InputVerifiActivity input = Robolectric.buildActivity(InputVerifiActivity.class, intent).setup().get();
		// Idles the main looper for 61 s so the countdown the screen starts has run out and the
		// button offers sending again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		TextView send = input.findViewById(R.id.send_code);
		assertEquals("发送验证码", send.getText().toString());
		// With the server stopped, the resend request fails; the test then waits for the button
		// text to return.
		host.server.stop();
		send.performClick();
		host.idleUntil(() -> "发送验证码".equals(send.getText().toString()));
	}

	@Test
	public void threeNamesLatelyKeepNewestFirst() {
		Preferences prefs = Preferences.getPreferences(host.app);
		// Saving a, b, c and d keeps only the three newest, newest first, so a drops out.
		for (String name : new String[] { "a", "b", "c", "d" }) {
			prefs.saveThreeNameLately(name);
		}
		assertEquals(Arrays.asList("d", "c", "b"), prefs.getThreeNameLately());
		// Saving a name already in the list moves it to the front without making a duplicate;
		// saving the name already at the front changes nothing.
		prefs.saveThreeNameLately("c");
		assertEquals(Arrays.asList("c", "d", "b"), prefs.getThreeNameLately());
		prefs.saveThreeNameLately("b");
		assertEquals(Arrays.asList("b", "c", "d"), prefs.getThreeNameLately());
		prefs.saveThreeNameLately("b");
		assertEquals(Arrays.asList("b", "c", "d"), prefs.getThreeNameLately());
	}

	@Test
	public void registrationPasswordRules() {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		String m = "13900000002";
		// Each row is mobile, password and expected toast. The rows cover an empty field, a
		// 10-digit number, a space in the password and a 5-character password.
		String[][] refused = { { "", "abc123", "手机号或者密码不能为空！" },
				{ "1390000000", "abc123", "请输入正确手机号！" }, { m, "abc 123", "密码中不能包含空格，请重新输入" },
				{ m, "abc12", "密码长度6-20个字符,可以是数字,字母" } };
		for (String[] c : refused) {
			assertEquals(c[2], registerWith(register, c[0], c[1]));
			// A refused input must not start the verify screen.
			assertNull(shadowOf(register).getNextStartedActivityForResult());
		}
		// A null result means no toast was shown, and the accepted password then travels as the
		// "pwd" extra.
		assertNull(registerWith(register, m, "abc123"));
		assertEquals("abc123", shadowOf(register).getNextStartedActivityForResult().intent.getStringExtra("pwd"));
	}

	@Test
	public void resetPasswordRules() {
		// The "x" code is one the server rejects as stale, which the last step relies on.
		Intent intent = new Intent(host.app, InputNewPwdActivity.class).putExtra("secCode", "x").putExtra("uid", "1");
		InputNewPwdActivity newPwd = Robolectric.buildActivity(InputNewPwdActivity.class, intent).setup().get();
		String length = "请输入长度为6-20个字符的密码长度";
		// The third row matches the first field yet still gets the space message, so the space
		// check on the confirm field comes before the equality check.
		String[][] refused = { { "abc12", "abc12", length }, { "abc 123", "abc 123", "密码中不能有空格哦" }, { "abc123", "abc 123", "密码中不能有空格哦" },
				{ "abc123", "abc124", "两次输入密码不一致,请重新确认" } };
		for (String[] c : refused) {
			// Clears earlier toasts so that toast() reports only this click's toast.
			ShadowToast.reset();
			((TextView) newPwd.findViewById(R.id.pwd)).setText(c[0]);
			((TextView) newPwd.findViewById(R.id.same_pwd)).setText(c[1]);
			newPwd.findViewById(R.id.confirm_newpwd).performClick();
			assertEquals(c[2], toast());
		}
		// accepted by the screen: the server is asked, and refuses the stale code
		((TextView) newPwd.findViewById(R.id.pwd)).setText("abc123");
		((TextView) newPwd.findViewById(R.id.same_pwd)).setText("abc123");
		newPwd.findViewById(R.id.confirm_newpwd).performClick();
		host.idleUntil(() -> "验证已失效，请重新获取验证码".equals(toast()));
		// The rejected reset leaves the stored password unchanged.
		assertEquals("123456", host.server.user(USER).get("password").getAsString());
	}

	/**
	 * CountDownService re-logs in from a Timer 1 s after it is created; let that first run pass before signing
	 * in, so it neither swaps the session under a request nor signs a third-party account out.
	 */
	static void afterReLoginTimer() throws InterruptedException {
		// 1200 ms leaves a 200 ms margin past the 1 s timer.
		Thread.sleep(1200);
	}

	/** A row of the logged-out cart, as DetailActivity's add leaves it. */
	static void addLocalRow(DatabaseHelper db, String goodsId, String topicGoodsId, String attr, int count) throws Exception {
		OrderEntity row = new OrderEntity();
		row.setGoodsId(goodsId);
		row.setTopicGoodsId(topicGoodsId);
		row.setAttr(attr);
		row.setCount(count);
		row.setStatus(true);
		row.setChecked("1");
		row.setValid("1");
		// Written through the same order DAO that count reads.
		db.getOrderDao().create(row);
	}

	private String registerWith(RegisterActivity register, String mobile, String pwd) {
		// Clearing toasts first means a null return shows that the input was accepted.
		ShadowToast.reset();
		((TextView) register.findViewById(R.id.phone_num)).setText(mobile);
		((TextView) register.findViewById(R.id.pwd)).setText(pwd);
		register.findViewById(R.id.topbar_action).performClick();
		return toast();
	}

	private void type(LoginActivity login, String name, String pwd) {
		((TextView) login.findViewById(R.id.username)).setText(name);
		((TextView) login.findViewById(R.id.pwd)).setText(pwd);
		login.findViewById(R.id.login_btn).performClick();
	}

	private static long count(DatabaseHelper db) {
		try {
			// Wraps the checked SQLException so that count can be called inside an idleUntil
			// lambda.
			return db.getOrderDao().countOf();
		} catch (java.sql.SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The text of the last custom toast (SelbenoUtils.showCustomToast), or null. */
	private static String toast() {
		Toast t = ShadowToast.getLatestToast();
		// Reads the text view of the custom toast layout rather than the toast's own text.
		return t == null ? null : ((TextView) t.getView().findViewById(R.id.txt_toast)).getText().toString();
	}

	/** Waits until the app has asked for an activity of this type, then starts it. */
	private <T extends Activity> T next(Class<T> type) {
		return next(host, type);
	}

	static <T extends Activity> T next(Host host, Class<T> type) {
		host.idleUntil(() -> {
			Intent i;
			// Discards queued intents that have no component or target another class, until the
			// wanted one is at the head. Returning false while the queue is empty keeps idleUntil
			// waiting.
			while ((i = shadowOf(host.app).peekNextStartedActivity()) != null && (i.getComponent() == null
					|| !i.getComponent().getClassName().equals(type.getName()))) {
				shadowOf(host.app).getNextStartedActivity();
			}
			return i != null;
		});
		// The wanted intent is now next in the queue, so host.startNext launches that activity.
		return host.startNext(type);
	}
}
