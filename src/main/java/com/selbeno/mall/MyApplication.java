/*
 * Application subclass that, on start, registers a connectivity receiver, sets the static DEBUG
 * flag from a stored preference or an attached debugger, and loads the stored account. It builds
 * the API client lazily from a stored URL. Account and pull-label methods delegate to the
 * Preferences singleton. saveAccount also registers a push alias through TagsSetter when one is
 * still pending or the user has changed.
 */
package com.selbeno.mall;

import android.app.Application;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.os.Debug;
import android.text.TextUtils;
import android.util.Log;

import com.selbeno.mall.api.ApiService;
import com.selbeno.mall.api.NetworkedApiClient;
import com.selbeno.mall.entity.UserModel;
import com.selbeno.mall.preferences.Preferences;
import com.selbeno.mall.receiver.NetworkReceiver;
import com.koushikdutta.ion.Ion;

public class MyApplication extends Application {
	private static final String LOG_TAG = "SelbenoApplication";
	/**
	 * Overwritten by every loadPrefs run, so the initial true holds only until onCreate finishes.
	 */
	public static boolean DEBUG = true;

	/**
	 * Must be set before loadPrefs runs, because loadPrefs reads it to decide whether an attached
	 * debugger may force DEBUG on.
	 */
	private boolean sIsDebuggable;
	private NetworkedApiClient networkedApiClient;
	private NetworkReceiver receiver;

	/**
	 * Held only in memory, so it returns to DEVELOP on each new process.
	 */
	private ApplicationMode applicationMode = ApplicationMode.DEVELOP;

	public static enum ApplicationMode {
		DEVELOP, TEST, PROD
	}

	@Override
	public void onCreate() {
		super.onCreate();

		initializeNetworkReceiver();

		sIsDebuggable = 0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);

		Preferences prefs = Preferences.getPreferences(this);

		loadPrefs(prefs);
	}

	private void loadPrefs(Preferences prefs) {
		SharedPreferences preferences = prefs.getPreferences();

		// A missing key gives false, so debug logging stays off unless it was stored as enabled.
		DEBUG = preferences.getBoolean("enableDebugLogging", false);

		// Debug logging is forced on only when the build is marked debuggable and a debugger is
		// attached at this moment.
		if (!DEBUG && sIsDebuggable && Debug.isDebuggerConnected()) {
			DEBUG = true;
			Log.i(LOG_TAG, "Debugger attached; enabling debug logging.");
		}

		// Fills the account that getAccount later reads from the same Preferences instance.
		prefs.loadAccount();
	}

	private void initializeNetworkReceiver() {
		receiver = new NetworkReceiver();
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(receiver, filter);
	}

	@Override
	public void onLowMemory() {
		// Clears the Ion store to free memory before the framework handles the low-memory event.
		Ion.getDefault(this).getStore().clear();
		super.onLowMemory();
	}

	@Override
	public void onTerminate() {
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		super.onTerminate();
	}

	/**
	 * 获取应用程序当前的模式，分为开发测试生产模式
	 */
	public ApplicationMode getApplicationMode() {
		return applicationMode;
	}

	/**
	 * 设置当前应用程序的模式
	 */
	public void setApplicationMode(ApplicationMode applicationMode) {
		this.applicationMode = applicationMode;
	}

	/**
	 * 获得远程服务的调用实例
	 */
	public ApiService getApiService() {
		if (networkedApiClient == null) {
			// Created on the first call and reused for every later call.
			// "api_url" points a run at another server, such as the replacement on this machine.
			String apiUrl = Preferences.getPreferences(this).getPreferences().getString("api_url",
					"http://api.shop.example/shop/api/client-vip/api.php");
			networkedApiClient = new NetworkedApiClient(apiUrl, this);
		}
		return networkedApiClient.getApiService();
	}

	/**
	 * 将当前的登录用户信息保存到Application
	 */
	public void saveAccount(UserModel userModel) {
	    Preferences prefs = Preferences.getPreferences(this);
	    UserModel myModel = getAccount();
	    // Defaults to true until TagsSetter's alias callback stores false after a successful
	    // registration.
	    boolean needSetAlias = prefs.getPreferences().getBoolean("need_set_alias", true);

	    // && binds tighter than ||, so the alias is set when the flag is pending or the user id
	    // differs from the stored one. For example, stored id "7" and new id "8" trigger it even
	    // when the flag is false.
	    if (userModel != null && (needSetAlias
	            || myModel != null && !TextUtils.equals(myModel.getUserid(), userModel.getUserid()))) {
	        TagsSetter ts = new TagsSetter(this);
            ts.setAlias(userModel.getUserid());
	    }
	    // Runs even for a null userModel, so the stored account is always replaced.
	    prefs.addAccount(userModel);
	}

	/**
	 * 注销时将当前登录用户信息在Application中删除
	 */
	public void logout() {
		Preferences.getPreferences(this).deleteAccount();
	}

	/**
	 * 获取当前登录的用户信息
	 */
	public UserModel getAccount() {
		Preferences prefs = Preferences.getPreferences(this);
		// With no account held, loadPrefs runs again, which also re-evaluates DEBUG before the
		// account is reloaded.
		if (prefs.getAccount() == null) {
			loadPrefs(prefs);
		}
		return prefs.getAccount();
	}

	public boolean hasLogin() {
		return getAccount() != null;
	}

	public long getPullLabel(String key) {
		Preferences prefs = Preferences.getPreferences(this);
		return prefs.getPullLabel(key);
	}

	public void setPullLabel(String key, long time) {
		Preferences prefs = Preferences.getPreferences(this);
		prefs.setPullLabel(key, time);
	}
}
