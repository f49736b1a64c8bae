/*
 * Runs the login screen: account and password login, plus Weibo, WeChat, QQ and a separate
 * ZfbLoginActivity. A password login goes through getApiService().login. Every third-party flow
 * ends in doOathLogin with a provider type and an external id: a Weibo user id, a WeChat unionid
 * delivered by local broadcast, or a QQ openid. Both paths meet in loginSuccess, which saves a
 * UserModel through the application, may show a bonus dialog, sets RESULT_OK and finishes, then
 * uploads the local cart. The WeChat receiver is registered in onCreate and must be unregistered
 * in onDestroy. RESULT_OK from the register or Zfb screens also closes this one.
 */
package com.selbeno.mall.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.selbeno.mall.preferences.Preferences;
import com.selbeno.mall.view.CustomDialog;
import com.selbeno.utils.AccessTokenKeeper;
import com.github.kevinsawicki.wishlist.ActivityUtils;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.LogoutAPI;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.sina.weibo.sdk.openapi.models.ErrorInfo;
import com.sina.weibo.sdk.openapi.models.User;
import com.tencent.connect.UserInfo;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import java.sql.SQLException;

import org.json.JSONObject;

/**
 * @ClassName:LoginActivity
 * @Description: 登录
 * 
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Request code for RegisterActivity; onActivityResult finishes this screen when it returns
	 * RESULT_OK.
	 */
	private static final int LOGINREQUESTREG = 12;

	/**
	 * Request code for ZfbLoginActivity, handled the same way as a registration result.
	 */
	private static final int LOGINREQZFB = 14;

	private AutoCompleteTextView username;
	private EditText pwd;
	/**
	 * Copied from the fields when the login button is pressed. pwdStr is later stored in UserModel
	 * and stays null if the button was never pressed.
	 */
	private String nameStr, pwdStr;
	private Preferences prefs;
	/**
	 * Only the password-login button sets this. loginSuccess adds the username to the recent-name
	 * list only while it is set, then clears it.
	 */
	private boolean isRemember = false;
	private ImageView delName, delPwd;
	private WeiboAuth mWeiboAuth;
	private UsersAPI mUsersAPI;
	private Oauth2AccessToken mAccessToken;
	private SsoHandler mSsoHandler;
	private TextView register;
	private TextView getBackPwd;
	private IWXAPI api;
	/**
	 * Static, so one Tencent instance is shared by every instance of this activity; onCreate
	 * creates it only while it is null.
	 */
	public static Tencent mTencent;
	private UserInfo mInfo;

	/**
	 * Receives the WeChat authorisation result as the local broadcast action registered below.
	 */
	private WeixinBackReceiver weixinBackReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		((TextView) findViewById(R.id.topbar_title)).setText("用户登录");
		register = ((TextView) findViewById(R.id.topbar_action));
		register.setText("注册");

		getBackPwd = (TextView) findViewById(R.id.getBackPwd);
		getBackPwd.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

		username = (AutoCompleteTextView) findViewById(R.id.username);
		pwd = (EditText) findViewById(R.id.pwd);

		// 对应sina
		mWeiboAuth = new WeiboAuth(this, "YOUR_WEIBO_APP_KEY",
				"https://api.weibo.com/oauth2/default.html",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
		// 创建微博实例。
		mSsoHandler = new SsoHandler(this, mWeiboAuth);

		// 对应微信
		api = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", true);
		// The app id is registered with WeChat here, before the login button can call sendReq.
		api.registerApp("YOUR_WEIXIN_APP_ID");
		weixinBackReceiver = new WeixinBackReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.selbeno.mall.Broadcast.weixinlogin");
		// 微信登录的广播只在本应用内收发，其他应用送不进来
		LocalBroadcastManager.getInstance(this).registerReceiver(weixinBackReceiver, intentFilter);

		// 对应QQ
		if (!TextUtils.isEmpty("YOUR_QQ_APP_ID")) {
			if (mTencent == null) {
				mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
			}
		}

		mAccessToken = AccessTokenKeeper.readAccessToken(this);
		prefs = Preferences.getPreferences(this);

		// 显示登陆过的前三个用户名
		Object[] names = prefs.getThreeNameLately().toArray();
		ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(this,
				android.R.layout.simple_dropdown_item_1line, names);
		username.setAdapter(adapter);
		if (names != null && names.length > 0) {
			username.setText(String.valueOf(names[0]));
		}

		delName = (ImageView) findViewById(R.id.del_name);
		delPwd = (ImageView) findViewById(R.id.del_pwd);

		// Both fields share one watcher, which decides which delete button to change by checking
		// which field has focus.
		username.addTextChangedListener(textWatcher);
		pwd.addTextChangedListener(textWatcher);
		username.setOnFocusChangeListener(focusChangeListener);
		pwd.setOnFocusChangeListener(focusChangeListener);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Sina
		if (mSsoHandler != null) {
			// Every result is passed to the Weibo SSO handler first, whatever the request code, so
			// its authorisation flow can complete.
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}

		// A successful registration means the user is already logged in elsewhere, so this screen
		// closes.
		if (requestCode == LOGINREQUESTREG && resultCode == RESULT_OK) {
			finish();
		}

		if (requestCode == LOGINREQZFB && resultCode == RESULT_OK) {
			finish();
		}
	}

	// 登陆接口
	private void operateLogin() {
		/**
		 * 登录
		 */
		final ProgressDialog dialog = SelbenoUtils.createLoadingDialog(this, "正在登陆...");
		// The stored sex and baby birthday are sent together with the credentials.
		String sex = prefs.getStringValue("sex");
		String babybirthday = prefs.getStringValue("babybirthday");
		// The progress dialog is passed to the API call, and both callbacks also cancel it
		// themselves.
		getApiService().login(nameStr, pwdStr, sex, babybirthday, dialog, new AbstractApiCallBack<JSONObject>() {

			@Override
			public void failed(int errorCode, String message) {
				dialog.cancel();
				SelbenoUtils.showCustomToast(LoginActivity.this, message);
				// On failure the application's logout is also called, and the screen stays open.
				getMyApplication().logout();
			}

			@Override
			public void loadDataCompleted(JsonModel<JSONObject> result) {
				try {
					dialog.cancel();
					JSONObject jsonObject = result.getT();
					// loginSuccess may already have finished the activity; the toast afterwards
					// shows the response's "msg" field.
					loginSuccess(jsonObject);
					String msg = jsonObject.optString("msg");
					SelbenoUtils.showCustomToast(LoginActivity.this, msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * 登录成功之后数据处理
	 * 
	 * @param jsonObject
	 */
	private void loginSuccess(JSONObject jsonObject) {
		// Without a "data" object nothing is saved and the screen stays open.
		JSONObject dataObj = jsonObject.optJSONObject("data");
		if (dataObj != null) {
			UserModel userModel = new UserModel();
			userModel.setUserid(dataObj.optString("userid"));
			// The password comes from the form, so for third-party logins it holds whatever was
			// last captured by the login button.
			userModel.setPwd(pwdStr);
			userModel.setMobile(dataObj.optString("mobile"));
			userModel.setUsername(dataObj.optString("username"));
			if (isRemember) {
				prefs.saveThreeNameLately(dataObj.optString("username"));
			}
			isRemember = false;
			userModel.setEmail(dataObj.optString("email"));
			userModel.setLocationProvince(dataObj.optString("location_province_name"));
			userModel.setLocationCity(dataObj.optString("location_city_name"));
			userModel.setLocationProvinceId(dataObj.optString("location_province_id"));
			userModel.setLocationCityId(dataObj.optString("location_city_id"));
			// The consignee block is optional; when it is absent the account is saved with a null
			// consignee.
			JSONObject consigneeObj = dataObj.optJSONObject("consignee");
			if (consigneeObj != null) {
				Consignee consignee = new Consignee(consigneeObj.optString("consignee"),
						consigneeObj.optString("mobile"), consigneeObj.optString("province_name"),
						consigneeObj.optString("city_name"), consigneeObj.optString("district_name"),
						consigneeObj.optString("address"), consigneeObj.optString("province"),
						consigneeObj.optString("city"), consigneeObj.optString("district"),
						consigneeObj.optString("address_id"), consigneeObj.optString("zipcode"),
						consigneeObj.optString("email"));
				userModel.setConsignee(consignee);
			} else {
				userModel.setConsignee(null);
			}
			// The account is saved before any dialog or finish, so it is stored even if the user
			// leaves the bonus dialog open.
			getMyApplication().saveAccount(userModel);

			// A missing bonus block becomes an empty object, so optInt returns 0 and no dialog is
			// shown.
			JSONObject bonusObject = dataObj.optJSONObject("login_send_bonus");
			if (bonusObject == null) {
				bonusObject = new JSONObject();
			}
			int status = bonusObject.optInt("send_status");
			String bonusName = bonusObject.optString("bonus_name");
			String bonusMoney = bonusObject.optString("bonus_money");
			// When send_status is 1, the result and finish wait for the confirm button. For
			// example, bonus_money "10" and bonus_name "X" give "获得10元X一个".
			if (status == 1) {
				final CustomDialog bonusDialog = CustomDialog.createLocationDialog(this, "dialog_bonus");
				Button confirm = (Button) bonusDialog.findViewById(R.id.confirm);
				TextView bonustv = (TextView) bonusDialog.findViewById(R.id.money);
				bonustv.setText("获得" + bonusMoney + "元" + bonusName + "一个");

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

			// This runs right after the dialog is shown or finish is called; neither one stops
			// this method from continuing.
			addToCart();
		}
	}

	private void addToCart() {
		try {
			// Two sets of local cart entries are read, selected by true and false, and both are
			// sent in a single request.
			LocalCart[] vLocalCarts = SelbenoUtils.getLocalCarts(true, this);
			LocalCart[] inVlocalCarts = SelbenoUtils.getLocalCarts(false, this);
			// When both sets are null or empty, no request is made.
			if ((vLocalCarts == null || vLocalCarts.length == 0)
					&& (inVlocalCarts == null || inVlocalCarts.length == 0)) {
				return;
			}
			getApiService().addToCart(vLocalCarts, inVlocalCarts, new AbstractApiCallBack<JSONObject>() {

				@Override
				public void failed(int errorCode, String message) {

				}

				@Override
				public void loadDataCompleted(JsonModel<JSONObject> result) {
					try {
						// The local cart table is emptied only after the server accepts the
						// upload; on failure the local entries are kept.
						DatabaseHelper databaseHelper = new DatabaseHelper(LoginActivity.this);
						// 清空本地购物车
						databaseHelper.getOrderDao().deleteBuilder().delete();
						databaseHelper.close();

					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// This one intent is reused by the cases that start another activity.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.del_name:
			username.setText("");
			break;
		case R.id.del_pwd:
			pwd.setText("");
			break;
		case R.id.login_btn:
			MobclickAgent.onEvent(this, "Login_click");
			nameStr = username.getText().toString();
			pwdStr = pwd.getText().toString();
			// Both fields must be non-empty; the check does not trim, so a password of spaces
			// passes.
			if (!nameStr.equals("") && !pwdStr.equals("")) {
				isRemember = true;
				operateLogin();
			} else {
				SelbenoUtils.showCustomToast(this, "用户名或者密码不能为空！");
			}
			break;
		case R.id.getBackPwd:
			openActivity(GetVerifiActivity.class);
			break;
		case R.id.login_weixin:
			boolean isWXInstalled = api.isWXAppInstalled();
			boolean isWXAppSupportAPI = api.isWXAppSupportAPI();
			// If WeChat is missing or too old, a dialog offers to open its download page in a
			// browser.
			if (!isWXInstalled || !isWXAppSupportAPI) {
				// 未安装微信
				new AlertDialog.Builder(this).setTitle("提示").setMessage("抱歉，您尚未安装微信或者微信版本过低")
						.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.cancel();
							}
						}).setPositiveButton("去安装", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								Uri uri = Uri.parse("http://weixin.qq.com");
								Intent it = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(it);
							}
						}).show();

			} else {
				// The result is expected to come back as the local broadcast that
				// WeixinBackReceiver listens for, not through a return value here.
				SendAuth.Req req = new SendAuth.Req();
				req.scope = "snsapi_userinfo";
				req.state = "selbeno_oath_login";
				req.openId = "YOUR_WEIXIN_APP_ID";
				api.sendReq(req);
			}
			break;
		case R.id.login_sina:
			// 先检查是否有代理app
			boolean isInstalled = ActivityUtils.isInstalled(this, "com.sina.weibo");
			if (isInstalled) {
				mSsoHandler.authorize(new AuthListener());
			} else {
				mWeiboAuth.anthorize(new AuthListener());
			}
			break;
		case R.id.login_qq:
			// Tapping while a QQ session is already valid logs out instead of starting a new
			// login.
			if (!mTencent.isSessionValid()) {
				mTencent.login(this, "get_user_info", loginListener);
			} else {
				mTencent.logout(this);
				updateUserInfo();
			}
			break;
		case R.id.login_zhifb:
			intent.setClass(this, ZfbLoginActivity.class);
			startActivityForResult(intent, LOGINREQZFB);
			break;
		case R.id.topbar_back:
			finish();
			break;
		case R.id.topbar_action:
			MobclickAgent.onEvent(this, "Login_Register_click");
			intent.setClass(this, RegisterActivity.class);
			startActivityForResult(intent, LOGINREQUESTREG);
			break;
		default:
			break;
		}
	}

	/**
	 * 当检测用户名、密码不为空的时候，获取手机端对应的EditText的删除按钮的显示
	 */
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			try {

				// Input is trimmed, so typing only spaces counts as empty. Only the focused
				// field's delete button is shown, and the other one is hidden.
				if (s.toString().trim().length() > 0) {
					if (username.isFocused()) {
						delName.setVisibility(View.VISIBLE);
						delPwd.setVisibility(View.GONE);
					}
					if (pwd.isFocused()) {
						delName.setVisibility(View.GONE);
						delPwd.setVisibility(View.VISIBLE);
					}
				} else {
					if (username.isFocused()) {
						delName.setVisibility(View.GONE);
					}
					if (pwd.isFocused()) {
						delPwd.setVisibility(View.GONE);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	/**
	 * 焦点改变的监听
	 */
	private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			switch (v.getId()) {
			case R.id.username:

				// Losing focus always hides the button, even when the field still has text.
				if (hasFocus && username.getText().toString().trim().length() > 0) {
					delName.setVisibility(View.VISIBLE);

				} else {
					delName.setVisibility(View.GONE);
				}

				break;
			case R.id.pwd:
				if (hasFocus && pwd.getText().toString().trim().length() > 0) {
					delPwd.setVisibility(View.VISIBLE);
				} else {
					delPwd.setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * QQ登录回调
	 */
	IUiListener loginListener = new BaseUiListener() {
		@Override
		protected void doComplete(JSONObject values) {
			// Stores the QQ token and openid and starts the server login, then requests the QQ
			// user profile.
			initOpenidAndToken(values);
			updateUserInfo();
		}
	};

	private class BaseUiListener implements IUiListener {
		@Override
		public void onCancel() {
		}

		@Override
		public void onComplete(Object response) {
			// A null or empty response is dropped here, so doComplete only ever receives a
			// non-empty JSON object.
			if (null == response) {
				return;
			}
			JSONObject jsonResponse = (JSONObject) response;
			if (null != jsonResponse && jsonResponse.length() == 0) {
				return;
			}
			doComplete(jsonResponse);
		}

		protected void doComplete(JSONObject values) {
		}

		@Override
		public void onError(UiError e) {
		}
	}

	class AuthListener implements WeiboAuthListener {
		@Override
		public void onComplete(Bundle values) {
			// A valid token is saved, then the user's profile is requested by uid; mListener
			// handles the reply.
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			if (mAccessToken.isSessionValid()) {
				AccessTokenKeeper.writeAccessToken(LoginActivity.this, mAccessToken);
				mUsersAPI = new UsersAPI(mAccessToken);
				long uid = Long.parseLong(mAccessToken.getUid());
				mUsersAPI.show(uid, mListener);
			} else {
				// On an invalid session, the returned "code" is added to the toast when it is
				// present.
				String code = values.getString("code");
				String message = getString(R.string.weibosdk_demo_toast_auth_failed);
				if (!TextUtils.isEmpty(code)) {
					message = message + "\nObtained the code: " + code;
				}
				SelbenoUtils.showCustomToast(LoginActivity.this, message);
			}

		}

		@Override
		public void onCancel() {
			SelbenoUtils.showCustomToast(LoginActivity.this, "取消授权");
		}

		@Override
		public void onWeiboException(WeiboException e) {
			SelbenoUtils.showCustomToast(LoginActivity.this, "Auth exception : " + e.getMessage());
		}
	}

	private RequestListener mListener = new RequestListener() {
		@Override
		public void onComplete(String response) {
			if (!TextUtils.isEmpty(response)) {
				User user = User.parse(response);
				if (user != null) {
					// Only the Weibo user id is needed for the server login, so the Weibo token is
					// logged out right after.
					doOathLogin("weibo", user.id);
					// 请求完成之后，注销掉
					LogoutAPI out = new LogoutAPI(mAccessToken);
					out.logout(new LogoutListener());
				} else {
					SelbenoUtils.showCustomToast(LoginActivity.this, response);
				}
			}

		}

		@Override
		public void onWeiboException(WeiboException e) {
			ErrorInfo info = ErrorInfo.parse(e.getMessage());
			SelbenoUtils.showCustomToast(LoginActivity.this, info.toString());
		}
	};

	class LogoutListener implements RequestListener {
		@Override
		public void onComplete(String response) {
		}

		@Override
		public void onWeiboException(WeiboException e) {
			SelbenoUtils.showCustomToast(LoginActivity.this, e.toString());
		}
	}

	private class WeixinBackReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The unionid extra is passed on as it is received, with no check for null or empty.
			String unionid = intent.getStringExtra("unionid");
			doOathLogin("weixin", unionid);
		}

	}

	/**
	 * getString throws when any of the three keys is missing; the exception is caught and the
	 * login is silently abandoned. Only when all three are non-empty is the token set and the
	 * server login started.
	 */
	public void initOpenidAndToken(JSONObject jsonObject) {
		try {
			String token = jsonObject.getString("access_token");
			String expires = jsonObject.getString("expires_in");
			String openId = jsonObject.getString("openid");
			if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires) && !TextUtils.isEmpty(openId)) {
				mTencent.setAccessToken(token, expires);
				mTencent.setOpenId(openId);
				doOathLogin("qq", openId);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Requests the QQ profile only while a session is valid; its listener does nothing with the
	 * result.
	 */
	private void updateUserInfo() {
		if (mTencent != null && mTencent.isSessionValid()) {
			IUiListener listener = new IUiListener() {

				@Override
				public void onError(UiError e) {

				}

				@Override
				public void onComplete(final Object response) {
				}

				@Override
				public void onCancel() {
				}
			};
			mInfo = new UserInfo(this, mTencent.getQQToken());
			mInfo.getUserInfo(listener);

		}
	}

	/**
	 * The server login by provider type and external id; a success goes through loginSuccess just
	 * like a password login, and a failure shows the server message.
	 */
	private void doOathLogin(String type, String userid) {
		getApiService().oathLogin(type, userid, new AbstractApiCallBack<JSONObject>() {

			@Override
			public void loadDataCompleted(JsonModel<JSONObject> result) {
				JSONObject jsonObject = result.getT();
				loginSuccess(jsonObject);
			}

			@Override
			public void failed(int errorCode, String message) {
				SelbenoUtils.showCustomToast(LoginActivity.this, message);
			}
		});
	}

	@Override
	public void onDestroy() {
		// Unregisters the receiver that onCreate registered, before the activity is torn down.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(weixinBackReceiver);
		super.onDestroy();
	}

}
