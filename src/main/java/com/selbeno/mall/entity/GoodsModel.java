/*
 * One page of a topic's goods: the countdown type and remaining time as text, plus an array of
 * Goods entries. Prices, discount and thumbnail are also strings, so any arithmetic or formatting
 * needs parsing first. The class has only getters and setters and no logic.
 */
package com.selbeno.mall.entity;

/**
 * 专题商品列表的一页：倒计时类型、剩余秒数和商品数组。
 */
public class GoodsModel {

	private String showTimeType;
	/**
	 * Kept as text, while SelbenoUtils.getRemainTime takes a double, so the value has to be parsed
	 * before it is passed there.
	 */
	private String remainTime;
	private Goods[] goods;

	public String getShowTimeType() {
		return showTimeType;
	}
	public void setShowTimeType(String showTimeType) {
		this.showTimeType = showTimeType;
	}
	public String getRemainTime() {
		return remainTime;
	}
	public void setRemainTime(String remainTime) {
		this.remainTime = remainTime;
	}
	public Goods[] getGoods() {
		return goods;
	}
	public void setGoods(Goods[] goods) {
		this.goods = goods;
	}

	/**
	 * A single entry in the page. Its price strings can go through SelbenoUtils.getFormatPrice,
	 * which returns the text unchanged when it is not numeric.
	 */
	public static class Goods {

		private String goodsId;
		private String goodsTitle;
		private String goodsPrice;
		private String goodsMarketPrice;
		private String goodsDiscount;
		private String goodsThumb;

		public String getGoodsId() {
			return goodsId;
		}
		public void setGoodsId(String goodsId) {
			this.goodsId = goodsId;
		}
		public String getGoodsTitle() {
			return goodsTitle;
		}
		public void setGoodsTitle(String goodsTitle) {
			this.goodsTitle = goodsTitle;
		}
		public String getGoodsPrice() {
			return goodsPrice;
		}
		public void setGoodsPrice(String goodsPrice) {
			this.goodsPrice = goodsPrice;
		}
		public String getGoodsMarketPrice() {
			return goodsMarketPrice;
		}
		public void setGoodsMarketPrice(String goodsMarketPrice) {
			this.goodsMarketPrice = goodsMarketPrice;
		}
		public String getGoodsDiscount() {
			return goodsDiscount;
		}
		public void setGoodsDiscount(String goodsDiscount) {
			this.goodsDiscount = goodsDiscount;
		}
		public String getGoodsThumb() {
			return goodsThumb;
		}
		public void setGoodsThumb(String goodsThumb) {
			this.goodsThumb = goodsThumb;
		}
	}
}
