/*
 * Asks for the SMS code sent to the phone number from the intent. It shows that number masked and
 * starts a 60-second timer at once, allowing a resend only once the timer ends. On verification it
 * forwards the code and user id returned by the server to InputNewPwdActivity. canResend, shared
 * by the timer, the click handler and the captcha callbacks, gates resending.
 */
package com.selbeno.mall.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.selbeno.app.R;

import com.selbeno.mall.activity.base.BaseActivity;
import com.selbeno.mall.api.AbstractApiCallBack;
import com.selbeno.mall.entity.JsonModel;
import com.selbeno.mall.helper.SelbenoUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 填写短信验证码
 * 
 */
public class InputVerifiActivity extends BaseActivity implements
		View.OnClickListener {

	private Button sendCodeBtn;
	private EditText editText;
	private TextView phoneonTitle;

	private String phoneNum;
	private String secCode;
	private MyCount myCount;
	private boolean canResend = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_input_verifi);
		((TextView) findViewById(R.id.topbar_title)).setText("忘记密码");
		editText = (EditText) findViewById(R.id.input_secode);
		sendCodeBtn = (Button) findViewById(R.id.send_code);
		phoneonTitle = (TextView) findViewById(R.id.phoneon_title);

		phoneNum = getIntent().getExtras().getString("phoneNum");
		// Keeps the first three characters and everything from index 7. For example, "12345678901"
		// becomes "123****8901". A number shorter than 7 characters makes substring throw.
		String maskedPhone = phoneNum.substring(0, 3) + "****" + phoneNum.substring(7);
		phoneonTitle.setText("已向手机" + maskedPhone + "发送验证码，请输入");
		// 60 seconds in steps of 1 second. A tick with 59999 ms left shows "重新发送(59S)" through
		// integer division.
		myCount = new MyCount(60000, 1000);
		myCount.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.send_code:
			// canResend is cleared before the request returns so that repeated taps send only one
			// request. It is set again when the timer finishes or the request fails.
			if (canResend) {
				getSecCode();
				canResend = false;
				sendCodeBtn.setText("正在获取...");
			}
			break;

		case R.id.next:
			secCode = editText.getText().toString();
			verifyCode();
			break;
		case R.id.topbar_back:
			finish();
			break;
		default:
			break;
		}
	}

	class MyCount extends CountDownTimer {

		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// The selected state is on while the timer runs and off once a resend is allowed.
			sendCodeBtn.setSelected(false);
			sendCodeBtn.setText("发送验证码");
			canResend = true;
		}

		@Override
		public void onTick(long millisUntilFinished) {
			sendCodeBtn.setSelected(true);
			sendCodeBtn.setText("重新发送(" + millisUntilFinished / 1000 + "S)");
		}

	}

	/**
	 * 验证短信验证码是否正确
	 */
	private void verifyCode() {
		// The dialog is passed to the request and cancelled in both callbacks.
		final ProgressDialog dialog = SelbenoUtils.createLoadingDialog(
				InputVerifiActivity.this, "正在验证");
		getApiService().verifyCode(phoneNum, secCode, dialog,
				new AbstractApiCallBack<JSONObject>() {
					@Override
					public void failed(int status, String msg) {
						SelbenoUtils.showCustomToast(InputVerifiActivity.this,
								msg);
						dialog.cancel();
					}

					@Override
					public void loadDataCompleted(JsonModel<JSONObject> result) {
						try {
							// Cancelled first, so the dialog closes even if the lookups below
							// throw.
							dialog.cancel();
							JSONObject jsonObject = result.getT();
							// getString and getJSONObject throw when "msg" or "data" is missing.
							// The catch then skips opening the next screen.
							String msg = jsonObject.getString("msg");
							SelbenoUtils.showCustomToast(
									InputVerifiActivity.this, msg);
							JSONObject dataObj = jsonObject
									.getJSONObject("data");
							String uid = dataObj.optString("user_id");
							// The code returned by the server, not the typed one, is forwarded as
							// "secCode".
							String code = dataObj.optString("code");
							Bundle bundle = new Bundle();
							bundle.putString("secCode", code);
							bundle.putString("uid", uid);
							openActivity(InputNewPwdActivity.class, bundle);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * 获取短信验证码
	 */
	private void getSecCode() {
		getApiService().getCaptcha(phoneNum, "forget_password",
				new AbstractApiCallBack<JSONObject>() {
					@Override
					public void failed(int status, String msg) {
						SelbenoUtils.showCustomToast(InputVerifiActivity.this,
								msg);
						// The button is offered again, so another code can be asked for.
						sendCodeBtn.setText("发送验证码");
						canResend = true;
					}

					@Override
					public void loadDataCompleted(JsonModel<JSONObject> result) {
						String msg = result.getT().optString("msg");
						SelbenoUtils.showCustomToast(InputVerifiActivity.this,
								msg);
						// Restarting the timer keeps canResend false until onFinish runs again.
						myCount.start();
					}
				});
	}

	@Override
	protected void onDestroy() {
		// Stops the timer so that onTick and onFinish no longer touch the button after the screen
		// is gone.
		myCount.cancel();
		super.onDestroy();
	}

}
