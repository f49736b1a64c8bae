/*
 * Lists the user's saved shipping addresses, lets them add one, and when opened as a picker
 * returns the tapped address to the caller. onCreate binds an adapter to the consignees list,
 * loads the addresses from the server, and fetches the city list only if none is cached in
 * Preferences. Every load clears and refills that same list in place and then notifies the
 * adapter. Any return from a started activity triggers a reload.
 */
package com.selbeno.mall.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.selbeno.app.R;

import com.selbeno.mall.activity.base.BaseActivity;
import com.selbeno.mall.adapter.AddressListAdapter;
import com.selbeno.mall.api.AbstractApiCallBack;
import com.selbeno.mall.entity.Consignee;
import com.selbeno.mall.entity.JsonModel;
import com.selbeno.mall.helper.SelbenoUtils;
import com.selbeno.mall.preferences.Preferences;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAddrActivity extends BaseActivity implements View.OnClickListener {
	private static final int ADD_REQUESTCODE=1;
	public static final int EDIT_REQUESTCODE=2;
	private TextView addAddTv;
	/**
	 * Shared with AddressListAdapter; it is refilled in place, never replaced, so the adapter
	 * keeps reading this same object.
	 */
	private ArrayList<Consignee> consignees;
	private ListView list_add;

	private AddressListAdapter addressListAdapter;

	private Preferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_addr);
		TextView title=(TextView)findViewById(R.id.topbar_title);
		title.setText("我的收货地址");
		addAddTv=(TextView)findViewById(R.id.topbar_action);
		addAddTv.setText("新增地址");
		list_add=(ListView)findViewById(R.id.list_add);
		consignees=new ArrayList<>();
		addressListAdapter = new AddressListAdapter(consignees, getLayoutInflater(), this);
		list_add.setAdapter(addressListAdapter);
		list_add.setOnItemClickListener(itemClickListener);
		prefs=Preferences.getPreferences(this);
		getConsignee();
        // An empty cached string means no city list is saved yet; after a save, later launches
        // skip the request.
        if(prefs.getCitylist().equals("")){
        	getCityList();
        }
	}
	    private void getCityList() {
        getApiService().getAddress(new AbstractApiCallBack<JSONObject>() {

        	@Override
        	public void loadDataCompleted(JsonModel<JSONObject> json) {
        		JSONObject jsonObject=json.getT();
        		// Stores the whole response serialized as a string; failure does nothing, so the
        		// cache stays empty and the next launch asks again.
        		prefs.saveCityList(jsonObject.toString());
        	}

        	@Override
        	public void failed(int code, String message) {
        		
        	}
        });
    }

	/**
	 * get list data
	 */

	private void getConsignee() {
	   	  final ProgressDialog dialog = SelbenoUtils.createLoadingDialog(this, "正在获取收货地址");
	     getApiService().getPersonalShippingAddress(dialog,new AbstractApiCallBack<JSONObject>() {

			@Override
			public void loadDataCompleted(JsonModel<JSONObject> json) {
				dialog.cancel();
				try {
					// "data" holds a JSON string that is parsed again, and its "list" is parsed a
					// third time; any missing key throws and the catch leaves the previous rows on
					// screen.
					String data = json.getT().getString("data");
					JSONObject dataJsonObject = new JSONObject(data);
					String list = dataJsonObject.getString("list");

					JSONArray listJsonArray = new JSONArray(list);

					// getInt throws if "list_number" is absent or not numeric, which ends the
					// update before the list is parsed.
					dataJsonObject.getInt("list_number");

					parseJsonArrayToList(listJsonArray);

					addressListAdapter.notifyDataSetChanged();

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void failed(int code, String message) {
				SelbenoUtils.showCustomToast(MyAddrActivity.this, message);
				dialog.cancel();
			}
		});
	}

	private List<Consignee> parseJsonArrayToList(JSONArray jsonArray) {

		// Clearing first means a failure partway leaves only the entries parsed before it.
		consignees.clear();
		List<Consignee> maps = new ArrayList<Consignee>();
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				// is_default counts as true only for "1", ignoring case; every other field is
				// required and a missing one throws.
				Consignee consignee = new Consignee(jsonObject
						.getString("consignee"), jsonObject.getString("mobile"),
						jsonObject.getString("province"), jsonObject
								.getString("city"), jsonObject
								.getString("district"), jsonObject
								.getString("address"), jsonObject
								.getString("province_id"), jsonObject
								.getString("city_id"), jsonObject
								.getString("district_id"), jsonObject
								.getString("address_id"),
								jsonObject.getString("is_default")!=null ? jsonObject
										.getString("is_default")
										.equalsIgnoreCase("1") : false);
				consignees.add(consignee);
			}
			// A lone address is always marked default, whatever the server sent for it.
			if (consignees.size() == 1) {
				consignees.get(0).setDefault(true);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return maps;
	}

	/**
	 * Reloads for any request code and result, so even a cancelled add or edit refetches the list.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		getConsignee();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topbar_back:
			finish();
			break;
		case R.id.topbar_action:
			MobclickAgent.onEvent(this, "Address_Add_click");
			Intent intent = new Intent();
			intent.setClass(this, AddEditAddrActivity.class);
			intent.putExtra("flag", "add");
			startActivityForResult(intent, ADD_REQUESTCODE);
			break;

		}
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
			MobclickAgent.onEvent(MyAddrActivity.this, "Address_Detail_click");
			// Without this boolean extra, taps only log the analytics event and nothing else
			// happens.
			boolean flag=getIntent().getBooleanExtra("flag",false);//如果是选择收货地址，则flag为true
			if (flag) {
				Consignee consignee=consignees.get(position);
				Intent data=new Intent();
				data.putExtra("consignee",consignee.getConsignee());
				data.putExtra("mobile",consignee.getMobile());
				data.putExtra("province_id",consignee.getProvinceId());
				data.putExtra("city_id",consignee.getCityId());
				data.putExtra("district_id",consignee.getDistrictId());
				data.putExtra("province",consignee.getProvinceName());
				data.putExtra("city",consignee.getCityName());
				data.putExtra("district",consignee.getDistrictName());
				data.putExtra("address",consignee.getAddress());
				data.putExtra("address_id",consignee.getAddressId());
				// Ten fields go back as string extras named like the server's JSON keys; the
				// default flag is not included.
				setResult(RESULT_OK,data);
				finish();
			}
		}
	};
}
