/*
 * Binds the shopping-cart orders to list rows and sends every user action on a row back through
 * CartCallback, never changing an order itself. getView fills a recycled row from one OrderEntity,
 * sets which controls are visible and enabled from its status and valid fields, and tags each
 * clickable view with the row position. onClick and onTouch read that tag to find the order, then
 * pass its id with the new count or check state to the callback. Both delete actions ask for
 * confirmation in a dialog first. invalidPos, set from outside, picks the single row that shows
 * the invalid-goods heading.
 */
package com.selbeno.mall.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.selbeno.app.R;

import com.selbeno.mall.entity.OrderEntity;
import com.selbeno.mall.helper.SelbenoUtils;
import com.koushikdutta.ion.Ion;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * 购物车订单表适配器
 */
public class CartListAdapter extends BaseAdapter implements View.OnClickListener,
		View.OnTouchListener {
	/**
	 * The caller's list itself is kept, not a copy. Rows show whatever it holds when the list is
	 * redrawn, and the adapter never adds, removes or edits entries.
	 */
	private List<OrderEntity> orderList;
	private LayoutInflater layoutInflater;
	private Context mContext;
	/**
	 * Receives every change a row asks for. Counts and check marks change on screen only after the
	 * callback's owner updates the list and redraws it.
	 */
	private CartCallback cartCallback;
	private int invalidPos = -1; // 第一个失效商品发生时的位置

	public CartListAdapter(List<OrderEntity> list,
			LayoutInflater layoutInflater, Context context,
			CartCallback callback) {
		orderList = list;
		this.layoutInflater = layoutInflater;
		mContext = context;
		cartCallback = callback;
	}

	@Override
	public int getCount() {
		return orderList.size();
	}

	@Override
	public Object getItem(int position) {
		return orderList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.list_item_cart, null);
			viewHolder = new ViewHolder();
			viewHolder.goods_pic = (ImageView) convertView
					.findViewById(R.id.goods_pic);
			viewHolder.relprice = (TextView) convertView
					.findViewById(R.id.relprice);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.sort = (TextView) convertView.findViewById(R.id.sort);
			viewHolder.price = (TextView) convertView.findViewById(R.id.price);
			viewHolder.invalid_title = (TextView) convertView
					.findViewById(R.id.invalid_title);
			viewHolder.discount = (TextView) convertView
					.findViewById(R.id.discount);
			viewHolder.num_box = (EditText) convertView
					.findViewById(R.id.num_box);
			viewHolder.num_minus = (Button) convertView
					.findViewById(R.id.num_minus);
			viewHolder.num_plus = (Button) convertView
					.findViewById(R.id.num_plus);
			viewHolder.goods_delete = (ImageView) convertView
					.findViewById(R.id.goods_delete);
			viewHolder.recover = (Button) convertView.findViewById(R.id.recover);
			viewHolder.num_layout = (RelativeLayout) convertView
					.findViewById(R.id.num_layout);
			viewHolder.recover_layout = (RelativeLayout) convertView
					.findViewById(R.id.recover_layout);
			viewHolder.forever_delete = (ImageView) convertView
					.findViewById(R.id.forever_delete);
			viewHolder.item_check = (CheckBox) convertView
					.findViewById(R.id.item_check);
			viewHolder.valid_layout = (LinearLayout) convertView
					.findViewById(R.id.valid_layout);
			viewHolder.ic_valid = (ImageView) convertView
					.findViewById(R.id.ic_valid);
			// The holder rides on the view's tag, so a recycled row skips every findViewById.
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Every view below is set in both branches for this order, because a recycled convertView
		// still shows the previous row's values.
		OrderEntity order = orderList.get(position);
		Ion.with(viewHolder.goods_pic).load(order.getImage());
		viewHolder.name.setText(order.getName());
		viewHolder.relprice.setText("￥"
				+ SelbenoUtils.getFormatPrice(order.getSalePrice()));
		viewHolder.price.setText("￥"
				+ SelbenoUtils.getFormatPrice(order.getPrice()));

		String sku = order.getSku();
		if (TextUtils.isEmpty(sku)) {
			viewHolder.sort.setVisibility(View.GONE);
		} else {
			viewHolder.sort.setVisibility(View.VISIBLE);
			viewHolder.sort.setText(sku);
		}

		// Any discount text containing "10" hides the label, so "10" and "8.10" both hide it.
		// getDiscount must not return null here.
		if (order.getDiscount().contains("10")) {
			viewHolder.discount.setVisibility(View.GONE);
		} else {
			viewHolder.discount.setVisibility(View.VISIBLE);
			viewHolder.discount.setText(order.getDiscount());
		}
		
		String checked = order.getChecked();
		// Only the exact string "1" counts as checked. Null, "0" or any other value shows
		// unchecked.
		boolean isChecked = checked != null && checked.equals("1");
		if(isChecked){
			viewHolder.item_check.setChecked(true);
		}else{
			viewHolder.item_check.setChecked(false);
		}

		// An unavailable order hides the checkbox and quantity controls and shows the restore
		// controls instead.
		boolean available = order.isStatus();
		
		if (available) {
			viewHolder.recover_layout.setVisibility(View.GONE);
			viewHolder.item_check.setVisibility(View.VISIBLE);
			viewHolder.invalid_title.setVisibility(View.GONE);
			viewHolder.num_layout.setVisibility(View.VISIBLE);
		} else {
			viewHolder.item_check.setVisibility(View.INVISIBLE); // 不可选
			viewHolder.recover_layout.setVisibility(View.VISIBLE);
			// Only the row at invalidPos shows the heading. With the default of -1, no row shows
			// it.
			if (getInvalidPos() == position)
				viewHolder.invalid_title.setVisibility(View.VISIBLE);
			else
				viewHolder.invalid_title.setVisibility(View.GONE);
			viewHolder.num_layout.setVisibility(View.GONE);
		}
		
		// 售完的场合
		String valid = order.getValid();
		// This runs after the status block, so its item_check visibility overrides the one set
		// above. A row with status false but valid not "0" keeps its checkbox hidden.
		if (valid !=null && valid.equals("0")) {
			// valid "0" turns off the checkbox and both quantity buttons. Their enabled state must
			// be restored in the else branch because rows are recycled.
			viewHolder.valid_layout.setVisibility(View.VISIBLE);
			viewHolder.item_check.setVisibility(View.INVISIBLE); // 不可选
			viewHolder.item_check.setEnabled(false); // 不可选
			viewHolder.num_minus.setEnabled(false);
			viewHolder.num_plus.setEnabled(false);
		} else {
			viewHolder.valid_layout.setVisibility(View.GONE);
			// Visibility is taken from available again, so re-enabling a row never shows a
			// checkbox on an unavailable order.
			viewHolder.item_check.setVisibility(available ? View.VISIBLE : View.INVISIBLE);
			viewHolder.item_check.setEnabled(true); // 可选
			viewHolder.num_minus.setEnabled(true);
			viewHolder.num_plus.setEnabled(true);
		}

		String noticeStatus = order.getNoticeStatus();	//服务状态提示
		// A lookup result of 0 means no icon. The background is then cleared, so a recycled row
		// drops the previous order's icon.
		if (SelbenoUtils.getIcValidResource(noticeStatus) != 0) {
			viewHolder.ic_valid.setBackgroundResource(SelbenoUtils.getIcValidResource(noticeStatus));
		} else {
			viewHolder.ic_valid.setBackgroundResource(0);
		}
		
		viewHolder.num_box.setText(order.getCount() + "");
		// Each row's position is stored in its views' tags on every bind. A recycled view moves to
		// a new position, and the handlers below find the order only through these tags.
		viewHolder.num_minus.setTag(position);
		viewHolder.num_plus.setTag(position);
		viewHolder.goods_delete.setTag(position);
		viewHolder.recover.setTag(position);
		viewHolder.forever_delete.setTag(position);
		viewHolder.goods_pic.setTag(position);
		viewHolder.name.setTag(position);
		viewHolder.item_check.setTag(position);

		viewHolder.num_minus.setOnClickListener(this);
		viewHolder.num_plus.setOnClickListener(this);
		viewHolder.goods_delete.setOnClickListener(this);
		// The two restore-row controls use a touch listener, not a click listener. onTouch returns
		// false, so the view still gets the event.
		viewHolder.recover.setOnTouchListener(this);
		viewHolder.forever_delete.setOnTouchListener(this);
		viewHolder.goods_pic.setOnClickListener(this);
		viewHolder.name.setOnClickListener(this);
		viewHolder.item_check.setOnClickListener(this);

		// setFlags replaces the whole flag set with strike-through only. Anti-aliasing is
		// therefore added back on the next line, and swapping the two lines would lose it.
		viewHolder.price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); // 中划线
		viewHolder.price.getPaint().setAntiAlias(true);// 抗锯齿
		return convertView;
	}

	public int getInvalidPos() {
		return invalidPos;
	}

	/**
	 * Only stores the position, which takes effect at the next getView. Nothing here redraws the
	 * list.
	 */
	public void setInvalidPos(int invalidPos) {
		this.invalidPos = invalidPos;
	}

	class ViewHolder {
		ImageView goods_pic;
		TextView relprice;
		TextView name;
		TextView price;
		TextView sort;
		TextView invalid_title;
		TextView discount;
		EditText num_box;
		Button num_minus;
		Button num_plus;
		ImageView goods_delete;
		Button recover;
		RelativeLayout num_layout;
		RelativeLayout recover_layout;
		ImageView forever_delete;
		CheckBox item_check;
		LinearLayout valid_layout;
		ImageView ic_valid;
	}

	/**
	 * Each call carries the order id, and all but rejoinCartItem also carry the row position.
	 * updateItemCheck gets the new state as "1" or "0".
	 */
	public interface CartCallback {
		public void updateCartItemCount(int position, int id, int num);

		public void softDeleteCartItem(int position, int id);

		public void rejoinCartItem(int id);

		public void deleteCartItem(int position, int id);

		public void updateItemCheck(int pos, int id, String checked);
	}

	@Override
	public void onClick(View v) {
		try {
			// The tag was set in getView. A missing tag or a position beyond the list throws, and
			// the catch below drops the click.
			int position = (Integer) v.getTag();
			OrderEntity order = orderList.get(position);
			// Minus calls back only while the stored count is above 1: 3 sends 2, 1 sends nothing.
			// Plus has no upper limit here.
			int num = order.getCount();
			
			switch (v.getId()) {
			case R.id.num_minus:
				if (num > 1) {
					num--;
					cartCallback.updateCartItemCount(position,
							orderList.get(position).getId(), num); // 更新购物车商品数量
				}
				break;
			case R.id.num_plus: {
				num++;
				cartCallback.updateCartItemCount(position, orderList.get(position)
						.getId(), num);
			}
				break;

			case R.id.goods_delete:
				MobclickAgent.onEvent(mContext, "Trade_Delete_click");
				// The id is read from the list only when OK is tapped. It is taken from whatever
				// order then sits at the captured position.
				new AlertDialog.Builder(mContext)
						.setMessage("将此商品删除吗？")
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
										cartCallback.softDeleteCartItem(position,
												orderList.get(position).getId()); // 删除
									}
								}).show();
				break;
			// A tap on the name or the picture only logs an analytics event.
			case R.id.name:
				MobclickAgent.onEvent(mContext, "Trade_GoodsName_click");
				break;
			case R.id.goods_pic:
				MobclickAgent.onEvent(mContext, "Trade_GoodsPicture_click");
				break;
			case R.id.item_check:
				// The new state is the opposite of the stored value, not the CheckBox's own
				// toggled state. Stored "1" sends "0", and anything else sends "1".
				String checked = order.getChecked();
				boolean isChecked = checked != null && checked.equals("1");
				if(isChecked){
					cartCallback.updateItemCheck(position, orderList.get(position).getId(), "0");
				}else{
					cartCallback.updateItemCheck(position, orderList.get(position).getId(), "1");
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A tap acts once, when the finger is lifted; the other events of the touch do nothing.
		if (event.getAction() != MotionEvent.ACTION_UP) {
			return false;
		}
		// No catch here, unlike onClick.
		int position = (Integer) v.getTag();
		switch (v.getId()) {
		case R.id.recover:
			// Restore is sent at once with no dialog, while permanent delete below first asks for
			// confirmation.
			cartCallback.rejoinCartItem(orderList.get(position).getId());
			MobclickAgent.onEvent(mContext, "Recovery_ReBuy_click");
			break;

		case R.id.forever_delete:
			MobclickAgent.onEvent(mContext, "Recovery_Delete_click");
			new AlertDialog.Builder(mContext)
					.setMessage("此商品将永久删除")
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
									cartCallback.deleteCartItem(position,
											orderList.get(position).getId()); // 永久删除
								}
							}).show();
			break;
		}

		// Returns false even after acting, so the touch is not consumed.
		return false;
	}

}
