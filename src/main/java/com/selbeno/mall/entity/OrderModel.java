/*
 * One row of the order list, with order id, order number, time, total, pay mode, remaining time
 * and shipping number and company as strings. orderStatusId and hasShippingInfo are ints, and
 * hasShippingInfo has only a setter. The class has no logic.
 */
package com.selbeno.mall.entity;

/**
 * 订单列表中的一条订单。goods 是订单商品图片的地址。
 */
public class OrderModel {

	private String orderid;
	private String ordersn;
	private String ordertime;
	private String goods;
	private String total;
	private String paymode;
	/**
	 * Remaining time kept as text; the SelbenoUtils countdown helpers take numbers, so it needs
	 * parsing before it is passed to them.
	 */
	private String lefttime;
	/**
	 * Numeric status code, while state holds text; the two are set independently, and nothing here
	 * keeps them consistent.
	 */
	private int orderStatusId;
	private String state;
	private int hasShippingInfo;
	private String shippingNo;
	private String shippingCompany;

	public String getOrderid() {
		return orderid;
	}
	public void setOrderid(String orderid) {
		this.orderid = orderid;
	}
	public String getOrdersn() {
		return ordersn;
	}
	public void setOrdersn(String ordersn) {
		this.ordersn = ordersn;
	}
	public String getOrdertime() {
		return ordertime;
	}
	public void setOrdertime(String ordertime) {
		this.ordertime = ordertime;
	}
	public String getGoods() {
		return goods;
	}
	public void setGoods(String goods) {
		this.goods = goods;
	}
	public String getTotal() {
		return total;
	}
	public void setTotal(String total) {
		this.total = total;
	}
	public String getPaymode() {
		return paymode;
	}
	public void setPaymode(String paymode) {
		this.paymode = paymode;
	}
	public String getLefttime() {
		return lefttime;
	}
	public void setLefttime(String lefttime) {
		this.lefttime = lefttime;
	}
	public int getOrderStatusId() {
		return orderStatusId;
	}
	public void setOrderStatusId(int orderStatusId) {
		this.orderStatusId = orderStatusId;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public void setHasShippingInfo(int hasShippingInfo) {
		this.hasShippingInfo = hasShippingInfo;
	}
	public String getShippingNo() {
		return shippingNo;
	}
	public void setShippingNo(String shippingNo) {
		this.shippingNo = shippingNo;
	}
	public String getShippingCompany() {
		return shippingCompany;
	}
	public void setShippingCompany(String shippingCompany) {
		this.shippingCompany = shippingCompany;
	}
}
