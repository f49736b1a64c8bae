/*
 * Runs the settings screen. It shows the installed version and asks the server for the latest one.
 * When the server's version id is higher than the local version code, it marks an update as
 * available, and the update row then opens UpdateActivity with the version name and change list.
 * The logout and customer-service dialogs are built from the same layout, so each gets its own
 * click listener, because both use the confirm and cancel ids. Logout clears cookies and login
 * state only after the server accepts it.
 */
package com.selbeno.mall.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.selbeno.app.R;

import com.selbeno.mall.activity.base.BaseActivity;
import com.selbeno.mall.api.AbstractApiCallBack;
import com.selbeno.mall.entity.JsonModel;
import com.selbeno.mall.helper.SelbenoUtils;
import com.selbeno.mall.helper.SystemUtils;
import com.selbeno.mall.view.CustomDialog;
import com.koushikdutta.ion.Ion;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class SettingInfoActivity extends BaseActivity implements OnClickListener {

	/**
	 * Both dialogs are built once in onCreate and reused each time they are shown.
	 */
	private CustomDialog logoutDialog,callDialog;

	private Button confirmBtn, cancelBtn, callBtn, callCancelBtn;
	private TextView versiontv;
	private String version ;
	private ImageView ic_new;
	private TextView tx_new;
	/**
	 * Holds the server's change list reduced to comma-separated text; it stays empty until
	 * getVersion succeeds.
	 */
	private String updateContent = "";
	/**
	 * Set only when the server reports a newer build; until then, tapping the update row opens
	 * nothing.
	 */
	private boolean hasUpdateInfo = false; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		findViewById(R.id.topbar_back).setOnClickListener(this);
		versiontv = (TextView)findViewById(R.id.version);
		ic_new = (ImageView)findViewById(R.id.ic_new);
		tx_new = (TextView)findViewById(R.id.tx_new);
		String versionName = SystemUtils.getVersionName(this);
		versiontv.setText("当前版本V"+versionName);
		// The logout button is made visible only for a logged-in user; otherwise it keeps the
		// visibility set in the layout.
		if(getMyApplication().hasLogin()) {
			findViewById(R.id.btn_logout).setVisibility(View.VISIBLE);
		} 

		logoutDialog = CustomDialog.createLocationDialog(this, "dialog_logout");
		confirmBtn = (Button) logoutDialog.findViewById(R.id.confirm);
		cancelBtn = (Button) logoutDialog.findViewById(R.id.cancel);
		confirmBtn.setOnClickListener(clickListener);
		cancelBtn.setOnClickListener(clickListener);
		
		// This dialog's buttons reuse the ids confirm and cancel, which is why it gets
		// callclickListener instead of clickListener.
		callDialog = CustomDialog.createLocationDialog(this, "dialog_call");
		callBtn = (Button) callDialog.findViewById(R.id.confirm);
		callCancelBtn = (Button) callDialog.findViewById(R.id.cancel);
		callBtn.setText("400-000-0000");
		callBtn.setOnClickListener(callclickListener);
		callCancelBtn.setOnClickListener(callclickListener);
		
		// The check runs once per creation, so the badge and hasUpdateInfo reflect only this one
		// response.
		getVersion();
	}
	
	private void getVersion () {
		this.getApiService().getVersion(new AbstractApiCallBack<JSONObject>() {

			@Override
			public void loadDataCompleted(JsonModel<JSONObject> result) {
				try {
					JSONObject dataObj = result.getT().optJSONObject("data");
					if(dataObj != null) {
						updateContent = dataObj.optString("update_content");
						// This strips the first and last character, then every double quote. For
						// example "[\"a\",\"b\"]" becomes "a,b", which UpdateActivity splits on
						// commas. A value shorter than two characters is kept as it is.
						if (updateContent.length() > 1) {
							updateContent = updateContent.substring(1, updateContent.length()-1);
						}
						updateContent = updateContent.replace("\"", "");
						version = dataObj.optString("version");
						String versionid = dataObj.optString("version_id");
						int localVersionCode = SystemUtils.getVersionCode(SettingInfoActivity.this);
						// version_id is compared as an integer with the installed version code.
						// With local code 12, "13" shows the badge and "12" does not. An empty id
						// skips the check, and a non-numeric one throws NumberFormatException; the
						// catch below absorbs it and hasUpdateInfo stays false.
						if (!versionid.equalsIgnoreCase("") &&  localVersionCode < Integer.parseInt(versionid)) {
							hasUpdateInfo = true;
							ic_new.setVisibility(View.VISIBLE);
							tx_new.setVisibility(View.GONE);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void failed(int code, String message) {
				
			}
		});
	}

	@Override
	public void onClick(View v) {
		// A fresh bundle is made per click and is filled only in the about and update cases.
		Bundle bundle = new Bundle();
		switch (v.getId()) {
		case R.id.topbar_back:
			finish();
			break;

		case R.id.version:

			MobclickAgent.onEvent(this, "Set_Version_click");

			break;
		case R.id.txt_about:

			MobclickAgent.onEvent(this, "Set_AboutUs_click");
			bundle.putString("title", "关于宝贝日记");
			bundle.putString("web_url",
					"http://www.mall.example/about_us.html");
			openActivity(WebViewActivity.class, bundle);
			break;
		case R.id.txt_update:
			
			MobclickAgent.onEvent(this, "Set_Update_click");
			if(hasUpdateInfo) {
				bundle.putString("version", version);
				bundle.putString("updateContent", updateContent);
				openActivity(UpdateActivity.class, bundle);
			}
			break;

		case R.id.customer_layout:

			callDialog.show();
			break;
		case R.id.btn_logout:
			logoutDialog.show();

			break;
		default:
			break;
		}

	}

	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.confirm:
				logoutDialog.cancel();
				// The default Ion instance is captured here so the success callback can clear its
				// cookie store.
				Ion ion = Ion.getDefault(SettingInfoActivity.this);
				// The logout request carries the session cookies. The cookies and the app's login
				// state are cleared only when the server call succeeds.
				getApiService().logout(new AbstractApiCallBack<JSONObject>() {

					@Override
					public void loadDataCompleted(JsonModel<JSONObject> result) {
						ion.getCookieMiddleware().clear();
						getMyApplication().logout();
						finish();
					}
					
					@Override
					public void failed(int code, String message) {
						SelbenoUtils.showCustomToast(SettingInfoActivity.this, message);
					}
				});
				// The analytics event is recorded as soon as the request is sent, whatever its
				// outcome.
				MobclickAgent.onEvent(SettingInfoActivity.this, "Set_Out_click");
				break;
			case R.id.cancel:
				logoutDialog.cancel();
				break;

			default:
				break;
			}

		}
	};
	
	private OnClickListener callclickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.confirm:

				MobclickAgent.onEvent(SettingInfoActivity.this,
						"Set_Service_click");
				callDialog.cancel();
				// ACTION_CALL places the call without the dialer's confirmation step, which
				// Android allows only with the CALL_PHONE permission.
				Intent intent = new Intent(Intent.ACTION_CALL,
						Uri.parse("tel:" + "400-000-0000"));
				startActivity(intent);

				break;
			case R.id.cancel:

				callDialog.cancel();
				break;

			default:
				break;
			}

		}
	};
}
