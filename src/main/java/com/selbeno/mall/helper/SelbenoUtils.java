/*
 * Static helpers shared across pages, holding no state of their own. Most of them format or check
 * text: prices to two decimals, mobile and email checks, countdown text, and notice texts and
 * icons. showOrderGoods fills a list and a row of images from a JSON goods array. getLocalCarts
 * opens its own DatabaseHelper, reads cart rows by status and closes the helper in finally.
 */
package com.selbeno.mall.helper;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.selbeno.app.R;

import com.selbeno.mall.db.DatabaseHelper;
import com.selbeno.mall.entity.LocalCart;
import com.selbeno.mall.entity.OrderEntity;
import com.github.kevinsawicki.wishlist.ViewUtils;
import com.koushikdutta.ion.Ion;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 各页面共用的小工具：加载框、提示、价格格式、号码校验、倒计时文字、购物车提示和本地购物车。
 */
public class SelbenoUtils {

	/**
	 * 显示一个加载框并返回它，请求结束时由调用方 cancel。
	 */
	public static ProgressDialog createLoadingDialog(Context context, String msg) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(msg);
		// Touching outside the dialog does not close it, but the back key still can, because the
		// dialog stays cancelable.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		return dialog;
	}

	/**
	 * 屏幕居中的自定义提示，布局同 DetailActivity.showToast。
	 */
	public static void showCustomToast(Context context, String text) {
		// A null context makes this do nothing instead of throwing.
		if (context != null) {
			View toastRoot = LayoutInflater.from(context).inflate(
					R.layout.dialog_fragment_toast, null);
			((TextView) toastRoot.findViewById(R.id.txt_toast)).setText(text);
			Toast toast = new Toast(context);
			toast.setView(toastRoot);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	/**
	 * 价格保留两位小数（四舍五入），如 "29.9" 得 "29.90"；不是数字时原样返回。
	 */
	public static String getFormatPrice(String price) {
		try {
			// trim removes surrounding spaces, HALF_UP turns 2.345 into 2.35, and toPlainString
			// avoids exponent output such as 1E+3.
			return new BigDecimal(price.trim()).setScale(2, RoundingMode.HALF_UP).toPlainString();
		} catch (Exception e) {
			// Catches the NumberFormatException from non-numeric text and the NullPointerException
			// from a null price; in the null case, null is returned.
			return price;
		}
	}

	/**
	 * 大陆手机号：1 开头、第二位 3-9，共 11 位数字。
	 */
	public static boolean isMobileNO(String mobiles) {
		// matches needs the whole string to fit, so spaces or a leading +86 make it fail.
		return mobiles != null && mobiles.matches("^1[3-9]\\d{9}$");
	}

	public static boolean isEmail(String email) {
		return email != null && email.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	}

	/**
	 * 列表上的倒计时文字，seconds 为剩余秒数。
	 */
	public static String getRemainTime(double seconds, int showType) {
		// Converts to milliseconds and truncates, so 90.7 seconds becomes 90700 ms and, for type
		// 1, shows "距开始 0时1分30秒".
		return getRemainTimeWithCountDown((long) (seconds * 1000), showType);
	}

	/**
	 * 倒计时文字：类型 1 距开始，2 距结束，3 已结束；其他类型或时间已到时返回 null（不显示）。
	 */
	public static String getRemainTimeWithCountDown(long millis, int showType) {
		// Checked before the millis test, so an ended topic still shows its text when no time is
		// left.
		if (showType == 3) {
			return "已结束";
		}
		// Zero or negative time, or an unknown type, hides the countdown.
		if ((showType != 1 && showType != 2) || millis <= 0) {
			return null;
		}
		long second = millis / 1000;
		// Example: 90061 seconds gives 1 day, then 3661 % 86400 / 3600 = 1 hour, 61 / 60 = 1
		// minute and 1 second, so the text after the prefix is "1天1时1分1秒".
		long day = second / 86400;
		StringBuilder sb = new StringBuilder(showType == 1 ? "距开始 " : "距结束 ");
		// Days appear only when there is at least one; hours, minutes and seconds always appear,
		// without padding.
		if (day > 0) {
			sb.append(day).append("天");
		}
		sb.append(second % 86400 / 3600).append("时")
				.append(second % 3600 / 60).append("分")
				.append(second % 60).append("秒");
		return sb.toString();
	}

	/**
	 * 购物车修改数量后服务端要求提示时的文字：1 库存不足，2 已售完，3 已下架。
	 */
	public static String getToastStr(int noticeStatus) {
		switch (noticeStatus) {
		case 1:
			return "商品库存不足";
		case 2:
			return "商品已售完";
		case 3:
			return "商品已下架";
		default:
			// Any other code, including 0, gives an empty string.
			return "";
		}
	}

	/**
	 * 失效商品的角标图标：2 已售完，3 已下架；没有图标时返回 0。
	 */
	public static int getIcValidResource(String noticeStatus) {
		if ("2".equals(noticeStatus)) {
			return R.drawable.ic_valid_sold_out;
		} else if ("3".equals(noticeStatus)) {
			return R.drawable.ic_valid_off_sale;
		}
		// 0 is not a valid resource id, so a caller can test for it to hide the badge.
		return 0;
	}

	/**
	 * 订单商品：接口返回的 goods 读入 orderList，显示前三件商品的图片和总件数
	 */
	public static void showOrderGoods(Context context, JSONArray goodsArray, List<OrderEntity> orderList,
			LinearLayout goodsImgs, TextView goodsCounttv) {
		// Clears both outputs first, so a repeat call replaces the contents instead of appending
		// to them.
		orderList.clear();
		goodsImgs.removeAllViews();
		int count = 0;
		// Thumbnails are 60dp, converted to pixels once; the right margin is a sixth of that,
		// which is 10dp.
		int size = ViewUtils.dip2px(context, 60);
		// A null array is treated as empty, so the count text reads 共0件.
		for (int i = 0; goodsArray != null && i < goodsArray.length(); i++) {
			JSONObject goodsObj = goodsArray.optJSONObject(i);
			OrderEntity orderEntity = new OrderEntity();
			orderEntity.setName(goodsObj.optString("goods_name"));
			orderEntity.setImage(goodsObj.optString("goods_img"));
			// optInt returns 0 when goods_number is missing, so that item adds nothing to the
			// total.
			orderEntity.setCount(goodsObj.optInt("goods_number"));
			orderEntity.setSalePrice(goodsObj.optString("price"));
			orderList.add(orderEntity);
			count = count + orderEntity.getCount();
			// Only the first three images are shown, but every item goes into orderList and the
			// count.
			if (i < 3) {
				ImageView imageView = new ImageView(context);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
				lp.rightMargin = size / 6;
				goodsImgs.addView(imageView, lp);
				// Ion loads the image into the view asynchronously, so the method returns before
				// the images appear.
				Ion.with(imageView).load(orderEntity.getImage());
			}
		}
		goodsCounttv.setText("共" + count + "件");
	}

	/**
	 * 本地购物车中 status 等于 valid 的商品，转成提交给服务端的 LocalCart；读库失败时返回 null。
	 */
	public static LocalCart[] getLocalCarts(boolean valid, Context context) {
		// A new helper is made on each call, and the finally block closes it on both success and
		// failure.
		DatabaseHelper databaseHelper = new DatabaseHelper(context);
		try {
			List<OrderEntity> orders = databaseHelper.getOrderDao().queryBuilder()
					.where().eq("status", valid).query();
			LocalCart[] carts = new LocalCart[orders.size()];
			for (int i = 0; i < orders.size(); i++) {
				OrderEntity order = orders.get(i);
				LocalCart cart = new LocalCart();
				cart.setGoodsId(order.getGoodsId());
				cart.setTopicGoodsId(order.getTopicGoodsId());
				// The single attr string is wrapped in a one-element array, so the empty default
				// becomes [""].
				cart.setGoodsAttr(new String[] { order.getAttr() });
				cart.setNumber(String.valueOf(order.getCount()));
				cart.setSelected(order.getChecked());
				cart.setValid(order.getValid());
				carts[i] = cart;
			}
			return carts;
		} catch (SQLException e) {
			// Callers have to tell null (the read failed) apart from an empty array (no matching
			// rows).
			return null;
		} finally {
			databaseHelper.close();
		}
	}
}
