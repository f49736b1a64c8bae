/*
 * Same base as the plain screen base, for screens that host Fragments. It binds CountDownService
 * from onCreate to onDestroy and listens for count broadcasts from onStart to onStop; the receiver
 * calls countDown, which subclasses override. It also gives access to MyApplication, its
 * ApiService and simple screen starts. mCountDownRemoteService is null until the connection
 * callback runs, so subclasses must check it or mBound before calling it.
 */
package com.selbeno.mall.activity.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;

import com.selbeno.mall.MyApplication;
import com.selbeno.mall.aidl.service.ICountDownRemoteService;
import com.selbeno.mall.api.ApiService;
import com.selbeno.mall.service.CountDownReceiver;
import com.selbeno.mall.service.CountDownService;
import com.selbeno.mall.service.ICountDownReceiverCallBack;

/**
 * 支持 Fragment 的界面基类：应用、接口服务、界面跳转；显示期间接收购物车数量广播(countDown)，并绑定倒计时服务
 */
public class BaseFragmentActivity extends FragmentActivity implements ICountDownReceiverCallBack {

	/** 倒计时服务的远程接口，绑定成功后可用 */
	protected ICountDownRemoteService mCountDownRemoteService;
	/** 是否已绑定倒计时服务 */
	protected boolean mBound;

	/**
	 * Each instance makes its own receiver and passes itself as the callback.
	 */
	private CountDownReceiver mCountDownReceiver = new CountDownReceiver(this);

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The result is the local service object in the same process, or a proxy across
			// processes.
			mCountDownRemoteService = ICountDownRemoteService.Stub.asInterface(service);
			// onDestroy calls unbindService only while this is true.
			mBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mCountDownRemoteService = null;
			// After a disconnect, onDestroy skips unbinding.
			mBound = false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// BIND_AUTO_CREATE creates the service if it is not already running.
		bindService(new Intent(this, CountDownService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// CountDownService 发出的购物车数量广播
		registerReceiver(mCountDownReceiver, new IntentFilter("com.selbeno.mall.Broadcast.CountDownTimer"));
	}

	@Override
	protected void onStop() {
		// Must pair with onStart, because unregistering a receiver that is not registered throws
		// IllegalArgumentException.
		unregisterReceiver(mCountDownReceiver);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
		super.onDestroy();
	}

	/**
	 * 购物车数量变化，需要显示的界面重写
	 */
	@Override
	public void countDown(long count) {
	}

	public MyApplication getMyApplication() {
		// The cast requires the application class to be MyApplication.
		return (MyApplication) getApplication();
	}

	public ApiService getApiService() {
		return getMyApplication().getApiService();
	}

	public void openActivity(Class<?> pClass) {
		openActivity(pClass, null);
	}

	public void openActivity(Class<?> pClass, Bundle pBundle) {
		Intent intent = new Intent(this, pClass);
		// With a null bundle, the screen starts without extras.
		if (pBundle != null) {
			intent.putExtras(pBundle);
		}
		startActivity(intent);
	}
}
