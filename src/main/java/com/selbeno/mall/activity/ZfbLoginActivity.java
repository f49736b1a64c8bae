/*
 * Runs the Alipay sign-in as a web page inside a WebView and completes the app-side login once
 * that page reports an account id. The page calls setId through the JavaScript bridge. setId sends
 * the id to the server's oath login. loginSuccess turns the reply into a saved UserModel, then
 * either shows a bonus dialog or closes with RESULT_OK, and addToCart uploads the cart kept before
 * login.
 */
package com.selbeno.mall.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import cn.com.selbeno.app.R;

import com.selbeno.mall.activity.base.BaseActivity;
import com.selbeno.mall.api.AbstractApiCallBack;
import com.selbeno.mall.db.DatabaseHelper;
import com.selbeno.mall.entity.Consignee;
import com.selbeno.mall.entity.JsonModel;
import com.selbeno.mall.entity.LocalCart;
import com.selbeno.mall.entity.UserModel;
import com.selbeno.mall.helper.SelbenoUtils;
import com.selbeno.mall.view.CustomDialog;

import java.sql.SQLException;

import org.json.JSONObject;

public class ZfbLoginActivity extends BaseActivity implements View.OnClickListener {

	// 登录页所在的站点，"Selbeno"只交给它的网页
	private static final String LOGIN_ORIGIN = "https://www.shop.example/";

	private WebView webView;
	/**
	 * Shown in onCreate and cancelled by the chrome client when a page reaches progress 100.
	 */
	ProgressDialog dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_zfb);
		TextView title = (TextView)this.findViewById(R.id.topbar_title);
		title.setText("支付宝登录");
		
		webView = (WebView)findViewById(R.id.web_view);
		
		WebSettings webSettings = webView.getSettings();
		// JavaScript must be on, or the login page could never call setId through the bridge.
		webSettings.setJavaScriptEnabled(true);
		
		dialog = SelbenoUtils.createLoadingDialog(this, "");
		dialog.show();
		
		// 以"Selbeno"为名把本对象暴露给网页中的JavaScript，网页登录后回调setId
		webView.addJavascriptInterface(this, "Selbeno");
		
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 离开登录页的站点时收回"Selbeno"，回到该站点时再交给网页
				if (url.startsWith(LOGIN_ORIGIN)) {
					// Each link is loaded in this same WebView and true is returned, so navigation
					// never hands off to another app.
					view.addJavascriptInterface(ZfbLoginActivity.this, "Selbeno");
				} else {
					view.removeJavascriptInterface("Selbeno");
				}
				view.loadUrl(url);
				return true;
			}
			
		});
		  
		webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					super.onProgressChanged(view, newProgress);
					if (newProgress == 100) {
						// 网页加载完成
						dialog.cancel();
					} 
				}
				
		});
		// The callblock page lies under LOGIN_ORIGIN, so the bridge stays attached when the flow
		// returns there.
		webView.loadUrl("https://www.shop.example/user/oath/alipay?callblock=https://www.shop.example/alipay-android.html");

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.topbar_back:
			this.finish();
			break;
		}
	}
	
	
	/**
	 * Called from page JavaScript, on a WebView background thread rather than the UI thread, with
	 * the account id; the outcome arrives in the callback given to oathLogin.
	 */
	@JavascriptInterface
	public void setId(final String id)
	{
		this.getApiService().oathLogin("alipay", id, new AbstractApiCallBack<JSONObject>() {

			@Override
			public void loadDataCompleted(JsonModel<JSONObject> result) {
				
				// loginSuccess runs first; a reply without a data object leaves this screen open,
				// and only the server's msg is shown.
				JSONObject jsonObject = result.getT();
				loginSuccess(jsonObject);
				String msg = jsonObject.optString("msg");
				SelbenoUtils.showCustomToast(ZfbLoginActivity.this, msg);
			}

			@Override
			public void failed(int errcode, String errmsg) {
				SelbenoUtils.showCustomToast(ZfbLoginActivity.this, errmsg);
			}
		});
		
	}
	
	/**
	 * The account is saved before any bonus handling, so the login is kept even when the bonus
	 * part is empty; a consignee is attached only when the reply has one.
	 */
	private void loginSuccess(JSONObject jsonObject) {
		
		JSONObject dataObj = jsonObject.optJSONObject("data");
		if (dataObj != null) {
			UserModel userModel = new UserModel();
			userModel.setUserid(dataObj.optString("userid"));
			userModel.setMobile(dataObj.optString("mobile"));
			userModel.setUsername(dataObj.optString("username"));
			userModel.setEmail(dataObj.optString("email"));
			userModel.setLocationProvince(dataObj.optString("location_province_name"));
			userModel.setLocationCity(dataObj.optString("location_city_name"));
			userModel.setLocationProvinceId(dataObj.optString("location_province_id"));
			userModel.setLocationCityId(dataObj.optString("location_city_id"));
			JSONObject consigneeObj = dataObj.optJSONObject("consignee");
			if (consigneeObj != null) {
				Consignee consignee = new Consignee(consigneeObj.optString("consignee"),
						consigneeObj.optString("mobile"), consigneeObj.optString("province_name"),
						consigneeObj.optString("city_name"), consigneeObj.optString("district_name"),
						consigneeObj.optString("address"), consigneeObj.optString("province"), consigneeObj.optString("city"),
						consigneeObj.optString("district"), consigneeObj.optString("address_id"), consigneeObj.optString("zipcode"),
						consigneeObj.optString("email"));
				userModel.setConsignee(consignee);
			}
			this.getMyApplication().saveAccount(userModel);
			
			// A missing bonus object becomes empty, so optInt yields 0 and the screen closes at
			// once. Only send_status 1 shows the dialog, which holds back setResult and finish
			// until confirm is tapped.
			JSONObject bonusObject = dataObj.optJSONObject("login_send_bonus");
			if (bonusObject == null) {
				bonusObject = new JSONObject();
			}
			int status = bonusObject.optInt("send_status");
			String bonusName = bonusObject.optString("bonus_name");
			String bonusMoney = bonusObject.optString("bonus_money");
			if (status == 1) {
				final CustomDialog bonusDialog = CustomDialog.createLocationDialog(this, "dialog_bonus");
				Button confirm = (Button) bonusDialog.findViewById(R.id.confirm);
				TextView bonustv = (TextView) bonusDialog.findViewById(R.id.money);
				// With bonus_money 5 and bonus_name Coupon this reads 获得5元Coupon一个.
				bonustv.setText("获得" + bonusMoney + "元" + bonusName +"一个");
				confirm.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						bonusDialog.cancel();
						setResult(RESULT_OK);
						finish();
					}
				});
				bonusDialog.show();
			} else {
				setResult(RESULT_OK);
				finish();
			}
			//登陆成功后，购物车添加
			addToCart();
		}
	}
	
	/**
	 * Runs after either bonus branch, so the upload starts while the dialog is up or the activity
	 * is finishing. Both local cart arrays are sent only when at least one is non-empty. On
	 * success the order table is emptied, on failure local rows stay, and any exception is only
	 * printed.
	 */
	private void addToCart() {
		try {
			// 游客遗留的数据
			LocalCart[] vLocalCarts = SelbenoUtils.getLocalCarts(true, this);
			LocalCart[] inVlocalCarts = SelbenoUtils.getLocalCarts(false, this);
			if((vLocalCarts != null && vLocalCarts.length != 0) || (inVlocalCarts != null && inVlocalCarts.length != 0)) {
				getApiService().addToCart(vLocalCarts,inVlocalCarts, new AbstractApiCallBack<JSONObject>() {
					@Override
					public void loadDataCompleted(JsonModel<JSONObject> result) {
						try {
							DatabaseHelper databaseHelper = new DatabaseHelper(ZfbLoginActivity.this);
							// A deleteBuilder with no where clause removes every row in the table,
							// not just the uploaded ones.
							databaseHelper.getOrderDao().deleteBuilder().delete();
							databaseHelper.close();
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}


					@Override
					public void failed(int errcode, String errmsg) {
					}
				});
			} 
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
}
