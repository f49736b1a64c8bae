/*
 * Home carousel slide held as five strings: a title, an image address and three target fields (an
 * id, a gid and a url). Nothing in this class chooses between the target fields, and it has only
 * getters and setters.
 */
package com.selbeno.mall.entity;

/**
 * 首页轮播图。
 */
public class SlideModel {

	private String title;
	private String imageUrl;
	private String targetId;
	private String targetGid;
	private String targetUrl;

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	public String getTargetId() {
		return targetId;
	}
	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}
	public String getTargetGid() {
		return targetGid;
	}
	public void setTargetGid(String targetGid) {
		this.targetGid = targetGid;
	}
	public String getTargetUrl() {
		return targetUrl;
	}
	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}
}
