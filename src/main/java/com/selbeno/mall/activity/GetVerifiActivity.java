/*
 * Asks for a phone number and requests a verification code for the password reset flow. A click on
 * get_verifi checks the number locally, shows progress on the button and calls getCaptcha with
 * "forget_password". On success it opens InputVerifiActivity with the number. On failure it
 * restores the button label and shows the server's message.
 */
package com.selbeno.mall.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.selbeno.app.R;

import com.selbeno.mall.activity.base.BaseActivity;
import com.selbeno.mall.api.AbstractApiCallBack;
import com.selbeno.mall.entity.JsonModel;
import com.selbeno.mall.helper.SelbenoUtils;

import org.json.JSONObject;

public class GetVerifiActivity extends BaseActivity implements View.OnClickListener{


	private EditText editText;
	private Button getVerifiBtn;
	/**
	 * Captured at click time and read again in the callback, so the number passed on is the one
	 * the code was requested for.
	 */
	private String phoneNum;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_verifi);
		((TextView) findViewById(R.id.topbar_title)).setText("获取验证码");
		
		editText=(EditText) findViewById(R.id.input_phoneno);
		getVerifiBtn=(Button) findViewById(R.id.get_verifi);		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topbar_back:
			finish();
			break;
		case R.id.get_verifi:
			phoneNum=editText.getText().toString();
			// Invalid numbers stop here before any request, and the button label is left
			// unchanged.
			if(!SelbenoUtils.isMobileNO(phoneNum)){
				SelbenoUtils.showCustomToast(this, "请填写正确的手机号码");
				break;
			}
			getVerifiBtn.setText("正在获取...");
			getSecCode();
			break;
		default:
			break;
		}
	}
	private void getSecCode(){
		getApiService().getCaptcha(phoneNum, "forget_password", new AbstractApiCallBack<JSONObject>(){
			@Override
			public void failed(int code, String message) {
				// Restoring the label lets the user retry after a failed request.
				getVerifiBtn.setText("获取验证码");
				SelbenoUtils.showCustomToast(GetVerifiActivity.this, message);
			}

			@Override
			public void loadDataCompleted(JsonModel<JSONObject> result) {
				try {
					getVerifiBtn.setText("获取成功，跳转中...");
					Bundle b=new Bundle();
					b.putString("phoneNum", phoneNum);
					// InputVerifiActivity receives the number under the key "phoneNum".
					openActivity(InputVerifiActivity.class, b);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

}
