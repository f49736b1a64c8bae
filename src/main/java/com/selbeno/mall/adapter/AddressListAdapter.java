/*
 * Shows the user's shipping addresses in a list, one row per Consignee, and handles each row's
 * set-default, edit and delete actions. All rows share one click listener, which reads the row
 * index from the view's tag. Set-default and delete go to the server first and change mConsignees
 * and the saved account only on success, then refresh the list. The context must be a
 * MyAddrActivity, since it is cast to one for the application, the API service and starting the
 * edit screen.
 */
package com.selbeno.mall.adapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.com.selbeno.app.R;

import com.selbeno.mall.MyApplication;
import com.selbeno.mall.activity.AddEditAddrActivity;
import com.selbeno.mall.activity.MyAddrActivity;
import com.selbeno.mall.api.AbstractApiCallBack;
import com.selbeno.mall.entity.Consignee;
import com.selbeno.mall.entity.JsonModel;
import com.selbeno.mall.entity.UserModel;
import com.selbeno.mall.helper.SelbenoUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressListAdapter extends BaseAdapter {

	/**
	 * Held by reference as passed in, so removals and default flags written here change the
	 * caller's list too.
	 */
	private ArrayList<Consignee> mConsignees;
	private LayoutInflater layoutInflater;
	private Context mContext;

	public AddressListAdapter(ArrayList<Consignee> consignees,
			LayoutInflater layoutInflater, Context context) {
		this.mConsignees = consignees;
		this.layoutInflater = layoutInflater;
		this.mContext = context;
	}

	@Override
	public int getCount() {
		return mConsignees.size();
	}

	@Override
	public Object getItem(int position) {
		return mConsignees.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		final Consignee consignee = mConsignees.get(position);
		ViewHolder viewHolder = null;

		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.list_item_addr, null);
			viewHolder = new ViewHolder();
			viewHolder.is_default = (CheckBox) convertView.findViewById(R.id.is_default);
			viewHolder.phonenum = (TextView) convertView.findViewById(R.id.phonenum);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.address = (TextView) convertView.findViewById(R.id.address);
			viewHolder.delete_addr = (TextView) convertView.findViewById(R.id.delete_addr);
			viewHolder.edit_addr = (TextView) convertView.findViewById(R.id.edit_addr);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Tags are rewritten on every bind because a recycled row view still carries the index of
		// the row it showed before.
		viewHolder.delete_addr.setTag(position);
		viewHolder.edit_addr.setTag(position);
		viewHolder.is_default.setTag(position);
		viewHolder.delete_addr.setOnClickListener(clickListener);
		viewHolder.edit_addr.setOnClickListener(clickListener);
		viewHolder.is_default.setOnClickListener(clickListener);

		// The default row's box is checked and disabled so it cannot be unchecked. Each time that
		// row is drawn, its address is also written into the saved account.
		boolean isDefault = consignee.isDefault();
		if (isDefault) {
			viewHolder.is_default.setChecked(true);
			viewHolder.is_default.setText("默认地址");
			viewHolder.is_default.setTextColor(mContext.getResources().getColor(R.color.checked));
			viewHolder.is_default.setEnabled(false);

			// 更新默认地址
			updateDefaultAddr(consignee);
		} else {
			viewHolder.is_default.setEnabled(true);
			viewHolder.is_default.setChecked(false);
			viewHolder.is_default.setText("设为默认");
			viewHolder.is_default.setTextColor(mContext.getResources().getColor(R.color.lightgray));
		}
		final StringBuffer addrbuffer = new StringBuffer();
		addrbuffer.append(consignee.getProvinceName() + " "	+ consignee.getCityName() + " " + consignee.getDistrictName() + " " + consignee.getAddress());
		String name = consignee.getConsignee();
		// Names over 10 characters keep their first 9 plus an ellipsis: a 12-character name shows
		// 9 characters and "...", while a name of exactly 10 is shown whole.
		if (name.length() > 10) {
			viewHolder.name.setText(name.substring(0, 9) + "...");
		} else {
			viewHolder.name.setText(name);
		}
		viewHolder.phonenum.setText(consignee.getMobile());
		viewHolder.address.setText(addrbuffer.toString());
		return convertView;
	}

	/**
	 * 设为默认地址
	 * 
	 * @param address_id 地址的ID
	 * @param position 列表索引
	 * @param compoundButton 被点击的默认地址按钮
	 */
	private void setDefault(String address_id, final int position, final CompoundButton compoundButton) {
		// The dialog is also handed to editConsignee. On success only the tapped box is relabelled
		// at once; the other rows change through the list refresh.
		final ProgressDialog dialog = SelbenoUtils.createLoadingDialog(mContext, "正在设置");
		try {
			JSONObject addressInfoObject = new JSONObject();
			addressInfoObject.put("address_id", address_id);
			MyApplication app = (MyApplication) ((MyAddrActivity) mContext).getApplication();
			app.getApiService().editConsignee(dialog, addressInfoObject, 1,
					new AbstractApiCallBack<JSONObject>() {
						@Override
						public void loadDataCompleted(
								JsonModel<JSONObject> result) {
							dialog.cancel();
							compoundButton.setText("默认地址");
							compoundButton.setTextColor(mContext.getResources().getColor(R.color.checked));
							// 将地址列表的默认地址修改掉
							
							int len = mConsignees.size();
							// Exactly one entry ends up default: with three addresses and position
							// 1, entries 0 and 2 become false and entry 1 true.
							for (int i = 0; i < len; i++) {
								Consignee consignee = mConsignees.get(i);
								if(i == position) {
									consignee.setDefault(true);
								} else {
									consignee.setDefault(false);
								}
							}
							AddressListAdapter.this.notifyDataSetChanged();
							// 更新缓存
							updateDefaultAddr(mConsignees.get(position));
							
						}
						@Override
						public void failed(int errcode, String errmsg) {
							SelbenoUtils.showCustomToast(mContext, errmsg);
							dialog.cancel();
						}
	
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 更新默认地址
	 */
	private void updateDefaultAddr(Consignee consignee) {
		// A null consignee leaves the account's current consignee unchanged, but the account is
		// still saved.
		UserModel userModel = ((MyApplication) ((MyAddrActivity) mContext).getApplication()).getAccount();
		if(consignee != null) {
			userModel.setConsignee(consignee);
		}
		((MyApplication) ((MyAddrActivity) mContext).getApplication()).saveAccount(userModel);
	}

	/**
	 * 删除地址
	 * @param address_id 删除地址的ID
	 * @param position 列表索引
	 */
	private void delConsignee(String address_id, final int position) {
		// The row is removed by the index captured at click time. If the deleted address was the
		// default, the saved account loses its consignee.
		final ProgressDialog dialog = SelbenoUtils.createLoadingDialog(mContext, "正在删除");
		MyApplication app = (MyApplication) ((MyAddrActivity) mContext).getApplication();
		app.getApiService().deleteConsignee(dialog, address_id,
				new AbstractApiCallBack<JSONObject>() {

					@Override
					public void failed(int errcode, String errmsg) {
						SelbenoUtils.showCustomToast(mContext, errmsg);
						dialog.cancel();
					}

					@Override
					public void loadDataCompleted(JsonModel<JSONObject> result) {
						dialog.cancel();
						Consignee consignee = mConsignees.get(position);
						boolean isDefault = consignee.isDefault();
						if(isDefault) {
							UserModel userModel = app.getAccount();
							userModel.setConsignee(null);
							app.saveAccount(userModel);
						}
						mConsignees.remove(position);
						// When a single address remains it is flagged default in the list only; no
						// request is sent for it.
						if(mConsignees.size() == 1) {
							mConsignees.get(0).setDefault(true);
						}
						AddressListAdapter.this.notifyDataSetChanged();
					}
				});

	}

	class ViewHolder {

		TextView name;
		TextView phonenum;
		TextView address;
		CheckBox is_default;
		TextView delete_addr;
		TextView edit_addr;
	}
	
	
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// The tag holds the row index set in getView, which selects the Consignee for every
			// action.
			final int position = (Integer) view.getTag();
			final Consignee consignee = mConsignees.get(position);
			switch (view.getId()) {

			case R.id.is_default:
				MobclickAgent.onEvent(mContext, "Address_Default_click");
				// The box has already toggled when onClick runs, so checked means an unchecked row
				// was just ticked; the default row is disabled and never gets here.
				if (((CompoundButton) view).isChecked()) {
					final String address_id = consignee.getAddressId(); 
					setDefault(address_id, position, (CompoundButton)view);
				}
				break;
				
			case R.id.edit_addr:
				MobclickAgent.onEvent(mContext, "Address_Edit_click");
				Intent intent = new Intent();
				intent.setClass(mContext, AddEditAddrActivity.class);
				intent.putExtra("flag", "edit");
				intent.putExtra("consignee", consignee.getConsignee());
				intent.putExtra("mobile", consignee.getMobile());
				
				intent.putExtra("province_id", consignee.getProvinceId());
				intent.putExtra("city_id", consignee.getCityId());
				intent.putExtra("district_id", consignee.getDistrictId());
				
				intent.putExtra("province", consignee.getProvinceName());
				intent.putExtra("city", consignee.getCityName());
				intent.putExtra("district", consignee.getDistrictName());
				
				intent.putExtra("address", consignee.getAddress());
				intent.putExtra("address_id", consignee.getAddressId());
				// The default flag travels as the string "1" or "0" with the row index, and the
				// result returns to MyAddrActivity under EDIT_REQUESTCODE.
				intent.putExtra("is_default", consignee.isDefault()?"1" : "0");
				intent.putExtra("position", position);
				((MyAddrActivity) mContext).startActivityForResult(intent, MyAddrActivity.EDIT_REQUESTCODE);
				break;
				
			case R.id.delete_addr:
				MobclickAgent.onEvent(mContext, "Address_Delete_click");
				// Deletion waits for the confirm button; cancel only closes the dialog.
				new AlertDialog.Builder(mContext).setMessage("确定删除地址")
						.setNegativeButton("取消",	new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,	int id) {
								dialog.cancel();
							}
						})
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,	int id) {
										delConsignee(consignee.getAddressId(), position);
									}
								}).show();
				break;
			}
		}
	};
}
