/*
 * Shows one goods item on a two-screen page: the upper screen holds the image banner, prices,
 * attribute rows, SKU buttons and a sale countdown, and the lower screen holds a WebView with
 * further details. onCreate binds the views and starts the goods-info request. Its callback fills
 * the views, builds and checks the SKU buttons, starts the countdown and only then sets up the
 * WebView. The checked-SKU listener keeps mVid and the shown price in step, and the add-to-cart
 * click reads mVid. Logged-in adds go to the server cart and logged-out adds to the local-cart
 * update; each success shows a toast and posts START_ANIMATION to mHandler.
 */
package com.selbeno.mall.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.selbeno.app.R;

import com.selbeno.mall.activity.base.BaseFragmentActivity;
import com.selbeno.mall.api.AbstractApiCallBack;
import com.selbeno.mall.entity.JsonModel;
import com.selbeno.mall.entity.LocalCart;
import com.selbeno.mall.entity.OrderEntity;
import com.selbeno.mall.helper.SelbenoUtils;
import com.selbeno.mall.service.CountDownService;
import com.selbeno.mall.view.DetailView;
import com.selbeno.mall.view.FlowRadioGroup;
import com.selbeno.mall.view.indicator.PageIndicator;
import com.github.kevinsawicki.wishlist.Toaster;
import com.github.kevinsawicki.wishlist.ViewUtils;
import com.koushikdutta.ion.Ion;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for its own views and as DetailView's pull and page-change listener,
 * so DetailView asks this activity whether each screen is scrolled to its edge.
 */
public class DetailActivity extends BaseFragmentActivity implements
		View.OnClickListener, DetailView.OnPullListener, DetailView.OnPageChangedListener
{

	/**
	 * This is the only message code mHandler handles, and both add-to-cart success paths send it.
	 */
	private static final int START_ANIMATION = 1000;
	private DetailView mLayout;
	private PageIndicator mBannerIndicator;
	private BannerPagerAdapter mBannerPagerAdapter;
	private ViewPager mBannerViewPager;
	private TextView mGoodsName;
	private TextView mPrice;
	private TextView mDiscount;
	private TextView mSalePrice;
	private TextView mGoodsTag;
	private TextView mCountdownTxt;
	private ScrollView mHeader;
	private ScrollView mFooter;
	private RelativeLayout mHeaderContent;
	/**
	 * Filled from the reply's goods_id, while mTopicGoodsId comes from the intent extras; a cart
	 * item carries both.
	 */
	private String mGoodsId;
	/**
	 * Stays null until the goods-info reply has been parsed up to the point where it is built.
	 */
	private OrderEntity mOrderEntity;
	private LinearLayout mFooterContent;
	private ImageView mBrand;
	private String mTopicGoodsId;
	/**
	 * Stays 0 unless the reply has show_time_type. It decides whether the add button starts
	 * disabled and what the countdown does when it finishes.
	 */
	private int mShowType;
	private NetworkInfo networkInfo;
	private String goodsTitle;
	private String goodsPicUrl;
	private WebView mWebView;
	/**
	 * Holds either wifi_intro or no_wifi_intro from the reply, whichever matches the network type.
	 */
	private String moreDetailsUrl;
	private LinearLayout mAttrLayout;
	private FlowRadioGroup mFlowRadioGroup;
	/**
	 * Holds the variant id of the checked SKU button. It stays null while no button has been
	 * checked, and it is sent as the goods attribute when adding to the cart.
	 */
	private String mVid;
	/**
	 * Shows the cart badge count.
	 */
	private TextView counttv;
	private ImageView mAnimImageView;
	/**
	 * Loaded afresh on each add-to-cart click, before the request is sent, so mHandler always has
	 * an animation to play when the reply arrives.
	 */
	private Animation mAnimation;
	private CountDownTimer mCountDownTimer;
	/**
	 * Keeps the last custom toast so that showToast can cancel it before showing the next one.
	 */
	Toast mToast;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);
		mLayout = (DetailView) findViewById(R.id.tblayout);
		// Both listeners must be in place before any touch reaches DetailView, since it calls back
		// into this activity.
		mLayout.setOnPullListener(this);
		mLayout.setOnContentChangeListener(this);

		mHeader = (ScrollView) findViewById(R.id.header);
		mFooter = (ScrollView) findViewById(R.id.footer);

		// The first child of each ScrollView is its content, and the scroll-edge checks compare
		// against that content's height.
		mHeaderContent = (RelativeLayout) mHeader.getChildAt(0);
		mFooterContent = (LinearLayout) mFooter.getChildAt(0);

		// initControl has to run first, because initHttp sets a listener on mFlowRadioGroup and
		// its callback writes to the views bound here.
		initControl();
		initHttp();

		mAnimImageView = (ImageView) findViewById(R.id.cart_anim_icon);

		ConnectivityManager connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		networkInfo = connectMgr.getActiveNetworkInfo();
	}

	/**
	 * Sets up the WebView of the lower screen. It loads a page only when the intent has extras and
	 * moreDetailsUrl has been set.
	 */
	private void initSecondPage()
	{
		findViewById(R.id.topbar_back).setOnClickListener(this);
		mWebView = (WebView) findViewById(R.id.web_view);
		mWebView.getSettings().setJavaScriptEnabled(true);// 设置支持Javascript
		// 下面代码设置是否显示缩放工具
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && moreDetailsUrl != null)
		{
			((TextView)findViewById(R.id.topbar_title)).setText("商品详情");
			// moreDetailsUrl is filled in by the goods-info callback, which is the only caller of
			// this method. It stays null when that reply could not be parsed, and nothing loads.
			String url = moreDetailsUrl;
			if (!url.startsWith("http://"))
			{
				url = "http://" + url;
			}
			mWebView.loadUrl(url);

			// Every link clicked inside the page loads in this same WebView. Returning true tells
			// the WebView that the link has been handled here.
			mWebView.setWebViewClient(new WebViewClient()
			{
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					view.loadUrl(url);
					return true;
				}

				// Load errors are ignored, so a failed page simply stays blank.
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl)
				{
				}
			});
			mWebView.setWebChromeClient(new WebChromeClient()
			{
				@Override
				public void onProgressChanged(WebView view, int newProgress)
				{
					super.onProgressChanged(view, newProgress);
				}
			});
		}
	}

	/**
	 * Tells the pull listener whether the header is scrolled to its bottom. For example, with
	 * scrollY 600, a view height of 800 and content of 1400, 600 + 800 >= 1400 gives true.
	 */
	@Override
	public boolean headerFootReached(MotionEvent event)
	{
		return mHeader.getScrollY() + mHeader.getHeight() >= mHeaderContent
				.getHeight();
	}

	/**
	 * The footer counts as at its top only when its scroll offset is exactly 0.
	 */
	@Override
	public boolean footerHeadReached(MotionEvent event)
	{
		return mFooter.getScrollY() == 0;
	}

	@Override
	public void onPageChanged(int page)
	{
		// The header and footer screens are logged by name. This only logs.
		switch (page)
		{
		case DetailView.SCREEN_HEADER:
			Log.e("tag", "SCREEN_HEADER");
			break;
		case DetailView.SCREEN_FOOTER:
			Log.e("tag", "SCREEN_FOOTER");
			break;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// The cart count is fetched on each resume while logged in, so the badge follows cart
		// changes made on other screens.
		if (getMyApplication().hasLogin())
		{
			getApiService().getCartNumber(
					new AbstractApiCallBack<JSONObject>()
					{
						@Override
						public void loadDataCompleted(
								JsonModel<JSONObject> result)
						{
							JSONObject data = result.getT().optJSONObject(
									"data");
							if (data != null)
							{
								int cartNum = data
										.optInt("cart_goods_number");
								// Only a count above 0 shows the badge, though the text is set in
								// both cases.
								if (cartNum > 0)
								{
									counttv.setVisibility(View.VISIBLE);
								}
								else
								{
									counttv.setVisibility(View.GONE);
								}
								counttv.setText(String.valueOf(cartNum));
							}
						}

						@Override
						public void failed(int code, String message)
						{
						}
					});
		}
		
	}

	@Override
	protected void onDestroy()
	{
		// The sale countdown stops with the page, so it no longer updates its views.
		if (mCountDownTimer != null)
		{
			mCountDownTimer.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onStart()
	{
		// The count-down service is started on each start of the activity; starting a service that
		// is already running only delivers another start command.
		Intent intent = new Intent(this, CountDownService.class);
		startService(intent);
		super.onStart();
	}

	/**
	 * Reads the intent extras, so the launching intent must carry them. The checked-SKU listener
	 * is attached before the request is sent, so the check(0) in the reply callback triggers it.
	 */
	private void initHttp()
	{
		Bundle bundle = getIntent().getExtras();
		String topicId = bundle.getString("topic_id");
		mTopicGoodsId = bundle.getString("goods_id");
		goodsTitle = bundle.getString("title");
		((TextView)findViewById(R.id.topbar_title)).setText("商品详情");
		findViewById(R.id.topbar_back).setOnClickListener(this);
		mFlowRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				// Each SKU button's id is set to its child index when it is built, so the checked
				// id doubles as the child index here.
				RadioButton checkedRdbtn = (RadioButton) group
						.getChildAt(checkedId);
				mVid = (String) checkedRdbtn.getTag(R.id.vid);
				String vprice = (String) checkedRdbtn.getTag(R.id.vprice);
				// The price is always the base price stored under R.id.oprice plus the variant
				// surcharge, so switching SKUs never stacks surcharges. For example, a base of
				// 99.0 with vprice "10" shows ￥109.00. A variant without a vprice adds nothing,
				// and goods without a base price keep the price text as it is.
				if (mSalePrice.getTag(R.id.oprice) != null)
				{
					double salePrice = (Double) ((mSalePrice.getTag(R.id.oprice)))
							+ (TextUtils.isEmpty(vprice) ? 0 : Double.valueOf(vprice));
					mSalePrice.setText("￥" + SelbenoUtils.getFormatPrice(String.valueOf(salePrice)));
					// The plain tag holds the price now shown, while the R.id.oprice tag keeps the
					// base price.
					mSalePrice.setTag(salePrice);
				}
				MobclickAgent.onEvent(DetailActivity.this,
						"GoodsDetail_Sku_click_id");
			}
		});

		// topic_id and goods_id from the extras select the goods. The failure callback does
		// nothing, so on failure the progress view stays up.
		getApiService().getGoodsInfo(topicId, mTopicGoodsId,
				new AbstractApiCallBack<JSONObject>()
				{

					@Override
					public void loadDataCompleted(JsonModel<JSONObject> result)
					{
						JSONObject data;
						try
						{
							// These visibility switches come before parsing, so the content shows
							// even when the reply has no data object.
							findViewById(R.id.pop_window_cart).setVisibility(
									View.VISIBLE);
							findViewById(R.id.btn_add_cart).setVisibility(
									View.VISIBLE);
							findViewById(R.id.progress_container_id)
									.setVisibility(View.GONE);
							findViewById(R.id.container_id).setVisibility(
									View.VISIBLE);
							// getJSONObject throws when data is missing, which skips the remaining
							// parsing and goes straight to the catch.
							data = result.getT().getJSONObject("data");
							if (data != null)
							{
								String goods_name = data
										.optString("goods_name");
								String logo_img = data
										.optString("logo_img");
								String goods_price = data
										.optString("goods_price");
								String market_price = data
										.optString("market_price");
								String goods_discount = data
										.optString("goods_discount");
								String goods_favourable = data
										.optString("goods_favourable");
								String remain_time = data
										.optString("remain_time");
								String show_time_type = data
										.optString("show_time_type");
								mGoodsId = data.optString("goods_id");

								// Wi-Fi gets the wifi_intro page and any other network gets the
								// no_wifi_intro page. networkInfo is read in onCreate, after this
								// request has been started.
								if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
								{
									moreDetailsUrl = data
											.optString("wifi_intro");
								}
								else
								{
									moreDetailsUrl = data
											.optString("no_wifi_intro");
								}

								// An empty field leaves the view's text from the layout unchanged.
								if (!TextUtils.isEmpty(goods_name))
								{
									mGoodsName.setText(goods_name);
								}

								if (!TextUtils.isEmpty(logo_img)
										&& logo_img.startsWith("http://"))
								{
									Ion.with(mBrand).load(logo_img);
								}
								if (!TextUtils.isEmpty(goods_price))
								{
									// Both tags get the base price, so the first SKU check adds
									// its surcharge to this value.
									mSalePrice.setTag(Double.valueOf(goods_price));
									mSalePrice.setTag(R.id.oprice, Double.valueOf(goods_price));
									mSalePrice.setText("￥"
											+ SelbenoUtils
													.getFormatPrice(goods_price));
								}
								if (!TextUtils.isEmpty(market_price))
								{
									mPrice.setText("￥"
											+ SelbenoUtils
													.getFormatPrice(market_price));
									// The market price is shown struck through, with anti-aliasing
									// on the paint.
									mPrice.getPaint().setFlags(
											Paint.STRIKE_THRU_TEXT_FLAG);
									mPrice.getPaint().setAntiAlias(true);
								}
								// The discount is hidden when it is empty or contains "10"; for
								// example, "8.5" is shown and "10" is hidden.
								if (!TextUtils.isEmpty(goods_discount)
										&& !goods_discount.contains("10"))
								{
									mDiscount.setText(goods_discount);
								}
								else
								{
									mDiscount.setVisibility(View.GONE);
								}
								if (!TextUtils.isEmpty(goods_favourable))
								{
									mGoodsTag.setText(goods_favourable);
								}
								if (!TextUtils.isEmpty(show_time_type))
								{
									mShowType = Integer.valueOf(show_time_type);
								}

								// With show type 1 the add button starts disabled, and only the
								// countdown's onFinish enables it again.
								if (mShowType == 1)
								{
									findViewById(R.id.btn_add_cart).setEnabled(false);
								}

								if (!TextUtils.isEmpty(remain_time))
								{
									// remain_time is in seconds and is turned into milliseconds,
									// ticking once a second. For example, "90" runs 90000 ms over
									// about 90 ticks. The timer is kept so that onDestroy can
									// cancel it.
									mCountDownTimer = new MyCountDownTimer(
											Long.valueOf(remain_time) * 1000, 1000).start();
								}

								// Each entry of "only" becomes one row that reads "name:" followed
								// by its values, each with a trailing space. For example, values A
								// and B give "A B ".
								JSONArray only = data
										.optJSONArray("only");
								if (only != null && only.length() > 0)
								{
									for (int i = 0; i < only.length(); i++)
									{
										String name = only.getJSONObject(i)
												.optString("name");
										String value = "";
										JSONArray only_props = only
												.getJSONObject(i).optJSONArray(
														"only_props");
										if (only_props != null
												&& only_props.length() > 0)
										{
											for (int j = 0; j < only_props
													.length(); j++)
											{
												value += only_props
														.getJSONObject(j)
														.optString("value")
														+ " ";
											}
										}
										View view = LayoutInflater.from(
												DetailActivity.this).inflate(
												R.layout.layout_goods_attr,
												null);
										((TextView) (view
												.findViewById(R.id.goods_attr_name)))
												.setText(name + ":");
										if (value != null)
											((TextView) (view
													.findViewById(R.id.goods_attr_value)))
													.setText(value);
										// Each attribute row is given the full width and a fixed
										// height of 48dp.
										view.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
												ViewGroup.LayoutParams.MATCH_PARENT,
												ViewUtils.dip2px(
														DetailActivity.this, 48)));
										mAttrLayout.addView(view);
									}
								}

								// The order entity of a logged-out add. Its goods fields, prices
								// included, are set again from the UpdateLocalCart reply, so an
								// empty price, discount or market price here does no harm.
								mOrderEntity = new OrderEntity();
								// The creation time is stored in epoch milliseconds.
								mOrderEntity.setTime(new Date().getTime());
								mOrderEntity.setStatus(true);
								mOrderEntity.setSku("");
								mOrderEntity.setSalePrice(goods_price);
								mOrderEntity.setCount(1);
								mOrderEntity.setDiscount(goods_discount);
								mOrderEntity.setGoodsId(mGoodsId);
								mOrderEntity.setTopicGoodsId(mTopicGoodsId);
								mOrderEntity.setPrice(market_price);
								mOrderEntity.setName(goods_name);

								JSONArray gallery = data
										.optJSONArray("gallery");
								// Each gallery entry's img_original becomes a banner page, and the
								// first image also becomes the order's image.
								if (gallery != null && gallery.length() > 0)
								{
									String[] datas = new String[gallery
											.length()];
									for (int i = 0; i < gallery.length(); i++)
									{
										datas[i] = gallery.optJSONObject(i)
												.optString(
														"img_original");
									}
									initBannerViewPager(datas);
									if (mOrderEntity != null)
									{
										mOrderEntity.setImage(datas[0]);
									}
								}

								// Every radio group's values go into the single FlowRadioGroup, so
								// only one button can be checked across all of them.
								JSONArray radio = data
										.optJSONArray("radio");
								if (radio != null && radio.length() > 0)
								{
									for (int i = 0; i < radio.length(); i++)
									{
										JSONArray radioPros = radio
												.getJSONObject(i).optJSONArray(
														"radio_props");
										if (radioPros != null
												&& radioPros.length() > 0)
										{
											for (int j = 0; j < radioPros
													.length(); j++)
											{
												String value = radioPros
														.optJSONObject(j)
														.optString(
																"value");

												String vid = radioPros
														.optJSONObject(j)
														.optString(
																"vid");

												String vprice = radioPros
														.optJSONObject(j)
														.optString(
																"vprice");
												LayoutInflater inflater = LayoutInflater
														.from(DetailActivity.this);

												// For example, a first group with two values and a
												// second group with three give ids 0 and 1, then 2,
												// 3 and 4.
												RadioButton skuBtn = (RadioButton) inflater
														.inflate(
																R.layout.layout_goods_sku,
																null);
												// This id is the button's index in the group over
												// every attribute group, later used as a child
												// index by the checked listener and by check(0).
												skuBtn.setId(mFlowRadioGroup.getChildCount());
												skuBtn.setText(value);
												skuBtn.setTag(R.id.vid, vid);
												skuBtn.setTag(R.id.vprice, vprice);
												skuBtn.setPadding(
														ViewUtils.dip2px(
																DetailActivity.this,
																16),
														ViewUtils.dip2px(
																DetailActivity.this,
																6),
														ViewUtils
																.dip2px(
																		DetailActivity.this,
																		16),
														ViewUtils.dip2px(
																DetailActivity.this,
																6));
												mFlowRadioGroup.addView(skuBtn);
											}
										}
									}
									// This checks the button whose id is 0, the first value of the
									// first props list. That runs the checked listener, so a variant
									// id and its price are set before any add-to-cart.
									mFlowRadioGroup.check(0);
								}
								else
								{
									// With no radio data, the SKU group is hidden and mVid stays
									// null.
									findViewById(R.id.goods_sku).setVisibility(
											View.GONE);
								}
							}
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
						// This runs after parsing whether or not it threw, so the WebView is set
						// up once per reply, with or without a URL.
						initSecondPage();
					}

					@Override
					public void failed(int code, String message)
					{
					}
				});

	}

	/**
	 * Binds the upper-screen views. Only the personal and cart icons get this activity as their
	 * click listener here; the back button gets it in initHttp and initSecondPage.
	 */
	private void initControl()
	{
		mAttrLayout = (LinearLayout) findViewById(R.id.layout_attr);
		mFlowRadioGroup = (FlowRadioGroup) findViewById(R.id.goods_sku);
		mBannerViewPager = (ViewPager) findViewById(R.id.banner_pager);
		mBannerIndicator = (PageIndicator) findViewById(R.id.banner_indicator);
		mGoodsName = (TextView) findViewById(R.id.txt_name);
		mBrand = (ImageView) findViewById(R.id.img_brand);
		mSalePrice = (TextView) findViewById(R.id.txt_sale_price);
		mPrice = (TextView) findViewById(R.id.txt_price);
		mDiscount = (TextView) findViewById(R.id.txt_discount);
		mGoodsTag = (TextView) findViewById(R.id.txt_tag);
		mCountdownTxt = (TextView) findViewById(R.id.goods_list_countdown);
		counttv = (TextView) findViewById(R.id.countdown_count);

		final View personimg = findViewById(R.id.personal_img);
		personimg.setOnClickListener(this);

		findViewById(R.id.cart_img).setOnClickListener(this);

	}

	private void initBannerViewPager(String[] datas)
	{
		mBannerPagerAdapter = new BannerPagerAdapter(datas, getLayoutInflater());
		// ViewPager raises any offscreen limit below 1 to 1.
		mBannerViewPager.setOffscreenPageLimit(0);
		mBannerViewPager.setAdapter(mBannerPagerAdapter);
		mBannerIndicator.setViewPager(mBannerViewPager);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.img_brand:
			MobclickAgent.onEvent(this, "GoodsDetail_BrandLogo_click_id");
			break;
		case R.id.more_details:
			// Scrolls the page toward the details screen.
			mLayout.startScroll(true);
			break;
		// The cart item carries both goods ids and, once a SKU has been checked, its variant id as
		// the only attribute.
		case R.id.btn_add_cart:
			LocalCart item = new LocalCart();
			item.setGoodsId(mGoodsId);
			item.setTopicGoodsId(mTopicGoodsId);
			if (mVid != null)
			{
				item.setGoodsAttr(new String[] { mVid });
			}

			mAnimation = AnimationUtils.loadAnimation(this, R.anim.cart_anim);

			// Logged-in users add to the server cart with number, selected and valid flags of "1".
			// Everyone else goes through the local-cart update.
			if (getMyApplication().hasLogin())
			{
				item.setNumber("1");
				item.setSelected("1");
				item.setValid("1");
				addToCart(item);
			}
			else
			{
				updateLocalCart(item);
			}
			MobclickAgent.onEvent(DetailActivity.this, "GoodsDetail_Buy_click");
			break;
		case R.id.topbar_back:
			this.finish();
			MobclickAgent.onEvent(DetailActivity.this, "GoodsDetail_Back_click");

			break;
		case R.id.personal_img:
			openActivity(MyInfoActivity.class);
			MobclickAgent.onEvent(DetailActivity.this, "GoodsDetail_Mine_click");

			break;
		case R.id.cart_img:
			openActivity(ShoppingCartActivity.class);
			MobclickAgent.onEvent(DetailActivity.this, "GoodsDetail_Trade_click");
			break;
		}
	}

	private void addToCart(LocalCart item)
	{
		// Sends a one-item array with null as the second argument.
		getApiService()
				.addToCart(new LocalCart[] { item }, null,
						new AbstractApiCallBack<JSONObject>()
						{

							@Override
							public void loadDataCompleted(
									JsonModel<JSONObject> result)
							{
								JSONObject jsonObject;
								try
								{
									jsonObject = result.getT().optJSONObject(
											"data");
									JSONArray error_goods = jsonObject
											.optJSONArray("error_goods");
									// Only the first error's message is shown, and the add button
									// is then disabled.
									if (error_goods != null
											&& error_goods.length() > 0)
									{
										String msg = error_goods
												.getJSONObject(0).optString(
														"message");
										SelbenoUtils.showCustomToast(
												DetailActivity.this, msg);
										findViewById(R.id.btn_add_cart)
												.setEnabled(false);
									}
									else
									{
										showToast(DetailActivity.this,
												"成功加入购物车");
										mHandler.sendMessage(mHandler.obtainMessage(START_ANIMATION));
									}

									int num = jsonObject
											.optInt("cart_goods_number");
									// The badge is updated only for a non-zero count, so a count
									// of 0 leaves it as it was.
									if (num != 0)
									{
										counttv.setVisibility(View.VISIBLE);
										counttv.setText(String.valueOf(num));
									}
								} catch (JSONException e)
								{
									e.printStackTrace();
								}
							}

							@Override
							public void failed(int code, String message)
							{
								SelbenoUtils.showCustomToast(
										DetailActivity.this, message);
								// On failure code 110 the login screen opens and the application's
								// logout runs; every failure first shows its message.
								if (code == 110)
								{
									openActivity(LoginActivity.class);
									getMyApplication().logout();
								}
							}
						});
	}

	/**
	 * Sends the item to the local-cart update. Only the reply's first data entry is read, and it
	 * is used only when it has a non-empty store value.
	 */
	private void updateLocalCart(final LocalCart item)
	{
		getApiService().updateLocalCart(new LocalCart[] { item },
				new AbstractApiCallBack<JSONObject>()
				{
					@Override
					public void loadDataCompleted(JsonModel<JSONObject> result)
					{
						JSONArray datas, attr_id;
						try
						{
							datas = result.getT().optJSONArray("data");
							if (datas != null)
							{
								JSONObject data = datas.optJSONObject(0);
								String storeStr = data.optString("store");
								if (!TextUtils.isEmpty(storeStr))
								{
									int store = Integer.valueOf(data.optString("store"));
									int isOnSale = Integer.valueOf(data.optString("is_on_sale"));
									// The goods must have is_on_sale 1 and a store above 0. A
									// store of 0 or less disables the add button, and any other
									// sale flag only shows a message.
									if (isOnSale == 1)
									{
										if (store > 0)
										{

											// These fields overwrite what the goods-info callback
											// put into the order entity, so the server's values
											// are the ones passed on.
											mOrderEntity.setGoodsId(data.optString("goods_id"));
											mOrderEntity.setTopicGoodsId(data.optString("topic_goods_id"));
											mOrderEntity.setImage(data.optString("goods_img"));
											mOrderEntity.setPrice(data.optString("market_price"));
											mOrderEntity.setSku(data.optString("attr_info"));
											mOrderEntity.setSalePrice(data.optString("price"));
											mOrderEntity.setDiscount(data.optString("goods_discount"));
											mOrderEntity.setName(data.optString("goods_name"));
											mOrderEntity.setChecked("1");
											mOrderEntity.setValid("1");

											attr_id = data.optJSONArray("attr_id");
											if (attr_id != null && attr_id.length() > 0)
											{
												String attr = attr_id.getString(0);
												mOrderEntity.setAttr(attr);
											}
											// A checked SKU's variant id replaces the first
											// attr_id from the reply.
											if (mVid != null)
											{
												mOrderEntity.setAttr(mVid);
											}
											// The order entity goes to the count-down service only
											// when both it and the order are non-null; otherwise
											// no reset call is made, though the toast and
											// animation still run.
											if (mCountDownRemoteService != null && mOrderEntity != null)
											{
												mCountDownRemoteService.reset(mOrderEntity);
											}
											showToast(DetailActivity.this, "成功加入购物车");
											mHandler.sendMessage(mHandler.obtainMessage(START_ANIMATION));
										}
										else
										{
											SelbenoUtils.showCustomToast(DetailActivity.this, "库存不足");
											findViewById(R.id.btn_add_cart).setEnabled(false);
										}
									}
									else
									{
										SelbenoUtils.showCustomToast(DetailActivity.this,"商品已下架");
									}
								}
							}
						} catch (RemoteException e1)
						{
							// Both remote and JSON errors are reported through the analytics error
							// report rather than shown to the user.
							MobclickAgent.reportError(DetailActivity.this, e1);
						} catch (JSONException e1)
						{
							MobclickAgent.reportError(DetailActivity.this, e1);
						}
					}

					@Override
					public void failed(int code, String message)
					{
						Toaster.showLong(DetailActivity.this, message);
					}
				});
	}

	/**
	 * Serves one ImageView per image URL. Tapping a page opens the full image viewer with every
	 * URL and that page's position.
	 */
	public class BannerPagerAdapter extends PagerAdapter
	{
		private String[] mDatas;
		private LayoutInflater mInflater;

		public BannerPagerAdapter(String[] datas, LayoutInflater inflater)
		{
			this.mDatas = datas;
			this.mInflater = inflater;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position)
		{
			ImageView imageView = new ImageView(mInflater.getContext());
			imageView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			imageView.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					ViewPagerActivity
							.startActivity(DetailActivity.this, mDatas, position);
					MobclickAgent.onEvent(DetailActivity.this,
							"GoodsDetail_GoodsPicture_click_id");
				}
			});
			// Each image is loaded at a 220dp square, centre-cropped, with a placeholder until it
			// arrives.
			Ion.with(imageView)
					.placeholder(R.drawable.default_banner)
					.resize(ViewUtils.dip2px(container.getContext(), 220),
							ViewUtils.dip2px(container.getContext(), 220))
					.centerCrop().crossfade(true).load(mDatas[position]);
			container.addView(imageView, 0);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView((View) object);
		}

		@Override
		public int getCount()
		{
			return mDatas.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			// A page counts as its own key, since instantiateItem returns the ImageView itself.
			return view.equals(object);
		}
	}

	/**
	 * Drives the countdown text from the remaining time and the show type, and on finish changes
	 * the add button's state to match.
	 */
	class MyCountDownTimer extends CountDownTimer
	{
		public MyCountDownTimer(long millisInFuture, long countDownInterval)
		{
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish()
		{
			// Show type 1 enables the add button; types 2 and 3 mark the sale as ended and disable
			// it; any other type leaves both views unchanged.
			switch (mShowType)
			{
			case 1:
				mCountdownTxt.setText("已开始");
				findViewById(R.id.btn_add_cart).setEnabled(true);
				break;
			case 2:
			case 3:
				mCountdownTxt.setText("已结束");
				((Button) (findViewById(R.id.btn_add_cart))).setText("已结束");
				findViewById(R.id.btn_add_cart).setEnabled(false);
				break;
			}
		}

		@Override
		public void onTick(final long millisUntilFinished)
		{
			// runOnUiThread runs the update at once when it is already on the UI thread, so the
			// text changes within the same tick.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (mCountdownTxt != null)
					{
						mCountdownTxt.setText(SelbenoUtils.getRemainTimeWithCountDown(millisUntilFinished,mShowType));
					}
				}
			});
		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * too.
	 */
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{

			case START_ANIMATION:
				// The icon is shown for the length of the animation, and the end listener hides it
				// again.
				mAnimation.setAnimationListener(new Animation.AnimationListener()
				{
					@Override
					public void onAnimationStart(Animation animation)
					{

					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{

					}

					@Override
					public void onAnimationEnd(Animation animation)
					{
						mAnimImageView.setVisibility(View.INVISIBLE);
					}
				});
				mAnimImageView.setVisibility(View.VISIBLE);
				mAnimImageView.startAnimation(mAnimation);
				break;
			}
		}

	};

	@Override
	public void onBackPressed()
	{
		// The activity closes only when startScroll(false) returns true; otherwise the back press
		// is consumed.
		if (mLayout.startScroll(false))
		{
			super.onBackPressed();
		}
	}

	@Override
	public void countDown(long count)
	{
		// This applies only when logged out, showing the local cart's goods count on the badge and
		// hiding it at zero or below.
		if (!getMyApplication().hasLogin())
		{
			if (count > 0)
			{
				counttv.setVisibility(View.VISIBLE);
				counttv.setText(String.valueOf(count));
			}
			else
			{
				counttv.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Cancels any earlier toast first, so that repeated adds replace the message instead of
	 * queueing it. The custom layout is shown centred for a short time, and a null context does
	 * nothing.
	 */
	public void showToast(Context context, String text)
	{
		if (context != null)
		{
			if (mToast != null)
				mToast.cancel();
			View toastRoot = LayoutInflater.from(context).inflate(
					R.layout.dialog_fragment_toast, null);
			TextView tipTextView = (TextView) toastRoot
					.findViewById(R.id.txt_toast);
			tipTextView.setText(text);
			mToast = new Toast(context);
			mToast.setView(toastRoot);
			mToast.setGravity(Gravity.CENTER, 0, 0);
			mToast.setDuration(Toast.LENGTH_SHORT);
			mToast.show();
		}
	}
}
