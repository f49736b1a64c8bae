/*
 * One cart item, stored as a row of the OrmLite table that DatabaseHelper creates and also passed
 * between components as a Parcelable. The database assigns id on insert, so a new entity has 0
 * until it is saved. The Parcel constructor reads fields in exactly the order writeToParcel writes
 * them, so a new field has to be added to both at the same position, and to the table, which
 * DatabaseHelper rebuilds only when the version is raised. SelbenoUtils.getLocalCarts selects rows
 * by status and maps them to LocalCart.
 */
package com.selbeno.mall.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 购物车中的一件商品，也是本地购物车表的一行。列名即字段名，查询按这些名字写。
 * status 为 true 表示在购物车中，false 表示已移入失效区；checked、valid 为 "1"/"0"。
 */
@DatabaseTable
public class OrderEntity implements Parcelable {

	/**
	 * Assigned by the database when the row is created; there is no setter, so only OrmLite and
	 * the Parcel constructor set it.
	 */
	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField
	private String goodsId;
	@DatabaseField
	private String topicGoodsId;
	// 默认空串：按 attr 查询时参数不能为 null
	@DatabaseField
	private String attr = "";
	/**
	 * Item quantity; getLocalCarts sends it as text through String.valueOf, so 2 becomes "2".
	 */
	@DatabaseField
	private int count;
	/**
	 * Stored as a boolean column; getLocalCarts filters on it with eq("status", valid).
	 */
	@DatabaseField
	private boolean status;
	/**
	 * Copied unchanged into LocalCart.selected.
	 */
	@DatabaseField
	private String checked;
	@DatabaseField
	private String name;
	@DatabaseField
	private String image;
	@DatabaseField
	private String price;
	@DatabaseField
	private String salePrice;
	@DatabaseField
	private String discount;
	@DatabaseField
	private String sku;
	/**
	 * Copied unchanged into LocalCart.valid.
	 */
	@DatabaseField
	private String valid;
	@DatabaseField
	private long time;
	@DatabaseField
	private String recid;
	@DatabaseField
	private String needNotice;
	/**
	 * Read by SelbenoUtils.getIcValidResource, where "2" and "3" map to badge icons and any other
	 * value maps to 0.
	 */
	@DatabaseField
	private String noticeStatus;

	public OrderEntity() {
	}

	/**
	 * Must read in the same order, and with the same types, that writeToParcel writes; a mismatch
	 * shifts every later field.
	 */
	private OrderEntity(Parcel in) {
		id = in.readInt();
		goodsId = in.readString();
		topicGoodsId = in.readString();
		attr = in.readString();
		count = in.readInt();
		// The boolean travels as a byte: writeToParcel writes 1 for true and 0 for false, and any
		// nonzero byte reads back as true.
		status = in.readByte() != 0;
		checked = in.readString();
		name = in.readString();
		image = in.readString();
		price = in.readString();
		salePrice = in.readString();
		discount = in.readString();
		sku = in.readString();
		valid = in.readString();
		time = in.readLong();
		recid = in.readString();
		needNotice = in.readString();
		noticeStatus = in.readString();
	}

	public int getId() {
		return id;
	}
	public String getGoodsId() {
		return goodsId;
	}
	public void setGoodsId(String goodsId) {
		this.goodsId = goodsId;
	}
	public String getTopicGoodsId() {
		return topicGoodsId;
	}
	public void setTopicGoodsId(String topicGoodsId) {
		this.topicGoodsId = topicGoodsId;
	}
	public String getAttr() {
		return attr;
	}
	public void setAttr(String attr) {
		this.attr = attr;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public boolean isStatus() {
		return status;
	}
	public void setStatus(boolean status) {
		this.status = status;
	}
	public String getChecked() {
		return checked;
	}
	public void setChecked(String checked) {
		this.checked = checked;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public String getSalePrice() {
		return salePrice;
	}
	public void setSalePrice(String salePrice) {
		this.salePrice = salePrice;
	}
	public String getDiscount() {
		return discount;
	}
	public void setDiscount(String discount) {
		this.discount = discount;
	}
	public String getSku() {
		return sku;
	}
	public void setSku(String sku) {
		this.sku = sku;
	}
	public String getValid() {
		return valid;
	}
	public void setValid(String valid) {
		this.valid = valid;
	}
	public void setTime(long time) {
		this.time = time;
	}
	public String getRecid() {
		return recid;
	}
	public void setRecid(String recid) {
		this.recid = recid;
	}
	public void setNeedNotice(String needNotice) {
		this.needNotice = needNotice;
	}
	public String getNoticeStatus() {
		return noticeStatus;
	}
	public void setNoticeStatus(String noticeStatus) {
		this.noticeStatus = noticeStatus;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here defines the Parcel layout that the private constructor reads.
		dest.writeInt(id);
		dest.writeString(goodsId);
		dest.writeString(topicGoodsId);
		dest.writeString(attr);
		dest.writeInt(count);
		// status is encoded as a single byte, 1 or 0, to match the readByte in the Parcel
		// constructor.
		dest.writeByte((byte) (status ? 1 : 0));
		dest.writeString(checked);
		dest.writeString(name);
		dest.writeString(image);
		dest.writeString(price);
		dest.writeString(salePrice);
		dest.writeString(discount);
		dest.writeString(sku);
		dest.writeString(valid);
		dest.writeLong(time);
		dest.writeString(recid);
		dest.writeString(needNotice);
		dest.writeString(noticeStatus);
	}

	/**
	 * Android uses it to rebuild single instances and arrays of them from a Parcel, such as a list
	 * of OrderEntity in a Bundle.
	 */
	public static final Parcelable.Creator<OrderEntity> CREATOR = new Parcelable.Creator<OrderEntity>() {
		@Override
		public OrderEntity createFromParcel(Parcel in) {
			return new OrderEntity(in);
		}

		@Override
		public OrderEntity[] newArray(int size) {
			return new OrderEntity[size];
		}
	};
}
