/*
 * Builds the personal center and refreshes it on every resume. verifyLogin first paints from the
 * locally stored account, or a logged-out placeholder, so the screen fills without waiting. When
 * logged in it then calls getPersonalInfo, which overwrites the name, avatar and the unpaid and
 * unreceived badges from the server and writes those values back into the stored account. onClick
 * sends taps to profile, order tabs, addresses or settings, and to LoginActivity where a login is
 * required but absent.
 */
package com.selbeno.mall.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.selbeno.app.R;

import com.selbeno.mall.activity.base.BaseActivity;
import com.selbeno.mall.api.AbstractApiCallBack;
import com.selbeno.mall.entity.JsonModel;
import com.selbeno.mall.entity.UserModel;
import com.selbeno.mall.helper.SelbenoUtils;
import com.selbeno.mall.service.CountDownService;
import com.selbeno.mall.view.BadgeView;
import com.selbeno.mall.view.pullscrollview.PullScrollView;
import com.koushikdutta.ion.Ion;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyInfoActivity extends BaseActivity implements View.OnClickListener, PullScrollView.OnTurnListener{

	private TextView mPay;
	private TextView mReceipt;
	/**
	 * Attached to the pay and receipt labels in initControl; they are shown only for counts above
	 * zero.
	 */
	private BadgeView paybadge;
	private BadgeView recbadge;
	private ImageView mHeadImageView;
	private TextView mName;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_info);
		initControl();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Running on every resume repaints the screen with current data after returning from login
		// or profile screens.
		verifyLogin();
	}
	/**
	 * @Title: verifyLogin
	 * @Description:  验证是否登录
	 */
	private void verifyLogin(){
		// When getMyApplication() returns null neither branch runs and the screen keeps whatever
		// it showed before.
		if (getMyApplication()!=null && !getMyApplication().hasLogin()) {
			mName.setText("点击用户登录");
			mHeadImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_avatar_women));
			paybadge.setText("");
			paybadge.hide();
			recbadge.setText("");
			recbadge.hide();
		}else if (getMyApplication()!=null){
			UserModel account =getMyApplication().getAccount();
			if(account.getAlias()!=null&&!account.getAlias().equals("")){
				mName.setText(account.getAlias());
			}else{
				mName.setText("设置您的昵称");
			}
			if(!TextUtils.isEmpty(account.getAvatar())){
				Ion.with(mHeadImageView).placeholder(getResources().
						getDrawable(R.drawable.ic_avatar_women)).load(account.getAvatar());
			}else{
				mHeadImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_avatar_women));
			}
			String payCount=account.getAwaitPayOrderCount();
			// A non-empty stored count must be numeric: "3" shows a badge reading 3, while "0"
			// leaves the badge as it was, since this branch never hides it.
			if(!TextUtils.isEmpty(payCount)&&Integer.parseInt(payCount)>0){
				paybadge.setText(payCount);
				paybadge.show();
			}
			String recCount=account.getAwaitReceivedOrderCount();
			if(!TextUtils.isEmpty(recCount)&&Integer.parseInt(recCount)>0){
				recbadge.setText(recCount);
				recbadge.show();
			}
			// Called after the local paint so the server reply can replace stale stored values.
			getPersonalInfo();
		}
	}
	/**
	 * @Title: initControl
	 * @Description:  初始化控件
	 */
	private void initControl(){
		mPay=(TextView)findViewById(R.id.txt_pay);
		mPay.setOnClickListener(this);
		mReceipt=(TextView)findViewById(R.id.txt_receipt);
		mName=(TextView)findViewById(R.id.txt_name);
		mHeadImageView= (ImageView)findViewById(R.id.img_head);
		paybadge = new BadgeView(this,mPay);
		paybadge.setBadgePosition(2);
		recbadge = new BadgeView(this,mReceipt);
		recbadge.setBadgePosition(2);
		PullScrollView scrollView=(PullScrollView)findViewById(R.id.scroll_view);
		scrollView.setHeader(findViewById(R.id.background_img));
		scrollView.setOnTurnListener(this);
		
	}
	/**
	 * @Title: getPersonalInfo
	 * @Description:  获取用户信息
	 */
	private void getPersonalInfo(){
		getApiService().getPersonalCenter(new AbstractApiCallBack<JSONObject>() {
			
			@Override
			public void loadDataCompleted(JsonModel<JSONObject> json) {
				try {
					// Returns early if the views have not been created yet when the reply arrives.
					if(mHeadImageView==null||paybadge==null||recbadge==null)
						return;
					JSONObject jsonobj=json.getT();
					// "data" is read as a string and parsed again; if it is missing, "" fails to
					// parse and the catch skips everything below.
					JSONObject jsondata=new JSONObject(jsonobj.optString("data"));
					String alias=jsondata.optString("alias");
					if(!alias.equals("")){
						mName.setText(alias);
					}else{
						mName.setText("设置您的昵称");
					}
					String avatarpath=jsondata.optString("avatar");
					// Unlike verifyLogin this load has no placeholder, and an empty path is still
					// passed to Ion.
					Ion.with(mHeadImageView).load(avatarpath);
					String payorderCount=jsondata.optString("unpay_order_count");
					// optString gives "" for a missing count, which parseInt rejects; the
					// exception jumps to the catch, skipping the other badge and the account sync.
					if(Integer.parseInt(payorderCount)>0){
						paybadge.setText(payorderCount);
						paybadge.show();
					}else{
						paybadge.hide();
					}
					String recorderCount=jsondata.optString("unreceived_order_count");
					if(Integer.parseInt(recorderCount)>0){
						recbadge.setText(recorderCount);
						recbadge.show();
					}else{
						recbadge.hide();
					}
					//同步本地保存的用户信息
					UserModel account =getMyApplication().getAccount();
					
					// Copying server values into the stored account lets the next verifyLogin show
					// them before this request returns.
					account.setAlias(alias);
					account.setAvatar(avatarpath);
					account.setAwaitPayOrderCount(payorderCount);
					account.setAwaitReceivedOrderCount(recorderCount);
					//添加宝宝信息
					JSONArray babies=jsondata.optJSONArray("baby");
					// Only the first baby entry is stored; an absent or empty array leaves the
					// stored baby fields unchanged.
					if(babies!=null&&babies.length()>0){
					JSONObject  baby=babies.getJSONObject(0);
					account.setBabySex(baby.optString("baby_sex"));
					account.setBabyAge(baby.optString("baby_age"));
					account.setBabyConstellation(baby.optString("baby_constellation"));
					}
					getMyApplication().saveAccount(account);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			
			@Override
			public void failed(int code, String message) {
				// Code 110 calls operateLogin on a new CountDownService instead of showing a
				// toast; any other code shows the server message.
				if(code==110){
					CountDownService countDown=new CountDownService();
					countDown.operateLogin();
				}else{
					SelbenoUtils.showCustomToast(MyInfoActivity.this, message);
				}
			}
		});
		
	}
	@Override
	public void onClick(View v) {
		// Created for every click but filled only by the order cases.
		Bundle bundle=new Bundle();
		switch (v.getId()) {
		case R.id.topbar_back:
			finish();
			break;
		// No break: tapping the arrow logs all three events, the avatar logs two, and all three
		// open the same screen.
		case R.id.img_arrow:
			MobclickAgent.onEvent(this, "Mine_LoginArrow_click");
		case R.id.img_avatar:
			MobclickAgent.onEvent(this, "Mine_Head_click");
		case R.id.avatar_layout:
			MobclickAgent.onEvent(this, "Mine_Login_click");
			if (getMyApplication().hasLogin()) {
				openActivity(PersonalInfoActivity.class);
			}else{
				openActivity(LoginActivity.class);
			}
			
			break;
			//待支付
		case R.id.txt_pay:
			MobclickAgent.onEvent(this, "Mine_OrderState_click_id");
			if(getMyApplication().hasLogin()){
				// currentPage picks the OrderActivity tab: 0 awaiting payment, 1 awaiting receipt,
				// 2 completed.
				bundle.putInt("currentPage", 0);
				openActivity(OrderActivity.class,bundle);
			}else{
				openActivity(LoginActivity.class);
			}
			break;
		 //待收货
		case R.id.txt_receipt:
			MobclickAgent.onEvent(this, "Mine_OrderState_click_id");
			if(getMyApplication().hasLogin()){
				bundle.putInt("currentPage", 1);
				openActivity(OrderActivity.class,bundle);
			}else{
				openActivity(LoginActivity.class);
			}
			break;
		// 已完成订单
		case R.id.txt_history_order:
			MobclickAgent.onEvent(this, "Mine_OrderState_click_id");
			if(getMyApplication().hasLogin()){
				bundle.putInt("currentPage", 2);
				openActivity(OrderActivity.class,bundle);
			}else{
				openActivity(LoginActivity.class);
			}
			break;
		case R.id.txt_ship_address:
			MobclickAgent.onEvent(this, "Mine_Address_click");
			if(getMyApplication().hasLogin()){
				openActivity(MyAddrActivity.class);
			}else{
				openActivity(LoginActivity.class);
			}
			break;
		case R.id.txt_settings:
			MobclickAgent.onEvent(this, "Mine_Set_click");
			// Settings opens with no login check.
			openActivity(SettingInfoActivity.class);
			break;
		}
		
	}
	@Override
	public void onTurn() {
		
	}

}
