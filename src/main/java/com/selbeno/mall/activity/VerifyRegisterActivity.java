/*
 * Completes phone registration. It requests an SMS code for the phoneNum extra and counts down
 * before a resend is allowed. On the done action it submits the number, password, entered code,
 * and the sex and baby birthday kept in Preferences. A successful response is saved as the account
 * and reported to the caller as RESULT_OK. The click handler and the countdown share canResend and
 * myCount: only a finished countdown re-arms resending, and each successful code request replaces
 * the running countdown.
 */
package com.selbeno.mall.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.selbeno.app.R;

import com.selbeno.mall.activity.base.BaseActivity;
import com.selbeno.mall.api.AbstractApiCallBack;
import com.selbeno.mall.entity.JsonModel;
import com.selbeno.mall.entity.UserModel;
import com.selbeno.mall.helper.SelbenoUtils;
import com.selbeno.mall.preferences.Preferences;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class VerifyRegisterActivity extends BaseActivity implements
		OnClickListener {

	private TextView numtv;
	private EditText secCode;
	private Button sendCode;
	private String phoneNum, secCodeStr, pwd;
	/**
	 * Stays false until the first countdown finishes, so resend taps do nothing meanwhile; this
	 * also keeps myCount.start from running before any countdown exists.
	 */
	private boolean canResend = false;
	private MyCount myCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verify_register);
		((TextView) findViewById(R.id.topbar_title)).setText("注册验证");
		((TextView) findViewById(R.id.topbar_action)).setText("完成");

		numtv = (TextView) findViewById(R.id.phone_txt);
		secCode = (EditText) findViewById(R.id.sec_code);
		sendCode = (Button) findViewById(R.id.send_code);

		phoneNum = getIntent().getStringExtra("phoneNum");
		pwd = getIntent().getStringExtra("pwd");

		numtv.setText(phoneNum);
		// The first code is requested as soon as the screen opens.
		getSecCode();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.send_code:

			MobclickAgent.onEvent(this, "RegisterVerify_Send_click");
			if (canResend) {
				// Restarting the old countdown gives immediate feedback; getSecCode cancels and
				// replaces it once the server answers.
				myCount.start();
				getSecCode();
				canResend = false;
			}
			break;

		case R.id.topbar_back:

			MobclickAgent.onEvent(this, "RegisterVerify_Back_click");
			finish();
			break;

		case R.id.topbar_action:

			MobclickAgent.onEvent(this, "RegisterVerify_Complete_click");
			secCodeStr = secCode.getText().toString();
			// Only a code of exactly six characters is submitted; anything else gets a toast and
			// no request.
			if (secCodeStr.equals("") || secCodeStr.length() != 6) {
				SelbenoUtils.showCustomToast(this, "请填写6位验证码!");
			} else {
				operateRegister();
			}

			break;
		default:
			break;
		}
	}

	private void getSecCode() {
		getApiService().getCaptcha(phoneNum, "register",
				new AbstractApiCallBack<JSONObject>() {

					@Override
					public void loadDataCompleted(JsonModel<JSONObject> result) {
						try {
							String msg = result.getT().getString("msg");
							SelbenoUtils.showCustomToast(
									VerifyRegisterActivity.this, msg);
							// A 60-second countdown that ticks once a second. onFinish re-arms the
							// resend button. The countdown a resend tap restarted is stopped first, so
							// only one updates the button.
							if (myCount != null) {
								myCount.cancel();
							}
							myCount = new MyCount(1000 * 60, 1000);
							myCount.start();

						} catch (Exception e) {
							e.printStackTrace();
						}

					}

					@Override
					public void failed(int code, String message) {
						SelbenoUtils.showCustomToast(
								VerifyRegisterActivity.this, message);
						// After a failed request the button is disabled, so no further countdown
						// or resend follows on this screen.
						sendCode.setEnabled(false);
					}

				});
	}

	private void operateRegister() {
		final ProgressDialog dialog = SelbenoUtils.createLoadingDialog(this,
				"正在注册...");
		Preferences prefs = Preferences.getPreferences(this);
		// These values are read from Preferences as stored earlier and are sent as read.
		String sex = prefs.getStringValue("sex");
		String babybirthday = prefs.getStringValue("babybirthday");
		getApiService().register(phoneNum, pwd, sex, babybirthday, "mobile",
				secCodeStr, dialog, new AbstractApiCallBack<JSONObject>() {

					@Override
					public void loadDataCompleted(JsonModel<JSONObject> result) {
						try {
							JSONObject jsonObject = result.getT();
							String msg = jsonObject.getString("msg");
							// The dialog is closed before the data object is parsed. If data is
							// missing, getJSONObject throws after the dialog and toast, the
							// exception is printed, and the activity stays open with no account
							// saved.
							dialog.cancel();
							SelbenoUtils.showCustomToast(
									VerifyRegisterActivity.this, msg);
							JSONObject dataObj = jsonObject
									.getJSONObject("data");
							UserModel userModel = new UserModel();
							userModel.setUserid(dataObj.optString("userid"));
							// The password comes from the intent, not from the response.
							userModel.setPwd(pwd);
							userModel.setMobile(dataObj.optString("mobile"));
							userModel.setUsername(dataObj.optString("username"));
							getMyApplication().saveAccount(userModel);

							setResult(RESULT_OK);
							finish();

						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void failed(int code, String message) {
						SelbenoUtils.showCustomToast(
								VerifyRegisterActivity.this, message);
						dialog.cancel();

					}

				});

	}

	/**
	 * Drives the resend button's label. Each tick shows the whole seconds left and marks the
	 * button selected; the finish restores the label and sets canResend.
	 */
	class MyCount extends CountDownTimer {

		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			sendCode.setSelected(false);
			sendCode.setText("重新发送验证码");
			canResend = true;
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Integer division floors the value, so 59400 ms shows as 59.
			sendCode.setText("重新发送验证码(" + millisUntilFinished / 1000 + ")");
			sendCode.setSelected(true);
			sendCode.setTextSize(20);
		}
	}

}
