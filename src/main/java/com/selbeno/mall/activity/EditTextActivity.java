/*
 * Edits a single text value for a caller and returns it. startActivity launches this screen for
 * result with a title, the starting value and an action of NAME, EMAIL or PHONE. The initial text
 * is set before the watcher is attached, so only user edits mark the value as changed. On back, an
 * unchanged value just closes the screen. A changed value is checked according to the action and
 * returned with result code 1000, or a toast is shown and the screen stays open.
 */
package com.selbeno.mall.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.selbeno.app.R;

import com.selbeno.mall.activity.base.BaseFragmentActivity;
import com.selbeno.mall.helper.SelbenoUtils;

/**
 * @Description: EditText编辑界面
 */
public class EditTextActivity extends BaseFragmentActivity implements View.OnClickListener{

	private EditText mEdt;

	/**
	 * Chooses the input type in onCreate and the validation branch in operateBack.
	 */
	private String action=null;

	public static final String NAME="name";
	public static final String EMAIL="email";
	public static final String PHONE="phone";
	private boolean isChange=false;
	
	public static void startActivity(Activity activity, String title,String value, String action) {
		Intent intent = new Intent();
		intent.setClass(activity, EditTextActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("edt_value", value);
		intent.putExtra("ACTION_KEY", action);
		// Request code 1000; the caller's onActivityResult gets result code 1000 only when
		// operateBack accepts the value.
		activity.startActivityForResult(intent, 1000);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edittext);

		mEdt = (EditText) findViewById(R.id.edt_value);
		findViewById(R.id.topbar_back).setOnClickListener(this);
		
		//初始化topbar
		String title = getIntent().getStringExtra("title");
		String value = getIntent().getStringExtra("edt_value");
		action = getIntent().getStringExtra("ACTION_KEY");
		((TextView) findViewById(R.id.topbar_title)).setText(title);
		mEdt.setText(value);

		// 设置输入类型
		if (EMAIL.equals(action)) {
			// Only EMAIL changes the keyboard type; other actions keep the layout's input type.
			mEdt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		}
		// Added after setText so loading the initial value does not set isChange.
		mEdt.addTextChangedListener(textWatcher);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topbar_back:
			// Without edits the screen finishes with no setResult, so the caller receives
			// RESULT_CANCELED.
			if(isChange)
				operateBack();
			else
				finish();
			break;
		default:
			break;

		}
	}
	private void operateBack(){
		String value = mEdt.getText().toString();
		if(EMAIL.equals(action)){
			// An empty email passes and lets the user clear the address; a non-empty one must pass
			// isEmail.
			if(!SelbenoUtils.isEmail(value)&&!value.equals("")){
				SelbenoUtils.showCustomToast(this, "请输入合法的邮箱地址~");
			}else{
				Intent intent=new Intent();
				intent.putExtra("edt_value", value);
				intent.putExtra("ACTION_KEY", action);
				setResult(1000, intent);
				finish();
			}	
		}
		// Names are returned without any check.
		if(NAME.equals(action)){
			Intent intent=new Intent();
			intent.putExtra("edt_value", value);
			intent.putExtra("ACTION_KEY", action);
			setResult(1000, intent);
			finish();
		}
		if(PHONE.equals(action)){
			// Unlike email, an empty phone number gets no exception and must pass isMobileNO.
			if(!SelbenoUtils.isMobileNO(value)){
				SelbenoUtils.showCustomToast(this, "请输入正确的手机号码");
			}
			else{
				Intent intent=new Intent();
				intent.putExtra("edt_value", value);
				intent.putExtra("ACTION_KEY", action);
				setResult(1000, intent);
				finish();
			}
		}
	}
	
	private TextWatcher textWatcher=new TextWatcher(){

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Any edit sets the flag, even one that restores the original text, and it is never
			// reset.
			isChange=true;
		}
		
	};

	@Override
	public void onBackPressed() {
		// Hardware back follows the same path as the top bar back button.
		if(isChange)
			operateBack();
		else
			finish();
	}
	
}
