/*
 * Cart line sent to the server, built by SelbenoUtils.getLocalCarts from each local OrderEntity
 * row. number carries the count as text, and goodsAttr wraps the row's single attr string in a
 * one-element array. The class has plain getters and setters only.
 */
package com.selbeno.mall.entity;

/**
 * 提交给服务端的购物车商品：数量、选中、有效都以字符串 "1"/"0" 传递。
 */
public class LocalCart {

	private String goodsId;
	private String topicGoodsId;
	private String[] goodsAttr;
	private String number;
	private String selected;
	private String valid;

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
	public String[] getGoodsAttr() {
		return goodsAttr;
	}
	public void setGoodsAttr(String[] goodsAttr) {
		this.goodsAttr = goodsAttr;
	}
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	public String getSelected() {
		return selected;
	}
	public void setSelected(String selected) {
		this.selected = selected;
	}
	public String getValid() {
		return valid;
	}
	public void setValid(String valid) {
		this.valid = valid;
	}
}
