/*
 * Builds the home screen: a right-side sliding menu with a letter-sorted topic list and a side bar
 * for jumping to a letter, a tag pager, and a banner pager. A background thread moves the banner
 * every three seconds by posting the next index to a main-thread Handler. Push payloads arrive in
 * the launch intent's extras or later through a local broadcast, and handPushMessage turns them
 * into navigation or an update check. The cart badge shows the server's cart count for signed-in
 * users and the countdown value otherwise. onDestroy sets isStop to end the banner thread and
 * unregisters the receiver.
 */
package com.selbeno.mall.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.selbeno.app.R;
import cn.jpush.android.api.JPushInterface;
import cn.trinea.android.common.util.JSONUtils;
import cn.trinea.android.common.util.StringUtils;

import com.selbeno.mall.TagsSetter;
import com.selbeno.mall.activity.base.BaseSlidingFragmentActivity;
import com.selbeno.mall.adapter.ActivityPagerAdapter;
import com.selbeno.mall.adapter.BannerPagerAdapter;
import com.selbeno.mall.api.AbstractApiCallBack;
import com.selbeno.mall.entity.JsonModel;
import com.selbeno.mall.entity.SlideModel;
import com.selbeno.mall.entity.SortModel;
import com.selbeno.mall.entity.TopicModel;
import com.selbeno.mall.fragment.BabyInfoDialogFragment;
import com.selbeno.mall.helper.SystemUtils;
import com.selbeno.mall.preferences.Preferences;
import com.selbeno.mall.service.CountDownService;
import com.selbeno.mall.view.indicator.PageIndicator;
import com.selbeno.mall.view.slidingmenu.SlidingMenu;
import com.selbeno.mall.view.sortlistview.SideBar;
import com.selbeno.mall.view.sortlistview.SortAdapter;
import com.github.kevinsawicki.wishlist.ViewUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * 首页
 * 
 */
public class PortalActivity extends BaseSlidingFragmentActivity implements View.OnClickListener {

	private ListView mCatListView;

	private SortAdapter mSortAdapter;

	private SlidingMenu mSm;
	private View mViewPagerLayout;

	private PageIndicator mAboveIndicator;
	private PageIndicator mBannerIndicator;

	private ViewPager mAboveViewPager;
	private ViewPager mBannerViewPager;

	private ImageView mPersonalImg;
	private ImageView mSearchMenu;
	private ImageView mCartImg;

	private ActivityPagerAdapter mAbovePagerAdapter;
	private BannerPagerAdapter mBannerPagerAdapter;

	private TextView counttv;

	private SideBar mSideBar;

	private boolean firstTime;
	private boolean needSetTags;

	/**
	 * Index of the banner page to show next; the banner thread writes it and reads it back, and
	 * only its value is handed to the main thread.
	 */
	private AtomicInteger bannerPosition = new AtomicInteger(0);

	private TagsSetter setter;

	private Boolean isStop = false;

	private boolean isContinue = true;

	public static boolean NEED_POSTER_VISIBLE = false;

	private MessageReceiver mMessageReceiver;
	public static final String MESSAGE_RECEIVED_ACTION = "com.selbeno.mall.MESSAGE_RECEIVED_ACTION";
	public static boolean isForeground = false;

	// 商品列表
	public static final String GOODS_LIST = "goodsList";
	public static final String GOOD_DETAIL = "goodDetail";
	public static final String UPDATE = "update";
	public static final String WEB_URL = "webUrl";
	private boolean updated = false;
	private static final int START_UPDATE = 1000;
	private Boolean isReceiverRegistered = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initSlidingMenu();
		setContentView(R.layout.activity_portal);
		ViewGroup.LayoutParams layoutParams = findViewById(R.id.layout_root).getLayoutParams();
		// Makes the root 120 dp taller than the screen, with the dp converted to pixels for this
		// display; at density 3.0 that adds about 360 px.
		layoutParams.height = getWindowManager().getDefaultDisplay().getHeight()
				+ ViewUtils.dip2px(this, 120);
		findViewById(R.id.layout_root).setLayoutParams(layoutParams);

		// Registered before anything else, so push messages broadcast while this screen is alive
		// reach handPushMessage.
		registerMessageReceiver();
		// 获取被点击的通知内容
		Intent intent = getIntent();
		// Extras exist only when the launch intent carried them, such as a tapped notification; a
		// normal launch skips push handling.
		Bundle bdl = intent.getExtras();
		if (bdl != null) {
			String extras = bdl.getString("extras");
			// This runs before the views are bound, which works because every branch only opens
			// another activity or requests the version.
			handPushMessage(extras);
		}
		initControl();
		initBannerViewPager();
		getBannerDatas();
		initAboveViewPager();
		initCatSearchList();
		Preferences prefs = Preferences.getPreferences(this);
		// Both flags default to true; first_time is written false at once, so the baby-info dialog
		// shows on the first launch only.
		firstTime = prefs.getPreferences().getBoolean("first_time", true);
		needSetTags = prefs.getPreferences().getBoolean("need_set_tags", true);
		if (needSetTags) {
			// The setter exists only while tags still need setting; onPause uses it under the same
			// flag.
			setter = new TagsSetter(this);
		}
		if (firstTime) {
			prefs.saveBoolean("first_time", false);
			showBabyInfoDialog();
		}
		// Each pass posts the current index, then advanceBanner moves it on and sleeps 3 s, so
		// pages go 0, 1, 2 and so on. The loop ends once onDestroy sets isStop.
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (!isStop) {
					if (isContinue) {
						// The index travels as msg.what because setCurrentItem must run on the
						// main thread, not this worker.
						dotHandler.sendEmptyMessage(bannerPosition.get());// 更新子轮播图位置
						advanceBanner();
					}
				}
			}
		}).start();
		// JPush
		JPushInterface.init(getApplicationContext());
		// 是否升级
		checkUpdate();
	}

	/**
	 * 轮播图位置的更新
	 */
	Handler dotHandler = new Handler() {
		public void handleMessage(Message msg) {
			// msg.what is the banner page index posted by the carousel thread.
			mBannerViewPager.setCurrentItem(msg.what);
			super.handleMessage(msg);
		}
	};

	/**
	 * Reads type, topicId and title from the extras JSON and matches type against the four
	 * constants, ignoring case. A goods list needs topicId and title, and a detail also needs
	 * goodsId; if any is empty, nothing opens. A web URL opens with whatever url and title are
	 * present. An unmatched type does nothing. Example:
	 * {"type":"goodsList","topicId":"12","title":"Milk"} opens GoodsListActivity with a TopicModel
	 * for topic 12.
	 */
	private void handPushMessage(String extras) {
		String type = JSONUtils.getString(extras, "type", null);
		String topicId = JSONUtils.getString(extras, "topicId", null);
		String title = JSONUtils.getString(extras, "title", null);
		boolean hasTopicId = StringUtils.isEmpty(topicId) ? false : true;
		boolean hasTitle = StringUtils.isEmpty(title) ? false : true;

		Bundle bundle = new Bundle();
		if (GOODS_LIST.equalsIgnoreCase(type)) {// 商品列表
			if (hasTopicId && hasTitle) {
				TopicModel topicModel = new TopicModel();
				topicModel.setTopicId(topicId);
				topicModel.setTitle(title);
				bundle.putParcelable("topic_key", topicModel);
				openActivity(GoodsListActivity.class, bundle);
			}
		} else if (GOOD_DETAIL.equalsIgnoreCase(type)) {// 详情
			String goodsId = JSONUtils.getString(extras, "goodsId", null);
			boolean hasGoodsId = StringUtils.isEmpty(goodsId) ? false : true;
			if (hasGoodsId && hasTopicId && hasTitle) {
				bundle.putString("topic_id", topicId);
				bundle.putString("goods_id", goodsId);
				bundle.putString("title", title);
				openActivity(DetailActivity.class, bundle);
			}
		} else if (WEB_URL.equalsIgnoreCase(type)) {// 网页
			String url = JSONUtils.getString(extras, "url", null);
			bundle.putString("title", title);
			bundle.putString("web_url", url);
			openActivity(WebViewActivity.class, bundle);
		} else if (UPDATE.equalsIgnoreCase(type)) {
			checkUpdate();
		}
	}

	private void checkUpdate() {
		// The request is sent only while updated is false.
		if (!updated) {
			getApiService().getVersion(new AbstractApiCallBack<JSONObject>() {

				@Override
				public void failed(int code, String message) {

				}

				@Override
				public void loadDataCompleted(JsonModel<JSONObject> result) {
					try {
						JSONObject dataObj = result.getT().optJSONObject("data");
						if (dataObj != null) {
							String versionid = dataObj.optString("version_id");
							int localVersionCode = SystemUtils.getVersionCode(PortalActivity.this);
							// An empty version_id is skipped. Otherwise it is parsed as an int and
							// compared with the installed version code: local 5 and server "7"
							// trigger the update, while equal codes do not. A non-numeric value
							// throws and is caught below.
							if (!versionid.equalsIgnoreCase("") && localVersionCode < Integer.parseInt(versionid)) {
								// The update prompt goes through mHandler so UmengUpdateAgent runs
								// on the main thread.
								mHandler.sendMessage(mHandler.obtainMessage(START_UPDATE));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * 更新APK
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case START_UPDATE:
				UmengUpdateAgent.update(PortalActivity.this);
				break;
			}
		}
	};

	// for receive customer msg from jpush server; PushMessageReceiver hands them on within the app only
	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		// Lets onDestroy unregister only a receiver that was actually registered.
		isReceiverRegistered = true;
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);
	}

	private void showBabyInfoDialog() {
		// The dialog receives the tag setter, which is null when need_set_tags was already false.
		BabyInfoDialogFragment mdf = new BabyInfoDialogFragment(setter);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		mdf.show(ft, "df");
	}

	private void initControl() {
		mAboveViewPager = (ViewPager) findViewById(R.id.above_pager);// 标签图片
		mAboveIndicator = (PageIndicator) findViewById(R.id.above_indicator);// 标签点点
		mBannerViewPager = (ViewPager) findViewById(R.id.banner_pager);// 轮播图片
		mBannerIndicator = (PageIndicator) findViewById(R.id.banner_indicator);// 轮播点

		mCatListView = (ListView) findViewById(R.id.cat_list_view);
		mSearchMenu = (ImageView) findViewById(R.id.search_menu);
		mSideBar = (SideBar) findViewById(R.id.sidrbar);
		mPersonalImg = (ImageView) findViewById(R.id.personal_img);
		counttv = (TextView) findViewById(R.id.countdown_count);
		mCartImg = (ImageView) findViewById(R.id.cart_img);
		mViewPagerLayout = findViewById(R.id.layout_view_pager);

		mPersonalImg.setOnClickListener(this);
		mCartImg.setOnClickListener(this);
		mSearchMenu.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The cart count is refetched on every resume, but only for a signed-in user; otherwise
		// countDown controls the same badge.
		if (getMyApplication().hasLogin()) {
			getApiService().getCartNumber(new AbstractApiCallBack<JSONObject>() {

				@Override
				public void failed(int code, String message) {

				}

				@Override
				public void loadDataCompleted(JsonModel<JSONObject> result) {
					JSONObject dataObject = result.getT().optJSONObject("data");
					if (dataObject != null) {
						int cartNum = dataObject.optInt("cart_goods_number");
						// Zero or a missing count hides the badge; the text is still updated.
						if (cartNum > 0) {
							counttv.setVisibility(View.VISIBLE);
						} else {
							counttv.setVisibility(View.GONE);
						}
						counttv.setText(String.valueOf(cartNum));
					}
				}
			});
		}
	}

	@Override
	protected void onStart() {
		// The countdown service is started on every onStart, before super.onStart.
		Intent intent = new Intent(this, CountDownService.class);
		startService(intent);
		super.onStart();
	}

	private void initSlidingMenu() {
		setBehindContentView(R.layout.slidingmenu_behind);
		// set SlidingMenu
		mSm = getSlidingMenu();
		mSm.setMode(SlidingMenu.RIGHT);
		mSm.setShadowWidthRes(R.dimen.shadow_width);
		mSm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		// With this touch mode, swipes on the main content do not open the menu; onClick toggles
		// it from the search_menu button.
		mSm.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		mSm.setShadowDrawable(R.drawable.slidingmenu_shadow);
		// A scale of zero keeps the menu layer still while the content slides over it.
		mSm.setBehindScrollScale(0.0f);
	}

	private void initCatSearchList() {
		// The adapter is created below, after the request is issued; the callback fills it once
		// the topic list arrives.
		getApiService().getTopicList("0", "all", new AbstractApiCallBack<SortModel>() {


			@Override
			public void loadDataCompleted(JsonModel<SortModel> result) {
				List<SortModel> sortList = result.getList();
				if (sortList != null && sortList.size() > 0) {
					@SuppressWarnings("rawtypes")
					Comparator comparator = new Comparator<SortModel>() {

						@Override
						public int compare(SortModel lhs, SortModel rhs) {
							String lpinyin = lhs.getSortLetters();
							String rpinyin = rhs.getSortLetters();
							// Non-null letters compare as strings, so "A" sorts before "B"; a pair
							// with a null letter compares as equal.
							if (lpinyin != null && rpinyin != null) {
								return lpinyin.compareTo(rpinyin);
							} else {
								return 0;
							}

						}
					};
					Collections.sort(sortList, comparator);
					mSortAdapter.updateListView(sortList);
				}
			}

			@Override
			public void failed(int code, String message) {

			}

		});
		mSortAdapter = new SortAdapter(this, new ArrayList<SortModel>());
		mCatListView.setAdapter(mSortAdapter);
		mCatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				MobclickAgent.onEvent(PortalActivity.this, "HomePageSort_SessionName_click_id");
				SortModel sortModel = (SortModel) mSortAdapter.getItem(position);
				TopicModel topicModel = new TopicModel();
				topicModel.setTopicId(sortModel.getTopicid());
				topicModel.setTitle(sortModel.getName());
				Bundle bundle = new Bundle();
				bundle.putParcelable("topic_key", topicModel);
				openActivity(GoodsListActivity.class, bundle);
			}
		});

		mSideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				if (mSortAdapter != null) {
					MobclickAgent.onEvent(PortalActivity.this, "HomePageSort_Navigationbar_click");
					// Jumps to the first row for the touched letter's first character; -1 means no
					// row starts with it, so the list stays where it is.
					int position = mSortAdapter.getPositionForSection(s.charAt(0));
					if (position != -1) {
						mCatListView.setSelection(position);
					}
				}
			}
		});

	}

	private void initBannerViewPager() {
		// 存放图片
		mBannerPagerAdapter = new BannerPagerAdapter(new ArrayList<>(), getLayoutInflater());

		mBannerViewPager.setOffscreenPageLimit(0);
		mBannerViewPager.setAdapter(mBannerPagerAdapter);
		mBannerIndicator.setViewPager(mBannerViewPager);
	}

	//商品图片赋值
	public void getBannerDatas() {
		getApiService().getSlide(new AbstractApiCallBack<SlideModel>() {

			@Override
			public void failed(int code, String message) {

			}

			@Override
			public void loadDataCompleted(JsonModel<SlideModel> result) {
				// Replaces the slide list, then notifies so the pager and its indicator redraw
				// with the new count.
				mBannerPagerAdapter.updateItem((ArrayList) result.getList());
				mBannerPagerAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * 轮播之
	 */
	private void advanceBanner() {
		// Steps forward and wraps by subtracting the page count: with 4 slides, 3 becomes 4, which
		// exceeds 3, so it drops back to 0.
		bannerPosition.incrementAndGet();
		if (bannerPosition.get() > (mBannerPagerAdapter.getCount() - 1)) {
			bannerPosition.getAndAdd(-mBannerPagerAdapter.getCount());
		}
		// The sleep runs on the banner thread and sets the 3-second interval between pages.
		SystemClock.sleep(3000);
	}

	private void initAboveViewPager() {
		mAbovePagerAdapter = new ActivityPagerAdapter(this);
		mAboveViewPager.setAdapter(mAbovePagerAdapter);
		mAboveViewPager.setOffscreenPageLimit(4);
		mAboveIndicator.setViewPager(mAboveViewPager);
		MobclickAgent.onEvent(this, "HomePage_Tag_click_id");
	}

	public View getBodyView() {
		return mViewPagerLayout;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_menu:
			mSm.toggle(true);
			MobclickAgent.onEvent(this, "HomePage_Sort_click");
			break;
		case R.id.personal_img:
			openActivity(MyInfoActivity.class);
			MobclickAgent.onEvent(this, "HomePage_Mine_click");
			break;
		case R.id.cart_img:
			openActivity(ShoppingCartActivity.class);
			MobclickAgent.onEvent(this, "HomePage_Trade_click");
			break;
		}
	}

	@Override
	public void countDown(long count) {
		if (!getMyApplication().hasLogin()) {
			if (count > 0) {
				counttv.setVisibility(View.VISIBLE);
				counttv.setText(count + "");
			} else {
				counttv.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onPause() {

		// Tags are sent on the first pause only; the flag is cleared first, so later pauses skip
		// it.
		if (needSetTags) {
			needSetTags = false;
			setter.setAPPTags();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		NEED_POSTER_VISIBLE = false;// 关闭海报
		// Stops the banner loop; the thread exits after its current sleep ends.
		isStop = true;
		if (isReceiverRegistered) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		}
		super.onDestroy();
	}

	/**
	 * Accepts only MESSAGE_RECEIVED_ACTION and passes its extras string to the same handler used
	 * for launch intents.
	 */
	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
				String extras = intent.getStringExtra("extras");
				handPushMessage(extras);
			}
		}
	}
}
