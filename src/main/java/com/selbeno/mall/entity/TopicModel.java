/*
 * Topic held as ten strings and passed between components as a Parcelable. The private Parcel
 * constructor reads the fields in the same order writeToParcel writes them, so a new field has to
 * be added to both at the same position. Countdown data stays as text, so remainTime needs parsing
 * before SelbenoUtils.getRemainTime can use it. brief, targetId, targetUrl and topicMode have
 * setters but no getters, yet they still travel through the Parcel.
 */
package com.selbeno.mall.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 专题（活动场次）。以 "topic_key" 放在 Bundle 里传给商品列表，所以是 Parcelable。
 */
public class TopicModel implements Parcelable {

	private String topicId;
	private String topicImg;
	private String brief;
	private String discount;
	private String targetId;
	private String targetUrl;
	private String title;
	private String remainTime;
	private String showTimeType;
	private String topicMode;

	public TopicModel() {
	}

	/**
	 * Reads in writeToParcel's order. Every field is a String, so swapping two lines would
	 * silently swap their values without any type error to reveal it.
	 */
	private TopicModel(Parcel in) {
		topicId = in.readString();
		topicImg = in.readString();
		brief = in.readString();
		discount = in.readString();
		targetId = in.readString();
		targetUrl = in.readString();
		title = in.readString();
		remainTime = in.readString();
		showTimeType = in.readString();
		topicMode = in.readString();
	}

	public String getTopicId() {
		return topicId;
	}
	public void setTopicId(String topicId) {
		this.topicId = topicId;
	}
	public String getTopicImg() {
		return topicImg;
	}
	public void setTopicImg(String topicImg) {
		this.topicImg = topicImg;
	}
	public void setBrief(String brief) {
		this.brief = brief;
	}
	public String getDiscount() {
		return discount;
	}
	public void setDiscount(String discount) {
		this.discount = discount;
	}
	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}
	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getRemainTime() {
		return remainTime;
	}
	public void setRemainTime(String remainTime) {
		this.remainTime = remainTime;
	}
	public String getShowTimeType() {
		return showTimeType;
	}
	public void setShowTimeType(String showTimeType) {
		this.showTimeType = showTimeType;
	}
	public void setTopicMode(String topicMode) {
		this.topicMode = topicMode;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here is the Parcel layout and has to stay in step with the private
		// constructor.
		dest.writeString(topicId);
		dest.writeString(topicImg);
		dest.writeString(brief);
		dest.writeString(discount);
		dest.writeString(targetId);
		dest.writeString(targetUrl);
		dest.writeString(title);
		dest.writeString(remainTime);
		dest.writeString(showTimeType);
		dest.writeString(topicMode);
	}

	/**
	 * The framework calls this when the object is read back from a Parcel or a Bundle.
	 */
	public static final Parcelable.Creator<TopicModel> CREATOR = new Parcelable.Creator<TopicModel>() {
		@Override
		public TopicModel createFromParcel(Parcel in) {
			return new TopicModel(in);
		}

		@Override
		public TopicModel[] newArray(int size) {
			return new TopicModel[size];
		}
	};
}
