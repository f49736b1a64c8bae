/*
 * Binds a list of maps to list rows. Each row is inflated from mResource, or an old row is reused.
 * For each index i, the value stored under mFrom[i] fills the view with id mTo[i]: ImageViews get
 * that string loaded through Ion with a placeholder, and TextViews show it as text.
 */
package com.selbeno.mall.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.selbeno.app.R;

import com.koushikdutta.ion.Ion;

import java.util.HashMap;
import java.util.List;

/**
 * 类似SimpleAdapter：from中的键按位置填到to中的控件，ImageView的值是图片地址（Ion加载），TextView显示文字。
 */
public class CommodityAdapter extends BaseAdapter {

	private List<HashMap<String, Object>> mData;
	private LayoutInflater mInflater;
	private int mResource;
	private String[] mFrom;
	private int[] mTo;

	public CommodityAdapter(Context context, List<HashMap<String, Object>> data, int resource,
			String[] from, int[] to) {
		this.mInflater = LayoutInflater.from(context);
		this.mData = data;
		this.mResource = resource;
		this.mFrom = from;
		this.mTo = to;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position serves as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(mResource, parent, false);
		}
		HashMap<String, Object> item = mData.get(position);
		// Keys and view ids pair up by index, so mFrom needs at least as many entries as mTo.
		for (int i = 0; i < mTo.length; i++) {
			View view = convertView.findViewById(mTo[i]);
			Object value = item.get(mFrom[i]);
			// A missing value becomes an empty string: a TextView goes blank, and Ion gets an
			// empty address, so it keeps the placeholder.
			String text = value == null ? "" : value.toString();
			// Views that are neither type are skipped, and so are ids missing from the row, since
			// instanceof is false for null.
			if (view instanceof ImageView) {
				Ion.with((ImageView) view).placeholder(R.drawable.default_goods_list).load(text);
			} else if (view instanceof TextView) {
				((TextView) view).setText(text);
			}
		}
		return convertView;
	}
}
