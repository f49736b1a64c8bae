/*
 * Immutable triple of province, city and area Region values, all set in the constructor and
 * exposed through getters; the constructor does not check for null.
 */
package com.selbeno.mall.entity;

/**
 * 省、市、区三级地区的组合。
 */
public class PCARegion {

	private Region province;
	private Region city;
	private Region area;

	public PCARegion(Region province, Region city, Region area) {
		this.province = province;
		this.city = city;
		this.area = area;
	}

	public Region getProvince() {
		return province;
	}
	public Region getCity() {
		return city;
	}
	public Region getArea() {
		return area;
	}
}
