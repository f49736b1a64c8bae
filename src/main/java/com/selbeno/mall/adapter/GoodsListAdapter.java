/*
 * Adapts a list of string maps to goods rows, inflating list_item_goods only when no recycled view
 * is given and caching its five views in a holder. getView writes no text or image from the map,
 * so each row shows only the layout's own content, with the price struck through.
 */
package com.selbeno.mall.adapter;

import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.selbeno.app.R;

import java.util.List;
import java.util.Map;

public class GoodsListAdapter extends BaseAdapter {
	/**
	 * Kept as passed in. Only its size and get(position) are used.
	 */
	private List<Map<String, String>> maps;
	private LayoutInflater layoutInflater;

	public GoodsListAdapter(List<Map<String, String>> maps, LayoutInflater layoutInflater) {
		this.maps = maps;
		this.layoutInflater = layoutInflater;
	}

	@Override
	public int getCount() {
		return maps.size();
	}

	@Override
	public Object getItem(int position) {
		return maps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if(convertView ==null) {
			convertView = layoutInflater.inflate(R.layout.list_item_goods, null);
			viewHolder = new ViewHolder();
			viewHolder.goods_pic = (ImageView)convertView.findViewById(R.id.goods_pic);
			viewHolder.relprice = (TextView)convertView.findViewById(R.id.relprice);
			viewHolder.name = (TextView)convertView.findViewById(R.id.name);
			viewHolder.price = (TextView)convertView.findViewById(R.id.price);
			viewHolder.discount = (TextView)convertView.findViewById(R.id.discount);
			// The holder rides on the view's tag, so a recycled row skips the lookups.
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		// setFlags replaces every paint flag on price with strike-through alone.
		viewHolder.price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);	//中划线
		return convertView;
	}
	class ViewHolder{
		ImageView goods_pic;
		TextView relprice;
		TextView name;
		TextView price;
		TextView discount;
	}
}
