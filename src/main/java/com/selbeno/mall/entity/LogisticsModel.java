/*
 * One tracking entry made of four strings with no logic; location, context and ftime can be read
 * and written, and time can be set.
 */
package com.selbeno.mall.entity;

/**
 * 物流跟踪的一条记录。
 */
public class LogisticsModel {

	private String time;
	private String location;
	private String context;
	private String ftime;

	public void setTime(String time) {
		this.time = time;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public String getContext() {
		return context;
	}
	public void setContext(String context) {
		this.context = context;
	}
	public String getFtime() {
		return ftime;
	}
	public void setFtime(String ftime) {
		this.ftime = ftime;
	}
}
