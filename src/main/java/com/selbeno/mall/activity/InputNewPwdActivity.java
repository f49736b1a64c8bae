/*
 * Last step of a password reset. It reads the security code and user id handed over by the
 * verification screen, and checks the two typed passwords for length, spaces and equality. If they
 * pass, it sends the reset with a loading dialog and, on success, returns to LoginActivity.
 */
package com.selbeno.mall.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.selbeno.app.R;

import com.selbeno.mall.activity.base.BaseActivity;
import com.selbeno.mall.api.AbstractApiCallBack;
import com.selbeno.mall.entity.JsonModel;
import com.selbeno.mall.helper.SelbenoUtils;

import org.json.JSONObject;

/**
 * 设置新密码
 * 
 */
public class InputNewPwdActivity extends BaseActivity implements
		View.OnClickListener {

	private EditText pwdEditText;
	private EditText pwd2EditText;

	private String pwdStr;
	private String pwdStr2;
	private String secode;
	private String uid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_pwd);
		((TextView) findViewById(R.id.topbar_title)).setText("忘记密码");
		pwdEditText = (EditText) findViewById(R.id.pwd);
		pwd2EditText = (EditText) findViewById(R.id.same_pwd);

		// Both extras come from the bundle that InputVerifiActivity builds from the verify
		// response.
		secode = getIntent().getStringExtra("secCode");
		uid = getIntent().getStringExtra("uid");

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topbar_back:
			finish();
			break;
		case R.id.confirm_newpwd:
			pwdStr = pwdEditText.getText().toString();
			pwdStr2 = pwd2EditText.getText().toString();
			// Length is checked on the first entry only, 6 to 20 inclusive. A 5-character password
			// is rejected before the space and match checks run.
			if (pwdStr.length() < 6 || pwdStr.length() > 20) {
				SelbenoUtils.showCustomToast(InputNewPwdActivity.this,"请输入长度为6-20个字符的密码长度");
				return;
			}
			if (pwdStr.contains(" ") || pwdStr2.contains(" ")) {
				SelbenoUtils.showCustomToast(InputNewPwdActivity.this,"密码中不能有空格哦");
				return;
			}
			if (!pwdStr.equals(pwdStr2)) {
				SelbenoUtils.showCustomToast(InputNewPwdActivity.this,"两次输入密码不一致,请重新确认");
				return;
			}
			modifyPwd();
			break;

		default:
			break;
		}
	}

	private void modifyPwd() {
		final ProgressDialog dialog = SelbenoUtils.createLoadingDialog(
				InputNewPwdActivity.this, "正在重设密码");
		// The dialog is handed to the API call and also cancelled in both callbacks below.
		getApiService().modifyPwd(secode, "2", uid, pwdStr, dialog,
				new AbstractApiCallBack<JSONObject>() {
					@Override
					public void failed(int status, String msg) {
						SelbenoUtils.showCustomToast(
								InputNewPwdActivity.this, msg);
						dialog.cancel();
					}

					@Override
					public void loadDataCompleted(JsonModel<JSONObject> result) {
						SelbenoUtils.showCustomToast(
								InputNewPwdActivity.this, "密码重置成功");
						dialog.cancel();
						Intent it = new Intent(InputNewPwdActivity.this,
								LoginActivity.class);
						// If LoginActivity is already in the task, every activity above it,
						// including this one, is closed instead of stacking a new login screen.
						it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(it);
					}
				});
	}

}
