/*
 * Plain bean with only getters and setters, so nothing keeps sortLetters in step with name;
 * whoever fills it must set both.
 */
package com.selbeno.mall.entity;

/**
 * List entry shown by name and grouped by sortLetters, the pinyin initial of name.
 */
public class SortModel {
	
	private String name;   //显示的数据
	private String sortLetters;  //显示数据拼音的首字母
	
	/**
	 * topicMode, topicid, targetId and targetUrl are stored as given; nothing here reads, checks
	 * or links them, so null passes through.
	 */
	private String topicMode;
	
	private String topicid;
	
	private String targetId;
	
	private String targetUrl ;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getSortLetters() {
		return sortLetters;
	}
	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}
	public String getTopicMode() {
		return topicMode;
	}
	public void setTopicMode(String topicMode) {
		this.topicMode = topicMode;
	}
	public String getTopicid() {
		return topicid;
	}
	public void setTopicid(String topicid) {
		this.topicid = topicid;
	}
	public String getTargetId() {
		return targetId;
	}
	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}
	public String getTargetUrl() {
		return targetUrl;
	}
	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}
	
	
}
