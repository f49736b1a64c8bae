/*
 * First sign-up step: collects a phone number and password, checks them, and passes both to
 * VerifyRegisterActivity. When that screen returns RESULT_OK, this one returns RESULT_OK to its
 * own caller and closes. A checkbox toggles whether the password is shown.
 */
package com.selbeno.mall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.selbeno.app.R;

import com.selbeno.mall.activity.base.BaseActivity;
import com.selbeno.mall.helper.SelbenoUtils;
import com.umeng.analytics.MobclickAgent;

public class RegisterActivity extends BaseActivity {

	private TextView back;
	private TextView next;
	private CheckBox pwdSwitch;
	// 密码输入框
	private EditText pwd;
	private String mobile;
	private String pwdstr;
	private EditText phoneNum;

	/**
	 * Request code used to match the verification screen's result in onActivityResult.
	 */
	private static final int REGREQUESTVERIFY = 13;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		((TextView) findViewById(R.id.topbar_title)).setText("用户注册");
		back = (TextView) findViewById(R.id.topbar_back);
		next = (TextView) findViewById(R.id.topbar_action);

		next.setText("下一步");
		phoneNum = (EditText) findViewById(R.id.phone_num);
		pwdSwitch = (CheckBox) findViewById(R.id.pwd_switch);
		pwd = (EditText) findViewById(R.id.pwd);

		pwdSwitch.setOnClickListener(clickListener);
		back.setOnClickListener(clickListener);
		next.setOnClickListener(clickListener);

	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.topbar_back:
				MobclickAgent.onEvent(RegisterActivity.this, "Register_Back_click");
				finish();
				break;
			case R.id.pwd_switch:
				MobclickAgent.onEvent(RegisterActivity.this, "Register_Show_click");
				// The checkbox has already changed state when the click arrives, so checked shows
				// plain text and unchecked masks the password.
				if (pwdSwitch.isChecked()) {
					pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				} else {
					pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());

				}
				break;
			case R.id.topbar_action:
				MobclickAgent.onEvent(RegisterActivity.this, "Register_Next_click");
				mobile = phoneNum.getText().toString();
				pwdstr = pwd.getText().toString();

				// Checks run in a fixed order (empty, phone format, spaces, length), and the first
				// failure shows a toast and stops. For example, "abc 12" is rejected for the space
				// before its length is checked.
				if ("".equals(mobile) || "".equals(pwdstr)) {
					SelbenoUtils.showCustomToast(RegisterActivity.this, "手机号或者密码不能为空！");
					return;
				}
				if (!SelbenoUtils.isMobileNO(mobile)) {
					SelbenoUtils.showCustomToast(RegisterActivity.this, "请输入正确手机号！");
					return;
				}
				if (pwdstr.contains(" ")) {
					SelbenoUtils.showCustomToast(RegisterActivity.this, "密码中不能包含空格，请重新输入");
					return;
				}
				// Accepts 6 to 20 characters inclusive: "12345" is rejected and a 20-character
				// password passes.
				if (pwdstr.length() >= 6 && pwdstr.length() <= 20) {

				} else {
					SelbenoUtils.showCustomToast(RegisterActivity.this, "密码长度6-20个字符,可以是数字,字母");
					return;
				}

				Intent intent = new Intent();
				intent.setClass(RegisterActivity.this, VerifyRegisterActivity.class);
				intent.putExtra("phoneNum", mobile);
				intent.putExtra("pwd", pwdstr);
				// Opens verification for a result, which onActivityResult handles under
				// REGREQUESTVERIFY.
				startActivityForResult(intent, REGREQUESTVERIFY);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REGREQUESTVERIFY:
			// 注册完毕关闭该页面
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
			break;
		}

	}

}
