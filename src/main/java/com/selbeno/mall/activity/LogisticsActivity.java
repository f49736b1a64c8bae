/*
 * Shows the tracking history of one shipment. onCreate reads the order number, order time,
 * tracking number and carrier from the launching intent's extras, attaches an empty adapter, then
 * requests the shipping trace at once. On success each entry of the reply's "data" array becomes a
 * LogisticsModel, replaces the adapter's rows and redraws the list, with the first row
 * highlighted.
 */
package com.selbeno.mall.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.selbeno.app.R;

import com.selbeno.mall.activity.base.BaseActivity;
import com.selbeno.mall.api.AbstractApiCallBack;
import com.selbeno.mall.entity.JsonModel;
import com.selbeno.mall.entity.LogisticsModel;
import com.selbeno.mall.helper.SelbenoUtils;
import com.github.kevinsawicki.wishlist.SingleTypeAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @ClassName: LogisticsActivity
 * @Description:  物流查询
 */
public class LogisticsActivity extends BaseActivity implements View.OnClickListener {
	private ListView logisticsList;
	private TextView ordersntv,ordertimetv;
	/**
	 * Both stay null when the activity starts without extras, and are sent as they are with the
	 * shipping request.
	 */
	private String shippingCompany,shippingNo;
	private MyAdapter myAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logistics);
		TextView title=(TextView)findViewById(R.id.topbar_title);
		title.setText("物流信息");
		logisticsList=(ListView)findViewById(R.id.logistics_list);
		ordersntv=(TextView)findViewById(R.id.order_sn);
		ordertimetv=(TextView)findViewById(R.id.order_time);
		if(getIntent().getExtras()!=null){
			final Bundle bundle=getIntent().getExtras();
			ordersntv.setText(bundle.getString("ordersn"));
			ordertimetv.setText(bundle.getString("orderTime"));
			shippingNo=bundle.getString("shipping_no");
			shippingCompany=bundle.getString("shipping_company");
		}
		// The adapter is attached before the request, so the list is on screen, empty, until
		// loadDataCompleted fills it.
		myAdapter =new MyAdapter(this, R.layout.list_item_logistics);
        logisticsList.setAdapter(myAdapter);
		getOrderShipping();
	}
	private void getOrderShipping(){
		  // The dialog is passed to the API call and cancelled in both callbacks, so it closes on
		  // success and on failure.
		  final ProgressDialog dialog = SelbenoUtils.createLoadingDialog(this, "正在获取物流信息");
		  getApiService().getOrderShipping(shippingNo, shippingCompany, dialog, new AbstractApiCallBack<JSONObject>() {
			@Override
			public void loadDataCompleted(JsonModel<JSONObject> json) {
				dialog.cancel();
				try {
					final List<LogisticsModel> logisticsModels = new ArrayList<LogisticsModel>();
					final JSONObject jsonObject = json.getT();
					// optJSONArray gives null when "data" is missing or not an array; length()
					// then throws and the catch leaves the list as it was.
					final JSONArray dataArray = jsonObject.optJSONArray("data");
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject object = dataArray.getJSONObject(i);
						final LogisticsModel logisticsModel = new LogisticsModel();
						logisticsModel.setTime(object.optString("time"));
						// Only location uses getString, so an entry without it throws and aborts
						// the whole parse, while missing time, context or ftime become empty
						// strings.
						logisticsModel.setLocation(object.getString("location"));
						logisticsModel.setContext(object.optString("context"));
						logisticsModel.setFtime(object.optString("ftime"));
						logisticsModels.add(logisticsModel);
					}
					myAdapter.setItems(logisticsModels);
					myAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			
			@Override
			public void failed(int code, String message) {
				dialog.cancel();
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
	
	class MyAdapter extends SingleTypeAdapter<LogisticsModel> {

        public MyAdapter(Activity activity, int layoutResourceId) {
            super(activity, layoutResourceId);
        }

        @Override
        protected int[] getChildViewIds() {
            return new int[]{
            		R.id.content,
            		R.id.time
            };
        }
        @Override
        protected void update(int position, LogisticsModel item) {
        	// Rows are recycled, so both branches set a color; otherwise a reused first row would
        	// carry pink into later positions.
        	if(position==0){
        		updater.getView(0, TextView.class).setTextColor(getResources().getColor(R.color.pink));
        		updater.getView(1, TextView.class).setTextColor(getResources().getColor(R.color.pink));
        	}else{
        		updater.getView(0, TextView.class).setTextColor(getResources().getColor(R.color.lightgray));
        		updater.getView(1, TextView.class).setTextColor(getResources().getColor(R.color.lightgray));
        	}
        	// Joined with no separator: context "Arrived at " and location "Depot" show as
        	// "Arrived at Depot".
        	setText(0, item.getContext()+item.getLocation());
        	setText(1, item.getFtime());
        }
    }
}
