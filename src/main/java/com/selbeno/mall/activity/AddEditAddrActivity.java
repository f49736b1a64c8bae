/*
 * Shows a form for adding or editing a delivery address: consignee, mobile number, a detail
 * address, and a region picked on three linked wheels (province, city, district) in a popup at the
 * bottom of the screen. onCreate fills the fields from intent extras in edit mode, or reads
 * default names from preferences in add mode. It then builds the region tree from a JSON string
 * cached in preferences and places the wheels. A wheel change rebuilds the wheels below it,
 * recomputes mCurrRegion and rewrites the area text. Saving validates the fields and sends a JSON
 * object through the add or edit API call, and the shared callback hands the entered values back
 * with setResult. Edits set isChange, which makes the back button ask before leaving.
 */
package com.selbeno.mall.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.selbeno.app.R;

import com.selbeno.mall.activity.base.BaseFragmentActivity;
import com.selbeno.mall.api.AbstractApiCallBack;
import com.selbeno.mall.entity.JsonModel;
import com.selbeno.mall.entity.PCARegion;
import com.selbeno.mall.entity.Region;
import com.selbeno.mall.helper.SelbenoUtils;
import com.selbeno.mall.preferences.Preferences;
import com.selbeno.mall.view.wheel.adapter.AreaWheelAdapter;
import com.selbeno.mall.view.wheel.adapter.CityWheelAdapter;
import com.selbeno.mall.view.wheel.adapter.ProvinceWheelAdapter;
import com.selbeno.mall.widget.time.OnWheelChangedListener;
import com.selbeno.mall.widget.time.ScreenInfo;
import com.selbeno.mall.widget.time.WheelAdapter;
import com.selbeno.mall.widget.time.WheelView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述：个人中心 - 新增或编辑收货地址
 *
 */
public class AddEditAddrActivity extends BaseFragmentActivity implements View.OnClickListener {

	/**
	 * Compared with the "flag" intent extra to pick the title and which API call a save sends.
	 */
	private static final String ADD_FLAG = "add";
	private static final String EDIT_FLAG = "edit";

	private EditText consigneeView;
	private EditText phonenum;
	private EditText mAddressView;
	private TextView mAreaView;
	private LinearLayout cityFragmentLayout;

	/**
	 * Only read from the edit intent, and returned unchanged in the result Intent as "position".
	 */
	private int position = 0;
	private String flag = "";
	private ProgressDialog dialog;
	/**
	 * Stays "0" in add mode; in edit mode it comes from the extra and is parsed with
	 * Integer.parseInt only when an edit is sent. If the extra is absent, that parse throws
	 * NumberFormatException, which is caught and printed, so no request goes out.
	 */
	private String is_default = "0";
	private PopupWindow popupWindow;

	/**
	 * Set by any text edit and by every region change in setRegion; when true, the back button
	 * shows a confirmation dialog instead of finishing at once.
	 */
	private boolean isChange = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_edit_addr);
		initView();

		String pName = null;
		String cName = null;
		String aName = null;
		boolean isId = false;

		flag = getIntent().getStringExtra("flag");

		// 编辑地址
		if (EDIT_FLAG.equals(flag)) {
			((TextView) findViewById(R.id.topbar_title)).setText("编辑收货地址");
			consigneeView.setText(getIntent().getStringExtra("consignee"));
			phonenum.setText(getIntent().getStringExtra("mobile"));
			mAddressView.setText(getIntent().getStringExtra("address"));
			// The area text starts as the three names joined by spaces, so the empty-field check
			// passes in edit mode without touching the wheels.
			mAreaView.setText(getIntent().getStringExtra("province") + " "
					+ getIntent().getStringExtra("city") + " "
					+ getIntent().getStringExtra("district"));
			position = getIntent().getIntExtra("position", 0);
			is_default = getIntent().getStringExtra("is_default");

			// In edit mode these hold region ids and are matched by exact id (isId true); in add
			// mode they hold names and are matched by containment.
			pName = getIntent().getStringExtra("province_id");
			cName = getIntent().getStringExtra("city_id");
			aName = getIntent().getStringExtra("district_id");
			isId = true;

			// The initial region carries only ids with empty names; a save that happens before any
			// wheel change sends these ids unchanged.
			setCurrentRegion(new PCARegion(new Region(pName, ""),
					new Region(cName, ""), new Region(aName, "")));
		} else {
			// 获取当前用户设置城市信息
			Preferences prefs = Preferences.getPreferences(this);
			// In add mode mCurrRegion and the area text stay empty until a wheel change calls
			// setRegion, so the empty-field check blocks saving until a region is picked.
			pName = prefs.getPreferences().getString("province", "浙江");
			cName = prefs.getPreferences().getString("city", "杭州");
			aName = prefs.getPreferences().getString("area", "上城区");
		}

		if (ADD_FLAG.equals(flag)) {
			((TextView) findViewById(R.id.topbar_title)).setText("增加收货地址");
		}

		// 地域选择浮层
		RelativeLayout areaLayout = (RelativeLayout) findViewById(R.id.areaLayout);
		// onTouch runs for every touch event, not only taps, and each one hides the keyboard and
		// shows the popup. Returning false lets the event go on to the view's other handling.
		areaLayout.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				cityFragmentLayout.setVisibility(View.VISIBLE);

				showRegionPopup();
				return false;
			}
		});

		// 监视相关EditText，若有修改，在返回时出提示框
		consigneeView.addTextChangedListener(watcher);
		phonenum.addTextChangedListener(watcher);
		mAddressView.addTextChangedListener(watcher);

		View popupLayout = getLayoutInflater().inflate(R.layout.fragment_cities,
				null);
		int screenHeight = getWindowManager().getDefaultDisplay()
				.getHeight();
		// The popup is full width and one third of the screen height, e.g. a 1920 px screen gives
		// 640 px.
		popupWindow = new PopupWindow(popupLayout, LayoutParams.MATCH_PARENT,
				screenHeight / 3);
		// Keeps mShow in step when the popup closes for any reason, including an outside touch.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				mShow = false;
				popupWindow.dismiss();
			}
		});
		// Focusable plus outside-touchable lets a touch outside the popup dismiss it; older
		// Android versions also need a non-null background drawable for that.
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow
				.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		mProvince = (WheelView) popupLayout.findViewById(R.id.id_province);
		mCity = (WheelView) popupLayout.findViewById(R.id.id_city);
		mArea = (WheelView) popupLayout.findViewById(R.id.id_area);
		// All three wheels show 7 rows and share one change listener that tells them apart by
		// reference.
		setProperty(mProvince, false, 7);
		setProperty(mCity, false, 7);
		setProperty(mArea, false, 7);

		// The map must be filled before any index lookup, because each lookup walks mRegionMap. If
		// nothing matches, or the map is empty, every index falls back to 0.
		initRegionMap();
		if (!isInited) {
			if (isId) {
				pCurrIndex = getProvinceIndex(pName, true);
				cCurrIndex = getCityIndex(pName, cName, true);
				aCurrIndex = getAreaIndex(pName, cName, aName, true);

			} else {
				pCurrIndex = getProvinceIndex(pName, false);
				cCurrIndex = getCityIndex(pName, cName, false);
				aCurrIndex = getAreaIndex(pName, cName, aName, false);
			}
			isInited = true;
		}
		// Sets the province wheel and cascades to the city and district wheels; the cascade reads
		// pCurrIndex and cCurrIndex, which were just assigned above.
		updateProvince(pCurrIndex, cCurrIndex, aCurrIndex);

	}

	private boolean mShow = false;

	/**
	 * 显示地域选择浮层
	 */
	private void showRegionPopup() {
		showPopWindow();
		mShow = true;
	}

	private void showPopWindow() {
		// cityFragmentLayout only supplies the window to show in; the popup sits at the
		// bottom-left edge with zero offsets.
		popupWindow.showAtLocation(cityFragmentLayout, Gravity.BOTTOM
				| Gravity.LEFT, 0, 0);
		// The animation style is set after showing, and update() applies it to the window that is
		// already open.
		popupWindow.setAnimationStyle(R.style.popwindow_anim_style);
		popupWindow.update();
	}

	private void initView() {
		consigneeView = (EditText) findViewById(R.id.consignee);
		phonenum = (EditText) findViewById(R.id.phonenum);
		mAddressView = (EditText) findViewById(R.id.address);
		mAreaView = (TextView) findViewById(R.id.area);
		cityFragmentLayout = (LinearLayout) findViewById(R.id.city_fragment_layout);

		((TextView) findViewById(R.id.topbar_action)).setText("保存");
	}

	/**
	 * Shared by the add and edit requests; the two outcomes differ only in whether an address_id
	 * is read from the response.
	 */
	private AbstractApiCallBack<JSONObject> apiCallBack = new AbstractApiCallBack<JSONObject>() {

		public void loadDataCompleted(JsonModel<JSONObject> result) {
			// dialog is the loading dialog that operateAddOrEdit created just before the request.
			dialog.cancel();

			try {
				PCARegion region = getCurrentRegion();
				String provinceId = region.getProvince().getId();
				String cityId = region.getCity().getId();
				Region district = region.getArea();
				// "0" stands for "no district", matching the value put into the request when the
				// region has no district.
				String districtId = "0";
				if (district != null) {
					districtId = district.getId();
				}

				JSONObject jsonObject = result.getT();
				// Only an add response is read for data.address_id. An edit result carries no
				// "address_id" extra, and an empty id from an add is also left out.
				String address_id = "";
				if (ADD_FLAG.equals(flag)) {
					address_id = jsonObject.optJSONObject("data").optString(
							"address_id");
				}

				Intent data = new Intent();
				if (!address_id.equals("")) {
					data.putExtra("address_id", address_id);
				}

				data.putExtra("consignee", consigneeView.getText().toString());
				data.putExtra("mobile", phonenum.getText().toString());
				data.putExtra("province_id", provinceId);
				data.putExtra("city_id", cityId);
				data.putExtra("district_id", districtId);
				// The returned address is the area text plus the detail text, joined by one space,
				// e.g. "P C D" and "No. 5" give "P C D No. 5".
				data.putExtra("address",
						mAreaView.getText().toString() + " "
								+ mAddressView.getText().toString());
				data.putExtra("position", position);
				setResult(RESULT_OK, data);
				finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		};

		// On failure the form stays open with its input, so the user can save again.
		public void failed(int code, String message) {
			SelbenoUtils.showCustomToast(AddEditAddrActivity.this, message);
			dialog.cancel();
		};

	};

	/**
	 * Builds the request from the current region's ids and the three text fields. The loading
	 * dialog is created before the API call because the callback cancels it.
	 */
	private void operateAddOrEdit() {
		try {
			PCARegion region = getCurrentRegion();
			String provinceId = region.getProvince().getId();
			String cityId = region.getCity().getId();

			JSONObject addressInfoObject = new JSONObject();
			addressInfoObject
					.put("consignee", consigneeView.getText().toString());
			addressInfoObject.put("province", provinceId);
			addressInfoObject.put("city", cityId);
			
			Region district = region.getArea();
			if (district != null) {
				String districtId = district.getId();
				addressInfoObject.put("district", districtId);
			}else{
				// A city whose JSON had no district items yields a null area, so district is sent
				// as the number 0.
				addressInfoObject.put("district", 0);
			}
			addressInfoObject.put("address", mAddressView.getText().toString());
			addressInfoObject.put("mobile", phonenum.getText().toString());

			if (ADD_FLAG.equals(flag)) {
				dialog = SelbenoUtils.createLoadingDialog(this, "正在增加收货地址");
				getApiService().addConsignee(dialog, addressInfoObject,
						apiCallBack);
			}
			if (EDIT_FLAG.equals(flag)) {
				dialog = SelbenoUtils.createLoadingDialog(this, "正在修改收货地址");

				// The edit request identifies the address by the id from the launching intent, not
				// by anything entered on the form.
				addressInfoObject.put("address_id",
						getIntent().getStringExtra("address_id"));
				getApiService().editConsignee(dialog, addressInfoObject,
						Integer.parseInt(is_default), apiCallBack);
			}

		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only exactly empty strings fail the check; text made only of spaces passes.
	 */
	private boolean isAllItemNotNull() {
		if (consigneeView.getText().toString().equals("")
				|| phonenum.getText().toString().equals("")
				|| mAreaView.getText().toString().equals("")
				|| mAddressView.getText().toString().equals(""))
			return false;
		else
			return true;

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// With no edits the activity finishes at once and sets no result.
		case R.id.topbar_back: // 返回
			if (isChange) {
				new AlertDialog.Builder(this)
						.setMessage("确定放弃编辑？")
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								})
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
										finish();
									}
								}).show();
			} else {
				finish();
			}
			break;
		// Checks run in order: all four fields non-empty, then the mobile format check, then the
		// request. Each failure shows one toast and sends nothing.
		case R.id.topbar_action:
			if (isAllItemNotNull()) {
				if (SelbenoUtils.isMobileNO(phonenum.getText().toString())) {
					operateAddOrEdit();
				} else {
					SelbenoUtils.showCustomToast(this, "手机号码格式错误");
				}
			} else {
				SelbenoUtils.showCustomToast(this, "请填写完整的收货地址");
			}
			break;
		}
	}

	/**
	 * Only afterTextChanged matters. The listeners are attached after onCreate pre-fills the
	 * fields, so the prefilled text does not set isChange.
	 */
	private TextWatcher watcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		public void afterTextChanged(Editable s) {
			isChange = true;
		}
	};

	// 地域更改函数
	public void setRegion() {
		// Rebuilds mCurrRegion from the three wheel indexes, then shows province, city and
		// district names. A missing district shows as an empty name, leaving a trailing space.
		setCurrentRegion();
		PCARegion region = getCurrentRegion();
		String pName = region.getProvince().getName();
		String cName = region.getCity().getName();
		String aName = region.getArea() == null ? "" : region.getArea().getName();
		mAreaView.setText(pName + " " + cName + " " + aName);
		isChange = true;
	}

	// 省市县地域编码
	private LinkedHashMap<Region, LinkedHashMap<Region, ArrayList<Region>>> mRegionMap = new LinkedHashMap<Region, LinkedHashMap<Region, ArrayList<Region>>>();

	/**
	 * Keys of mRegionMap are provinces, each mapping cities to district lists, kept in JSON order
	 * so a wheel position equals an iteration position.
	 */
	private WheelView mProvince;
	private WheelView mCity;
	private WheelView mArea;

	/**
	 * Positions on the province, city and district wheels; every lookup turns them back into
	 * regions by walking the maps in order.
	 */
	int aCurrIndex, cCurrIndex, pCurrIndex;

	/**
	 * Replaced with new adapters each time a higher wheel changes.
	 */
	AreaWheelAdapter aWheelAdapter;
	CityWheelAdapter cWheelAdapter;

	// 字符串最大长度
	private int mMaxLengthOfProvince = 0;
	/**
	 * These hold the longest name, in characters, at each level; initRegionMap computes them and
	 * the wheel adapters receive them.
	 */
	private int mMaxLengthOfCity = 0;
	private int mMaxLengthOfArea = 0;

	/**
	 * Guards the initial index lookup so it only runs once per activity instance.
	 */
	boolean isInited = false;

	/**
	 * Read by operateAddOrEdit and the callback for the ids to send and return; replaced on every
	 * wheel change.
	 */
	private PCARegion mCurrRegion;

	/**
	 * Expects data.items[] of provinces, each with items[] of cities, each with items[] of
	 * districts, all carrying region_id and region_name. A province or city without items[] gets
	 * no cities or districts. Any parse error stops filling, leaves the map with what was read so
	 * far, and is only printed.
	 */
	private void initRegionMap() {
		try {
			Preferences prefs = Preferences.getPreferences(this);
			// The region tree comes from a JSON string cached in preferences, so it makes no
			// network call.
			String str = prefs.getCitylist();
			JSONObject jsonObject = new JSONObject(str);

			JSONObject chinaObject = jsonObject.getJSONObject("data");

			JSONArray pJsonArray = chinaObject.getJSONArray("items");
			for (int i = 0; i < pJsonArray.length(); i++) {
				JSONObject pJsonObject = pJsonArray.getJSONObject(i);
				String region_id = pJsonObject.getString("region_id");
				String region_name = pJsonObject.getString("region_name");
				if (region_name.length() > mMaxLengthOfProvince)
					mMaxLengthOfProvince = region_name.length();

				JSONArray cJsonArray = pJsonObject.optJSONArray("items");
				LinkedHashMap<Region, ArrayList<Region>> citys = new LinkedHashMap<Region, ArrayList<Region>>();
				// optJSONArray returns null when "items" is missing, and the null check turns that
				// into an empty city map instead of an exception.
				for (int j = 0; cJsonArray != null && j < cJsonArray.length(); j++) {
					JSONObject cJsonObject = cJsonArray.getJSONObject(j);
					String cregion_id = cJsonObject.getString("region_id");
					String cregion_name = cJsonObject.getString("region_name");
					if (cregion_name.length() > mMaxLengthOfCity)
						mMaxLengthOfCity = cregion_name.length();

					JSONArray dJsonArray = cJsonObject.optJSONArray("items");
					ArrayList<Region> areas = new ArrayList<Region>();
					for (int k = 0; dJsonArray != null && k < dJsonArray.length(); k++) {
						JSONObject dJsonObject = dJsonArray.getJSONObject(k);
						String dregion_id = dJsonObject.getString("region_id");
						String dregion_name = dJsonObject
								.getString("region_name");
						if (dregion_name.length() > mMaxLengthOfArea)
							mMaxLengthOfArea = dregion_name.length();
						areas.add(new Region(dregion_id, dregion_name));
					}
					citys.put(new Region(cregion_id, cregion_name), areas);
				}
				// Insertion into the LinkedHashMap keeps province order equal to the JSON array
				// order, which the index lookups rely on.
				mRegionMap.put(new Region(region_id, region_name), citys);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each call installs a fresh adapter over the whole map before placing the wheel at pIndex.
	 */
	private void updateProvince(int pIndex, int cIndex, int aIndex) {
		ProvinceWheelAdapter pwheelAdapter = new ProvinceWheelAdapter(this,
				mRegionMap, mMaxLengthOfProvince);
		mProvince.setAdapter(pwheelAdapter);
		setCurrent(mProvince, pwheelAdapter, pIndex);
		updateCities(cIndex, aIndex);
	}

	private void updateCities(int cIndex, int aIndex) {
		// Uses the pCurrIndex field, not a parameter, so callers must update that field before
		// calling.
		cWheelAdapter = new CityWheelAdapter(this, getCities(pCurrIndex),
				mMaxLengthOfCity);
		mCity.setAdapter(cWheelAdapter);
		setCurrent(mCity, cWheelAdapter, cIndex);
		updateAreas(aIndex);
	}

	private void updateAreas(int aIndex) {
		// When the province or city index is out of range, getAreas returns null and that null
		// goes to the adapter.
		aWheelAdapter = new AreaWheelAdapter(this, getAreas(pCurrIndex,
				cCurrIndex), mMaxLengthOfArea);
		mArea.setAdapter(aWheelAdapter);
		setCurrent(mArea, aWheelAdapter, aIndex);
	}

	/**
	 * Walks the entries in order; an index past the end, including any index on an empty map,
	 * gives null.
	 */
	private Region getProvince(int pIndex) {
		if (mRegionMap.size() > pIndex) {
			int i = 0;
			for (Map.Entry<Region, LinkedHashMap<Region, ArrayList<Region>>> entryP : mRegionMap
					.entrySet()) {
				if (pIndex == i) {
					return entryP.getKey();
				}
				i++;
			}
			return null;
		} else
			return null;
	}

	private Region getCity(int pIndex, int cIndex) {
		Map<Region, ArrayList<Region>> cities = getCities(pIndex);
		if (cities != null) {
			int j = 0;
			for (Map.Entry<Region, ArrayList<Region>> entryC : cities.entrySet()) {
				if (j == cIndex) {
					return entryC.getKey();
				}
				j++;
			}
			return null;
		} else
			return null;
	}

	/**
	 * Null when the city has no district at that position, e.g. a city with an empty district
	 * list, which later becomes district id 0.
	 */
	private Region getArea(int pIndex, int cIndex, int aIndex) {
		ArrayList<Region> areas = getAreas(pIndex, cIndex);
		if (areas != null && aIndex < areas.size()) {
			return areas.get(aIndex);
		} else
			return null;
	}

	/**
	 * Returns the city map at that position, or null when pIndex is past the last province.
	 */
	private LinkedHashMap<Region, ArrayList<Region>> getCities(int pIndex) {
		int i = 0;
		for (Map.Entry<Region, LinkedHashMap<Region, ArrayList<Region>>> entryP : mRegionMap
				.entrySet()) {
			if (i == pIndex) {
				return entryP.getValue();
			}
			i++;
		}
		return null;
	}

	/**
	 * Returns null when pIndex is past the last province, e.g. while the region map is empty.
	 */
	private ArrayList<Region> getAreas(int pIndex, int cIndex) {
		// A cIndex past the last city also gives null.
		Map<Region, ArrayList<Region>> cities = getCities(pIndex);
		if (cities == null) {
			return null;
		}
		int j = 0;
		for (Map.Entry<Region, ArrayList<Region>> entryC : cities.entrySet()) {
			if (j == cIndex) {
				return entryC.getValue();
			}
			j++;
		}
		return null;
	}

	/**
	 * Matches by exact id, or by whether the given name contains the region's name; the first
	 * match wins. An unknown id or name gives 0, which selects the first province.
	 */
	private int getProvinceIndex(String name, boolean isId) {
		if (name != null) {
			int i = 0;
			for (Map.Entry<Region, LinkedHashMap<Region, ArrayList<Region>>> entry : mRegionMap
					.entrySet()) {
				Region pRegion = entry.getKey();
				boolean success = false;
				if (isId) {
					success = name.equals(pRegion.getId());
				} else {
					success = name.contains(pRegion.getName());
				}

				if (success) {
					return i;
				}
				i++;
			}
			return 0;
		} else {
			return 0;
		}
	}

	/**
	 * Looks the province up again by id or name rather than by index, then finds the city's
	 * position the same way, falling back to 0.
	 */
	private int getCityIndex(String province, String city, boolean isId) {
		if (province != null && city != null) {
			Map<Region, ArrayList<Region>> cities = getCities(province, isId);
			if (cities != null) {
				int i = 0;
				for (Map.Entry<Region, ArrayList<Region>> entryC : cities
						.entrySet()) {
					Region cRegion = entryC.getKey();
					boolean success = false;
					if (isId) {
						success = city.equals(cRegion.getId());
					} else {
						success = city.contains(cRegion.getName());
					}

					if (success) {
						return i;
					}
					i++;
				}
				return 0;
			} else {
				return 0;
			}
		} else {
			return 0;
		}

	}

	/**
	 * Returns the district's position in its city's list; 0 when the province, city or district is
	 * not found.
	 */
	private int getAreaIndex(String province, String city, String area,
			boolean isId) {
		if (province != null && city != null && area != null) {
			ArrayList<Region> areas = getAreas(province, city, isId);
			if (areas != null) {
				for (int i = 0; i < areas.size(); i++) {
					Region aRegion = areas.get(i);
					boolean success = false;
					if (isId) {
						success = area.equals(aRegion.getId());
					} else {
						success = area.contains(aRegion.getName());
					}

					if (success) {
						return i;
					}
				}
				return 0;
			} else {
				return 0;
			}
		} else {
			return 0;
		}

	}

	/**
	 * Returns the city map of the first province that matches, or null when none does.
	 */
	private Map<Region, ArrayList<Region>> getCities(String province,
			boolean isId) {
		if (province != null) {
			for (Map.Entry<Region, LinkedHashMap<Region, ArrayList<Region>>> entryP : mRegionMap
					.entrySet()) {
				Region pRegion = entryP.getKey();
				boolean success = false;
				if (isId) {
					success = province.equals(pRegion.getId());
				} else {
					success = province.contains(pRegion.getName());
				}

				if (success) {
					return entryP.getValue();
				}
			}
			return null;
		} else
			return null;
	}

	/**
	 * Stops at the first matching city; null when the province or the city does not match.
	 */
	private ArrayList<Region> getAreas(String province, String city,
			boolean isId) {
		if (province != null && city != null) {
			Map<Region, ArrayList<Region>> cities = getCities(province, isId);
			if (cities == null) {
				return null;
			}
			ArrayList<Region> areas = null;
			for (Map.Entry<Region, ArrayList<Region>> entryC : cities
					.entrySet()) {
				Region cRegion = entryC.getKey();
				boolean success = false;
				if (isId) {
					success = city.equals(cRegion.getId());
				} else {
					success = city.contains(cRegion.getName());
				}

				if (success) {
					areas = entryC.getValue();
					break;
				}
			}
			return areas;
		} else {
			return null;
		}
	}

	private void setProperty(final WheelView wheel, final boolean sFlag,
			int visibleNum) {
		// A province change rebuilds the city and district wheels at position 0, and a city change
		// rebuilds the district wheel. Every change then refreshes the region and area text
		// through setRegion.
		wheel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (wheel == mProvince) {
					pCurrIndex = mProvince.getCurrentItem();
					updateCities(0, 0);
				} else if (wheel == mCity) {
					cCurrIndex = mCity.getCurrentItem();
					updateAreas(0);
				} else if (wheel == mArea) {
					aCurrIndex = mArea.getCurrentItem();
				}
				setRegion();
			}
		});

		wheel.setVisibleItems(visibleNum);
		ScreenInfo screenInfo = new ScreenInfo(this);
		int screenheight = screenInfo.getHeight();
		// Integer division truncates before scaling, e.g. a height of 1920 gives 19 * 3 = 57.
		int textSize = (screenheight / 100) * 3;

		wheel.TEXT_SIZE = textSize;
		wheel.setBold(false);
	}

	/**
	 * Only moves the wheel to index.
	 */
	private void setCurrent(WheelView wheel, WheelAdapter adapter, int index) {
		wheel.setCurrentItem(index);
	}

	/**
	 * Edit mode uses this to seed the region with ids only; the wheels do not change it.
	 */
	public void setCurrentRegion(PCARegion currRegion) {
		mCurrRegion = currRegion;
	}

	/**
	 * Any of the three parts is null when its index is out of range, e.g. a missing district.
	 */
	public void setCurrentRegion() {
		mCurrRegion = new PCARegion(getProvince(pCurrIndex), getCity(
				pCurrIndex, cCurrIndex), getArea(pCurrIndex, cCurrIndex,
				aCurrIndex));
	}

	/**
	 * Null in add mode until the first wheel change.
	 */
	public PCARegion getCurrentRegion() {
		return mCurrRegion;
	}
}
