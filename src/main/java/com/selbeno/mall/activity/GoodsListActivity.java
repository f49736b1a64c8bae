/*
 * Shows the goods of one topic, taken from the intent, as a grid. Each reload fetches page 1, and
 * a further page is appended when the last item comes into view. A right-side sliding menu lists
 * filter options fetched for the same topic. Tapping an option stores its id as a category or
 * attribute id, chosen by the prefix found in the filter response, then reloads page 1. The page
 * counter, the two filter ids and the prefix are shared by these requests. The cart badge is
 * filled from the server for logged-in users and from countDown otherwise.
 */
package com.selbeno.mall.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.selbeno.app.R;

import com.selbeno.mall.activity.base.BaseSlidingFragmentActivity;
import com.selbeno.mall.api.AbstractApiCallBack;
import com.selbeno.mall.entity.GoodsModel;
import com.selbeno.mall.entity.JsonModel;
import com.selbeno.mall.entity.TopicModel;
import com.selbeno.mall.helper.SelbenoUtils;
import com.selbeno.mall.service.CountDownService;
import com.selbeno.mall.view.slidingmenu.SlidingMenu;
import com.github.kevinsawicki.wishlist.SingleTypeAdapter;
import com.github.kevinsawicki.wishlist.Toaster;
import com.github.kevinsawicki.wishlist.ViewUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.koushikdutta.ion.Ion;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品列表
 * 
 */
public class GoodsListActivity extends BaseSlidingFragmentActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	private ImageView mPersonalImg;
	private ImageView mCartImg;

	/**
	 * 购物车数量
	 */
	private TextView counttv;

	/** 列表页主题 */
	private TopicModel mTopicModel;
	private PullToRefreshGridView mGoodsGridView;

	/**
	 * Number of the last page loaded. doPullDown resets it to 1 and doPullUp raises it by one only
	 * when its response arrives.
	 */
	private int mPage = 0;

	/**
	 * 商品列表适配器*
	 */
	private GoodsAdapter mGoodsAdapter;
	/**
	 * Feeds the filter list in the sliding menu, backed by filterItems.
	 */
	private CategoryAdapter categoryAdapter;
	/**
	 * 分类名称
	 */
	private TextView filterNameTv;
	/**
	 * 分类选项列表
	 */
	private ListView categoryList;
	/**
	 * sliding
	 */
	private SlidingMenu mSm;

	/** 倒计时 */
	private TextView mCountdownTxt;

	/**
	 * Pairs of {id, display value}. A row's position in categoryList is its index here, which is
	 * how a tapped row is turned back into an id.
	 */
	private List<String[]> filterItems = new ArrayList<String[]>();

	/**
	 * 选择效果
	 */
	private String filterCatid = "0";
	/**
	 * Both ids start at "0" and are sent with every goods request. A filter tap changes only the
	 * one that matches filterFlag.
	 */
	private String filterAttrid = "0";
	/** 筛选字段前缀: cat_、attr_ 或空 */
	private String filterFlag = "";
	/**
	 * Show-time type from the last page-1 response. "3" shows the ended text, and any other value
	 * is parsed as an int for SelbenoUtils.getRemainTime.
	 */
	private String mShowType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The sliding menu is set up before setContentView. initControl must run before
		// initListView and initCategorys because both use mGoodsGridView. initCategorys also needs
		// mTopicModel, which initListView reads from the intent; without one the screen closes.
		initSlidingMenu();
		setContentView(R.layout.activity_goods_list);
		initControl();
		initListView(savedInstanceState);
		if (mTopicModel != null) {
			initCategorys();
		}
		// These lines run even after initListView has called finish(), because finish does not end
		// onCreate early.
		mPersonalImg = (ImageView) findViewById(R.id.personal_img);
		counttv = (TextView) findViewById(R.id.countdown_count);
		mCartImg = (ImageView) findViewById(R.id.cart_img);
		mCartImg.setOnClickListener(this);
		mPersonalImg.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// For guests the badge is driven by countDown instead, which in turn ignores logged-in
		// users.
		if (getMyApplication().hasLogin()) {
			getApiService().getCartNumber(
					new AbstractApiCallBack<JSONObject>() {
						@Override
						public void failed(int status, String msg) {
						}

						@Override
						public void loadDataCompleted(
								JsonModel<JSONObject> result) {
							JSONObject dataObject = result.getT().optJSONObject("data");
							if (dataObject == null) {
								return;
							}
							// optInt yields 0 when the key is absent. For example, 3 shows the
							// badge with "3", while 0 hides it even though the text is set to "0".
							int cartNum = dataObject.optInt("cart_goods_number");
							if (cartNum > 0) {
								counttv.setVisibility(View.VISIBLE);
							} else {
								counttv.setVisibility(View.GONE);
							}
							counttv.setText(String.valueOf(cartNum));
						}
					});
		}
	}

	@Override
	protected void onStart() {
		// Runs on every onStart, and starting a running service delivers another start request to
		// it.
		Intent intent = new Intent(this, CountDownService.class);
		startService(intent);
		super.onStart();
	}

	/**
	 * 分类控制
	 */
	private void initCategorys() {
		filterNameTv = (TextView) findViewById(R.id.filter_name);
		categoryList = (ListView) findViewById(R.id.category_list);
		categoryAdapter = new CategoryAdapter(GoodsListActivity.this,
				R.layout.list_item_category);
		categoryList.setAdapter(categoryAdapter);
		// Paging through doPullUp is wired only here, so further pages load only when a topic
		// exists and this method has run.
		mGoodsGridView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

					@Override
					public void onLastItemVisible() {
						doPullUp();
					}
				});
		getApiService().getTopicFilter(mTopicModel.getTopicId(),
				new AbstractApiCallBack<JSONObject>() {

					@Override
					public void failed(int status, String msg) {
						Toaster.showLong(GoodsListActivity.this, msg);
					}

					@Override
					public void loadDataCompleted(JsonModel<JSONObject> result) {
						try {
							JSONObject dataObject = result.getT().getJSONObject(
									"data");
							// The checks run in order and a later key overrides an earlier one. A
							// response holding both "filter_cat_list" and "filter_list" ends with
							// the empty prefix. If none is present the flag keeps its earlier
							// value, and parseFilter's lookup fails inside its own catch.
							if (dataObject.has("filter_cat_list")) {
								filterFlag = "cat_";
							}
							if (dataObject.has("filter_attr_list")) {
								filterFlag = "attr_";
							}
							if (dataObject.has("filter_list")) {
								filterFlag = "";
							}
							parseFilter(filterFlag, dataObject);
							// filterItems is the same list that parseFilter appended to, passed to
							// the adapter as is.
							categoryAdapter.setItems(filterItems);
							categoryAdapter.notifyDataSetChanged();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
		categoryList
				.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						mSm.showContent();
						// With the empty prefix neither id changes, so the tap only reloads. With
						// "cat_" and row 2, filterCatid becomes filterItems.get(2)[0].
						if ("cat_".equals(filterFlag)) {
							filterCatid = filterItems.get(position)[0];
						}
						if ("attr_".equals(filterFlag)) {
							filterAttrid = filterItems.get(position)[0];
						}
						doPullDown();
					}
				});
	}

	/**
	 * Key names are built from the prefix. With "cat_" it reads "filter_cat_list", each group's
	 * "filter_cat_name" and "cat_list", and each entry's "cat_id" and "cat_value". With "" the
	 * keys become "filter_list", "filter_name", "list", "id" and "value". Each entry is appended
	 * to filterItems as {id, value}.
	 */
	private void parseFilter(String prefix, JSONObject dataObject) {
		JSONArray jsonArray;
		try {
			// If this key or a group's inner list is missing, the JSONException ends parsing, and
			// entries added before it stay in filterItems.
			jsonArray = dataObject.getJSONArray("filter_" + prefix + "list");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject listJsonObject = jsonArray.getJSONObject(i);
				String filterName = listJsonObject.optString("filter_" + prefix
						+ "name");
				// Set once per group, so with several groups the last group's name is the one
				// shown.
				filterNameTv.setText(filterName);

				JSONArray attrJsonArray = listJsonObject
						.getJSONArray(prefix + "list");
				for (int j = 0; j < attrJsonArray.length(); j++) {
					JSONObject attObject = attrJsonArray.getJSONObject(j);
					// optString gives "" for a missing value or id, and the entry is still added.
					String attr_value = attObject.optString(prefix + "value");
					String attr_id = attObject.optString(prefix + "id");
					// filterItems is only appended to here and is never cleared.
					filterItems.add(new String[] { attr_id, attr_value });
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expects the intent to carry extras. getExtras() is dereferenced before the topic is checked.
	 */
	private void initListView(Bundle savedInstanceState) {
		// 列表页主题
		mTopicModel = getIntent().getExtras().getParcelable("topic_key");
		// 当前主题为空
		if (mTopicModel == null) {
			finish();
		} else {
			ImageView sortImg = (ImageView) findViewById(R.id.topbar_action);
			sortImg.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_list_sort));
			sortImg.setOnClickListener(this);
			((TextView) findViewById(R.id.topbar_title))
					.setText(mTopicModel.getTitle());
			mCountdownTxt = (TextView) findViewById(R.id.goods_list_countdown);

			// Hidden until a page-1 response decides whether a countdown or the ended text should
			// show.
			findViewById(R.id.layout_countdown).setVisibility(View.GONE);
			// 初次初始化
			if (mGoodsAdapter == null) {
				mGoodsAdapter = new GoodsAdapter(GoodsListActivity.this,
						R.layout.list_item_goods);
			}
			mGoodsGridView.getRefreshableView().setAdapter(mGoodsAdapter);
			// 事件
			mGoodsGridView.getRefreshableView().setOnItemClickListener(this);
			// First load. It runs only when a topic exists, since the else branch is the only
			// caller here.
			doPullDown();
		}
	}

	private void initControl() {
		mGoodsGridView = (PullToRefreshGridView) findViewById(R.id.good_list);
		// 点击返回按钮触发事件
		findViewById(R.id.topbar_back).setOnClickListener(this);
	}

	/**
	 * 侧面 分类
	 */
	private void initSlidingMenu() {
		setBehindContentView(R.layout.slidingmenu_category);
		mSm = getSlidingMenu();
		mSm.setMode(SlidingMenu.RIGHT);
		mSm.setShadowWidthRes(R.dimen.shadow_width);
		mSm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		mSm.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		mSm.setShadowDrawable(R.drawable.slidingmenu_shadow);
		mSm.setBehindScrollScale(0.0f);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		// The clicked grid position indexes the adapter directly to pick the goods id and title
		// sent to DetailActivity.
		Bundle bundle = new Bundle();
		bundle.putString("topic_id", mTopicModel.getTopicId());
		bundle.putString("goods_id", mGoodsAdapter.getItem(position)
				.getGoodsId());
		bundle.putString("title", mGoodsAdapter.getItem(position)
				.getGoodsTitle());
		openActivity(DetailActivity.class, bundle);
		MobclickAgent.onEvent(GoodsListActivity.this,
				"GoodsList_GoodsPicture_click");
	}

	private void doPullDown() {
		// The assignment inside the call resets mPage before the request, so a following doPullUp
		// asks for page 2. Each page holds 12 items.
		getApiService().getTopicGoods(mTopicModel.getTopicId(),
				filterAttrid, filterCatid, (mPage = 1), 12,
				new AbstractApiCallBack<GoodsModel>() {
					@Override
					public void failed(int status, String msg) {
						mGoodsGridView.onRefreshComplete();
					}

					@Override
					public void loadDataCompleted(
							JsonModel<GoodsModel> result) {
						if (mGoodsGridView == null) {
							return;
						}
						mGoodsGridView.onRefreshComplete();
						mShowType = result.getT().getShowTimeType();
						// Otherwise the remaining time and mShowType must both be numeric strings,
						// or valueOf throws. A null from getRemainTime leaves the countdown row
						// hidden.
						if ("3".equals(mShowType)) {
							findViewById(R.id.layout_countdown).setVisibility(
									View.VISIBLE);
							mCountdownTxt.setText("已结束");
						} else {
							String time = SelbenoUtils.getRemainTime(
									Long.valueOf(result.getT().getRemainTime()),
									Integer.valueOf(mShowType));
							if (time != null) {
								findViewById(R.id.layout_countdown)
										.setVisibility(View.VISIBLE);
								mCountdownTxt.setText(time);
							}
						}
						GoodsModel.Goods[] goods = result.getT().getGoods();
						if (goods != null && goods.length > 0) {
							// A short first page is taken as the only page. For example, 7 goods
							// disable pulling, while 12 keep it on.
							if (goods.length < 12) {
								mGoodsGridView.setMode(PullToRefreshBase.Mode.DISABLED);
							}
							mGoodsAdapter.setItems(goods);
							mGoodsAdapter.notifyDataSetChanged();
						} else {
							// No goods for this filter: the previous filter's goods go too.
							mGoodsAdapter.setItems(new GoodsModel.Goods[0]);
							mGoodsAdapter.notifyDataSetChanged();
						}
					}
				});
	}

	private void doPullUp() {
		// Requests mPage + 1 without changing mPage first. From page 1 it asks for 2, and on
		// failure mPage stays, so the next attempt asks for the same page.
		getApiService().getTopicGoods(mTopicModel.getTopicId(),
				filterAttrid, filterCatid, mPage + 1, 12,
				new AbstractApiCallBack<GoodsModel>() {

					@Override
					public void loadDataCompleted(
							JsonModel<GoodsModel> result) {
						// Raised before the null check, so the counter moves even when the grid is
						// gone.
						mPage += 1;
						if (mGoodsGridView == null) {
							return;
						}
						mGoodsGridView.onRefreshComplete();
						GoodsModel.Goods[] goods = result.getT().getGoods();
						if (goods != null && goods.length > 0) {
							mGoodsAdapter.addItems(goods);
							mGoodsAdapter.notifyDataSetChanged();
						} else {
							// An empty page means the end was reached, so pulling is switched off.
							mGoodsGridView.setMode(PullToRefreshBase.Mode.DISABLED);
						}
					}

					@Override
					public void failed(int status, String msg) {
						mGoodsGridView.onRefreshComplete();
					}
				});
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topbar_back:
			finish();
			MobclickAgent.onEvent(GoodsListActivity.this,
					"GoodsList_Back_click");
			break;
		case R.id.layout_countdown:
			MobclickAgent.onEvent(GoodsListActivity.this,
					"GoodsList_SessionCountdown");
			break;
		case R.id.topbar_action:
			// Opens or closes the right-hand filter menu with animation. Touch on the content
			// cannot open it, as initSlidingMenu sets TOUCHMODE_NONE.
			mSm.toggle(true);
			MobclickAgent.onEvent(GoodsListActivity.this,
					"GoodsList_Sort_click");
			break;
		case R.id.personal_img:
			openActivity(MyInfoActivity.class);
			MobclickAgent.onEvent(GoodsListActivity.this,"GoodsList_Mine_click");
			break;
		case R.id.cart_img:
			openActivity(ShoppingCartActivity.class);
			MobclickAgent.onEvent(GoodsListActivity.this,"GoodsList_Trade_click");
			break;
		}
	}

	/**
	 * The indices used in update follow the order of getChildViewIds: 0 picture, 1 price, 2
	 * original price, 3 name, 4 discount.
	 */
	class GoodsAdapter extends SingleTypeAdapter<GoodsModel.Goods> {
		protected void addItems(GoodsModel.Goods[] goods) {
			// Builds the new item set from the current items plus the newly fetched page.
			setItems(join(items, goods));
		}

		/**
		 * 列表适配器
		 * 
		 * @param activity
		 * @param layoutResourceId
		 */
		public GoodsAdapter(Activity activity, int layoutResourceId) {
			super(activity, layoutResourceId);
		}

		@Override
		protected int[] getChildViewIds() {
			return new int[] { R.id.goods_pic, R.id.relprice, R.id.price,
					R.id.name, R.id.discount };
		}

		@Override
		protected void update(int position, GoodsModel.Goods item) {
			// With an empty thumbnail URL no image load is started for this view.
			if (!TextUtils.isEmpty(item.getGoodsThumb())) {
				Ion.with(imageView(0))
						.placeholder(R.drawable.default_goods_list)
						.resize(ViewUtils.dip2px(GoodsListActivity.this, 135),
								ViewUtils.dip2px(GoodsListActivity.this, 135))
						.crossfade(true).load(item.getGoodsThumb());
			}
			setText(1, "￥" + SelbenoUtils.getFormatPrice(item.getGoodsPrice()));
			setText(2,"原价:"+SelbenoUtils.getFormatPrice(item.getGoodsMarketPrice()));
			setText(3, item.getGoodsTitle());
			// The discount shows only when strictly between 0 and 10. For example, "8.5" shows
			// "8.5 折", while "10" or "0" hides it. Both calls throw for a non-numeric string.
			if (Double.valueOf(item.getGoodsDiscount()) < 10
					&& Double.valueOf(item.getGoodsDiscount()) > 0) {
				textView(4).setVisibility(View.VISIBLE);
				setText(4, item.getGoodsDiscount() + " 折");
			} else {
				textView(4).setVisibility(View.GONE);
			}

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// setFlags replaces all of the paint's flags with strike-through, so anti-aliasing is
			// set again right after. This is applied on every getView so that reused views keep
			// the struck original price.
			View view = super.getView(position, convertView, parent);
			((TextView) view.findViewById(R.id.price)).getPaint().setFlags(
					Paint.STRIKE_THRU_TEXT_FLAG);
			((TextView) view.findViewById(R.id.price)).getPaint()
					.setAntiAlias(true);
			return view;
		}
	}

	/**
	 * Shows only the display value, item[1]. The id in item[0] is read by the row click handler in
	 * initCategorys.
	 */
	class CategoryAdapter extends SingleTypeAdapter<String[]> {
		/**
		 * 分类列表
		 * 
		 * @param activity
		 * @param layoutResourceId
		 */
		public CategoryAdapter(Activity activity, int layoutResourceId) {
			super(activity, layoutResourceId);
		}

		@Override
		protected int[] getChildViewIds() {
			return new int[] { R.id.category };
		}

		@Override
		protected void update(int position, String[] item) {
			setText(0, item[1]);
		}
	}

	@Override
	public void countDown(long count) {
		// For guests only. A count of 0 or less hides the badge, and a positive count is shown as
		// its digits.
		if (!getMyApplication().hasLogin()) {
			if (count > 0) {
				counttv.setVisibility(View.VISIBLE);
				counttv.setText(count + "");
			} else {
				counttv.setVisibility(View.GONE);
			}
		}
	}
}
