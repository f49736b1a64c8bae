/*
 * Shows a two-level region picker, starting from region JSON cached in preferences or fetched from
 * the API when nothing is cached. onCreate reads the cache and either requests the list or parses
 * it straight away. The API callback writes the raw response to the cache before parsing, so later
 * launches skip the network. Parsing builds a list of City objects, each with optional children,
 * and hands it to a LocationFragment through its arguments. If parsing fails, the cache is cleared
 * so the next launch fetches again.
 */
package com.selbeno.mall.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.com.selbeno.app.R;

import com.selbeno.mall.activity.base.BaseFragmentActivity;
import com.selbeno.mall.api.AbstractApiCallBack;
import com.selbeno.mall.entity.City;
import com.selbeno.mall.entity.JsonModel;
import com.selbeno.mall.fragment.LocationFragment;
import com.selbeno.mall.preferences.Preferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Description: 所在地
 */
public class LocationActivity extends BaseFragmentActivity implements View.OnClickListener{
	
	/**
	 * Opened for a result with request code 2000, so the caller's onActivityResult can tell this
	 * screen's reply apart.
	 */
	public static void startActivity(Activity activity){
		Intent intent = new Intent();
		intent.setClass(activity, LocationActivity.class);
		activity.startActivityForResult(intent, 2000);
	}
	
	private Preferences prefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cities);
		TextView tv = (TextView) findViewById(R.id.topbar_title);
		tv.setText("所在地");
		prefs = Preferences.getPreferences(this);
		final String cityStr = prefs.getCitylist();
		// An empty string means no list has been stored yet, so the list is fetched. Otherwise the
		// stored value is the full response JSON that getCityList cached.
		if (cityStr.equals("")) {
			getCityList();
		} else {
			initCityData(cityStr);
		}
	}
	
	private void initCityData(String cityStr){
		try {
			// The expected shape is {"data":{"items":[{region_id, region_name, items:[...]}]}}.
			// Only two levels are read; any deeper "items" are ignored.
			JSONObject jsonObject = new JSONObject(cityStr);
			jsonObject = jsonObject.getJSONObject("data");
			JSONArray pJsonArray = jsonObject.getJSONArray("items");
			ArrayList<City> datas = new ArrayList<City>();
			for (int i = 0; i < pJsonArray.length(); i++) {
				jsonObject = pJsonArray.getJSONObject(i); 
				String region_id = jsonObject.getString("region_id");
				String region_name = jsonObject.getString("region_name");
				City city = new City();
				city.setId(region_id);
				city.setName(region_name);
				JSONArray cJsonArray = jsonObject.optJSONArray("items");
				// A top-level region whose "items" is missing or empty is added with no children.
				// A region with three child entries gets a three-element children list.
				if (cJsonArray == null || cJsonArray.length() <= 0) {
					datas.add(city);
					continue;
				}
				ArrayList<City> arrayList_c = new ArrayList<City>();
				for (int j = 0; j < cJsonArray.length(); j++) {
					jsonObject = cJsonArray.getJSONObject(j);
					String cregion_id = jsonObject.getString("region_id");
					String cregion_name = jsonObject.getString("region_name");
					City childCity = new City();
					childCity.setId(cregion_id);
					childCity.setName(cregion_name);
					arrayList_c.add(childCity);
				}
				city.setChildren(arrayList_c);
				datas.add(city);
			}
			Bundle bundle = new Bundle();
			bundle.putParcelableArrayList("DATAS", datas);
			// The fragment receives the parsed list only through its argument bundle, under the
			// key "DATAS".
			LocationFragment fragment = new LocationFragment();
			fragment.setArguments(bundle);
			// 重建时（如旋转屏幕）列表已随保存的状态恢复，不再添加第二份
			if (getSupportFragmentManager().findFragmentByTag("city") == null) {
				getSupportFragmentManager().beginTransaction().add(R.id.frame_layout, fragment, "city").commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// 数据有误时丢掉缓存，下次打开重新获取
			prefs.saveCityList("");
		}
	}
	
	/**
	 * If the request fails, nothing is cached and no list is shown, so the next launch tries the
	 * network again.
	 */
	private void getCityList(){
		getApiService().getAddress(new AbstractApiCallBack<JSONObject>() {
			@Override
			public void loadDataCompleted(JsonModel<JSONObject> result) {
				JSONObject jsonObject = result.getT();
				// The response is cached before it is parsed; if parsing then fails, initCityData
				// clears this cache again.
				prefs.saveCityList(jsonObject.toString());
				initCityData(jsonObject.toString());
			}
			
			@Override
			public void failed(int errorCode, String message) {
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topbar_back:
			finish();
			break;
		default:
			break;
		}
	}
	
}
