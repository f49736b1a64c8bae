/*
 * Robolectric tests drive the address screens and compare what host.server stores. They cover
 * listing addresses, setting a default, deleting one, picking one for an order, adding and editing
 * with the region wheels, the form's refusals and discard prompt, and EditTextActivity's e-mail
 * and mobile checks. CentreSteps.login signs in the shared USER first. openAddresses reaches
 * MyAddrActivity from MyInfoActivity and waits for both the list and the cached region list.
 * Server records are read through consignee and flattened by address into one comparable line.
 */
package com.selbeno.mall;

import static com.selbeno.mall.CentreSteps.USER;
import static com.selbeno.mall.CentreSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.selbeno.mall.activity.AddEditAddrActivity;
import com.selbeno.mall.activity.EditTextActivity;
import com.selbeno.mall.activity.MyAddrActivity;
import com.selbeno.mall.activity.MyInfoActivity;
import com.selbeno.mall.api.AbstractApiCallBack;
import com.selbeno.mall.entity.JsonModel;
import com.selbeno.mall.preferences.Preferences;
import com.selbeno.mall.widget.time.WheelView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.com.selbeno.app.R;

/** Addresses, adding and editing one, and the checks of AddEditAddrActivity and EditTextActivity. */
@RunWith(RobolectricTestRunner.class)
public class AddressJobsTest {
	private Host host;

	@Before
	public void setUp() {
		host = new Host();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/** The list and the cached region list, set default, delete, and picking an address for an order. */
	@Test
	public void addressesSetDefaultDeleteAndPickOneForAnOrder() throws Exception {
		CentreSteps.login(host);
		// Adds a second address through the API service with empty callbacks; only the server's
		// count is awaited afterwards.
		host.app.getApiService().addConsignee(null, new JSONObject("{consignee: '李雷', mobile: '13912345678', "
				+ "province: '11', city: '1101', district: '110101', address: '长安街1号'}"), new AbstractApiCallBack<JSONObject>() {
					@Override
					public void loadDataCompleted(JsonModel<JSONObject> result) {
					}

					@Override
					public void failed(int code, String message) {
					}
				});
		host.idleUntil(() -> host.server.consignees(USER).size() == 2);
		String second = consignee(1).get("address_id").getAsString();
		ListView list = openAddresses(2).findViewById(R.id.list_add);
		assertTrue(Preferences.getPreferences(host.app).getCitylist().contains("浙江"));

		// Making row 1 the default updates the account kept on the device and flips both server
		// flags.
		row(list, 1).findViewById(R.id.is_default).performClick();
		host.idleUntil(() -> second.equals(host.app.getAccount().getConsignee().getAddressId()));
		assertEquals("0", consignee(0).get("is_default").getAsString());
		assertEquals("1", consignee(1).get("is_default").getAsString());

		row(list, 0).findViewById(R.id.delete_addr).performClick();
		// The delete goes ahead only after the dialog's positive button is clicked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idleUntil(() -> list.getCount() == 1);
		assertEquals(1, host.server.consignees(USER).size());
		assertEquals(second, consignee(0).get("address_id").getAsString());

		// ConfirmOrderActivity asks for an address so.
		Intent choose = new Intent(host.app, MyAddrActivity.class).putExtra("flag", true);
		MyAddrActivity chooser = Robolectric.buildActivity(MyAddrActivity.class, choose).setup().get();
		ListView choices = chooser.findViewById(R.id.list_add);
		host.idleUntil(() -> choices.getCount() == 1);
		choices.performItemClick(null, 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		Intent picked = shadowOf(chooser).getResultIntent();
		assertEquals(second, picked.getStringExtra("address_id"));
		assertEquals("1101", picked.getStringExtra("city_id"));
		assertEquals("李雷", picked.getStringExtra("consignee"));
	}

	/** A new address with the region wheels (AddConsignee), then an edit of it (EditConsignee). */
	@Test
	public void addAndEditAnAddressReachTheServer() {
		CentreSteps.login(host);
		MyAddrActivity addresses = openAddresses(1);
		addresses.findViewById(R.id.topbar_action).performClick();
		AddEditAddrActivity add = host.startNext(AddEditAddrActivity.class);
		fill(add, "李雷", "13912345678", "长安街1号");
		// Opening the pop-up and moving the province wheel to index 1 fills the area row with the
		// province, city and district the wheels then show.
		wheel(add, R.id.id_province).setCurrentItem(1);
		assertEquals("北京 北京 东城区", text(add.findViewById(R.id.area)));
		add.findViewById(R.id.topbar_action).performClick();
		host.idleUntil(add::isFinishing);
		JsonObject added = consignee(1);
		// The server stores region ids, not names: province 11, city 1101 and district 110101.
		assertEquals("李雷 13912345678 11 1101 110101 长安街1号", address(added));
		assertEquals(added.get("address_id").getAsString(), shadowOf(add).getResultIntent().getStringExtra("address_id"));
		// Hands the form's result back to the list screen, which then reloads it to two rows.
		CentreSteps.handBack(addresses, add);
		ListView list = addresses.findViewById(R.id.list_add);
		host.idleUntil(() -> list.getCount() == 2);

		row(list, 1).findViewById(R.id.edit_addr).performClick();
		AddEditAddrActivity edit = host.startNext(AddEditAddrActivity.class);
		assertEquals("北京 北京 东城区", text(edit.findViewById(R.id.area)));
		// Moving only the district wheel changes only the district id, to 110105.
		wheel(edit, R.id.id_area).setCurrentItem(1);
		((EditText) edit.findViewById(R.id.address)).setText("建国路2号");
		edit.findViewById(R.id.topbar_action).performClick();
		host.idleUntil(edit::isFinishing);
		assertEquals("李雷 13912345678 11 1101 110105 建国路2号", address(consignee(1)));
	}

	/** Deleting the default address takes it out of the account kept on the device. */
	@Test
	public void deletingTheDefaultAddressTakesItOutOfTheSavedAccount() {
		CentreSteps.login(host);
		assertEquals("王小雨", host.app.getAccount().getConsignee().getConsignee());
		ListView list = openAddresses(1).findViewById(R.id.list_add);
		row(list, 0).findViewById(R.id.delete_addr).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idleUntil(() -> list.getCount() == 0);
		// Rereads the saved account from preferences, so the null consignee shows that the
		// deletion reached storage and not only memory.
		Preferences.getPreferences(host.app).loadAccount();
		assertNull(host.app.getAccount().getConsignee());
	}

	/** The form opens while the region list is not cached yet. */
	@Test
	public void addressFormOpensBeforeTheRegionListIsCached() {
		// No login has happened here, so the region list is not cached yet, and the form must
		// still open with its add title.
		Intent intent = new Intent(host.app, AddEditAddrActivity.class).putExtra("flag", "add");
		AddEditAddrActivity form = Robolectric.buildActivity(AddEditAddrActivity.class, intent).setup().get();
		assertEquals("增加收货地址", text(form.findViewById(R.id.topbar_title)));
	}

	/** AddEditAddrActivity refuses an incomplete form and a bad mobile number; it asks before discarding changes only. */
	@Test
	public void addressFormRefusesIncompleteOrBadMobileAndAsksBeforeDiscarding() {
		CentreSteps.login(host);
		MyAddrActivity addresses = openAddresses(1);
		addresses.findViewById(R.id.topbar_action).performClick();
		AddEditAddrActivity untouched = host.startNext(AddEditAddrActivity.class);
		// Back on an untouched form finishes it at once, without a prompt.
		untouched.findViewById(R.id.topbar_back).performClick();
		assertTrue(untouched.isFinishing());

		addresses.findViewById(R.id.topbar_action).performClick();
		AddEditAddrActivity form = host.startNext(AddEditAddrActivity.class);
		fill(form, "李雷", "13912345678", "长安街1号");
		// Without a region chosen, the form is refused as incomplete.
		form.findViewById(R.id.topbar_action).performClick();
		assertEquals("请填写完整的收货地址", CentreSteps.toast());
		wheel(form, R.id.id_city).setCurrentItem(1);
		// A 10-digit mobile number is refused after the region has been set.
		fill(form, "李雷", "1391234567", "长安街1号");
		form.findViewById(R.id.topbar_action).performClick();
		assertEquals("手机号码格式错误", CentreSteps.toast());
		host.idleUntil(() -> true);
		assertEquals(1, host.server.consignees(USER).size());

		form.findViewById(R.id.topbar_back).performClick();
		// Back on a changed form stays open and asks first; the positive button discards the
		// changes.
		assertFalse(form.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idleUntil(form::isFinishing);
	}

	/** EditTextActivity's checks: a bad e-mail or mobile number keeps it open; a good or empty e-mail returns; unchanged text returns nothing. */
	@Test
	public void editTextChecksTheEmailAndThePhone() {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		// An invalid e-mail keeps the screen open; an empty one is accepted and returns result
		// code 1000 with the value and the action key.
		EditTextActivity email = edit(caller, "邮箱", "mama@example.com", EditTextActivity.EMAIL);
		type(email, "mama@example");
		assertFalse(email.isFinishing());
		assertEquals("请输入合法的邮箱地址~", CentreSteps.toast());
		type(email, "");
		assertTrue(email.isFinishing());
		assertEquals(1000, shadowOf(email).getResultCode());
		assertEquals("", shadowOf(email).getResultIntent().getStringExtra("edt_value"));
		assertEquals(EditTextActivity.EMAIL, shadowOf(email).getResultIntent().getStringExtra("ACTION_KEY"));

		EditTextActivity phone = edit(caller, "手机号", "13800000000", EditTextActivity.PHONE);
		// A 10-digit number starting with 2 is refused.
		type(phone, "2380000000");
		assertFalse(phone.isFinishing());
		assertEquals("请输入正确的手机号码", CentreSteps.toast());
		type(phone, "13900000001");
		assertTrue(phone.isFinishing());
		assertEquals("13900000001", shadowOf(phone).getResultIntent().getStringExtra("edt_value"));

		EditTextActivity unchanged = edit(caller, "昵称", "小雨妈妈", EditTextActivity.NAME);
		unchanged.onBackPressed();
		assertTrue(unchanged.isFinishing());
		// Leaving with unchanged text finishes the screen without setting a result intent.
		assertNull(shadowOf(unchanged).getResultIntent());
	}

	/** MyAddrActivity from my centre, once it lists that many addresses and the region list is cached. */
	private MyAddrActivity openAddresses(int count) {
		MyInfoActivity my = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
		my.findViewById(R.id.txt_ship_address).performClick();
		MyAddrActivity addresses = host.startNext(MyAddrActivity.class);
		ListView list = addresses.findViewById(R.id.list_add);
		// Waits for both conditions, because the region list is filled by a separate request.
		host.idleUntil(() -> list.getCount() == count && !Preferences.getPreferences(host.app).getCitylist().isEmpty());
		return addresses;
	}

	private static View row(ListView list, int position) {
		// Builds a new row view from the adapter instead of reading a laid-out child; clicks on it
		// reach whatever handlers getView attaches.
		return list.getAdapter().getView(position, null, list);
	}

	private JsonObject consignee(int index) {
		JsonArray all = host.server.consignees(USER);
		// Index in the order the server keeps the addresses.
		return all.get(index).getAsJsonObject();
	}

	private static String address(JsonObject c) {
		String s = "";
		// Joins these fields in a fixed order with single spaces, for example "name mobile 11 1101
		// 110101 street".
		for (String key : new String[] { "consignee", "mobile", "province_id", "city_id", "district_id", "address" }) {
			s += (s.isEmpty() ? "" : " ") + c.get(key).getAsString();
		}
		return s;
	}

	private static void fill(AddEditAddrActivity form, String name, String mobile, String address) {
		((EditText) form.findViewById(R.id.consignee)).setText(name);
		((EditText) form.findViewById(R.id.phonenum)).setText(mobile);
		((EditText) form.findViewById(R.id.address)).setText(address);
	}

	/** A wheel of the region pop-up, opened by touching the region row as the user does. */
	private WheelView wheel(AddEditAddrActivity form, int id) {
		// A DOWN event on the region row opens the pop-up, whose content view holds the three
		// wheels.
		form.findViewById(R.id.areaLayout).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		return shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(id);
	}

	/** EditTextActivity as its own startActivity opens it from the caller. */
	private EditTextActivity edit(Activity caller, String title, String value, String action) {
		// Uses the activity's own static starter so the intent extras match real use.
		EditTextActivity.startActivity(caller, title, value, action);
		EditTextActivity edit = host.startNext(EditTextActivity.class);
		assertEquals(title, text(edit.findViewById(R.id.topbar_title)));
		return edit;
	}

	/** Types the text and leaves with Back. */
	private static void type(EditTextActivity edit, String value) {
		((EditText) edit.findViewById(R.id.edt_value)).setText(value);
		// Back is what submits the typed value.
		edit.onBackPressed();
	}
}
