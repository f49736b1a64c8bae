/*
 * Shows the profile stored in the application's account and edits it one field at a time. Each tap
 * opens EditTextActivity or LocationActivity. onActivityResult tells their results apart by result
 * code and calls updateInfo with only the changed values, passing null for the rest. On success,
 * the callback copies those values into the local account, saves it and redraws through
 * showAccount.
 */
package com.selbeno.mall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.com.selbeno.app.R;

import com.selbeno.mall.activity.base.BaseActivity;
import com.selbeno.mall.api.AbstractApiCallBack;
import com.selbeno.mall.entity.JsonModel;
import com.selbeno.mall.entity.UserModel;
import com.selbeno.mall.helper.SelbenoUtils;

import org.json.JSONObject;

/**
 * @ClassName: PersonalInfoActivity
 * @Description:  个人信息：昵称、邮箱、手机号、所在地
 */
public class PersonalInfoActivity extends BaseActivity implements View.OnClickListener {

	private TextView aliastv, emailtv, mobiletv, locationtv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_info);
		TextView title = (TextView) findViewById(R.id.topbar_title);
		title.setText("个人信息");
		aliastv = (TextView) findViewById(R.id.txt_alias);
		emailtv = (TextView) findViewById(R.id.txt_email);
		mobiletv = (TextView) findViewById(R.id.txt_mobile);
		locationtv = (TextView) findViewById(R.id.txt_location);
		showAccount();
	}

	/**
	 * 显示本地保存的用户信息
	 */
	private void showAccount() {
		UserModel account = getMyApplication().getAccount();
		aliastv.setText(account.getAlias());
		emailtv.setText(account.getEmail());
		mobiletv.setText(account.getMobile());
		// The location shows only when both province and city are set; otherwise the row is
		// cleared.
		if (account.getLocationProvince() != null && account.getLocationCity() != null) {
			locationtv.setText(account.getLocationProvince() + " " + account.getLocationCity());
		} else {
			locationtv.setText("");
		}
	}

	@Override
	public void onClick(View v) {
		// The account is read on each click, so each editor opens with the current stored value.
		UserModel account = getMyApplication().getAccount();
		switch (v.getId()) {
		case R.id.topbar_back:
			finish();
			break;
		case R.id.layout_alias:
			EditTextActivity.startActivity(this, "昵称", account.getAlias(), EditTextActivity.NAME);
			break;
		case R.id.layout_email:
			EditTextActivity.startActivity(this, "邮箱", account.getEmail(), EditTextActivity.EMAIL);
			break;
		case R.id.layout_mobile:
			EditTextActivity.startActivity(this, "手机号", account.getMobile(), EditTextActivity.PHONE);
			break;
		case R.id.layout_location:
			LocationActivity.startActivity(this);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Data is null when the opened screen closes without a result.
		if (data == null) {
			return;
		}
		// EditTextActivity以1000返回，LocationActivity以2000返回
		if (resultCode == 1000) {
			String value = data.getStringExtra("edt_value");
			String action = data.getStringExtra("ACTION_KEY");
			// The action decides which parameter slot gets the value; for example, NAME puts it in
			// alias, the third parameter.
			if (EditTextActivity.NAME.equals(action)) {
				updateInfo(null, null, value, null, null, null, null);
			} else if (EditTextActivity.EMAIL.equals(action)) {
				updateInfo(null, value, null, null, null, null, null);
			} else if (EditTextActivity.PHONE.equals(action)) {
				updateInfo(value, null, null, null, null, null, null);
			}
		} else if (resultCode == 2000) {
			// A location result sends both ids and names. The ids go to the server, and the names
			// are kept only for the local account.
			updateInfo(null, null, null, data.getStringExtra("province_id"),
					data.getStringExtra("province_name"), data.getStringExtra("city_id"),
					data.getStringExtra("city_name"));
		}
	}

	/**
	 * 提交修改，成功后保存到本地账号；为null的项不修改
	 */
	private void updateInfo(final String mobile, final String email, final String alias,
			final String provinceId, final String provinceName, final String cityId,
			final String cityName) {
		// Each id string becomes an Integer; a string that is not a number throws
		// NumberFormatException before any request is made. The sixth argument is always null.
		getApiService().updatePersonalInfo(mobile, email, alias,
				provinceId == null ? null : Integer.valueOf(provinceId),
				cityId == null ? null : Integer.valueOf(cityId), null,
				new AbstractApiCallBack<JSONObject>() {

					@Override
					public void loadDataCompleted(JsonModel<JSONObject> result) {
						UserModel account = getMyApplication().getAccount();
						if (mobile != null) {
							account.setMobile(mobile);
						}
						if (email != null) {
							account.setEmail(email);
						}
						if (alias != null) {
							account.setAlias(alias);
						}
						// The location fields are written together whenever provinceId is set, so
						// the city id and city name are overwritten even when they are null.
						if (provinceId != null) {
							account.setLocationProvinceId(provinceId);
							account.setLocationProvince(provinceName);
							account.setLocationCityId(cityId);
							account.setLocationCity(cityName);
						}
						// The account is saved before showAccount reads it again, so the screen
						// shows the stored values.
						getMyApplication().saveAccount(account);
						showAccount();
						SelbenoUtils.showCustomToast(PersonalInfoActivity.this, "修改成功");
					}

					@Override
					public void failed(int code, String message) {
						SelbenoUtils.showCustomToast(PersonalInfoActivity.this, message);
					}
				});
	}
}
