/*
 * Holds one user's account, profile, location and order-count fields as plain values behind
 * getters and setters, with no checks or derived values. Every field is a String except consignee,
 * so numbers such as order counts and region ids stay unparsed here. Because the class is
 * Serializable, the whole object can be written out only if its Consignee is serializable as well.
 */
package com.selbeno.mall.entity;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java derives one from the class shape; changing the fields
 * changes it, and copies stored earlier then cannot be read back.
 */
public class UserModel implements Serializable {

	private String pwd;
	private String userid;
	private String avatar;
	private String username;
	private String mobile;

	/**
	 * The one nested object; the getter hands out this same reference, so changes made through it
	 * show up here.
	 */
	private Consignee consignee;

	/**
	 * Order counts are kept as text exactly as set; callers must parse them before doing
	 * arithmetic.
	 */
	private String awaitPayOrderCount;
	private String awaitReceivedOrderCount;
	
	private String alias;
	private String babyConstellation;
	private String babySex;
	private String babyAge;
	
	private String email;
	
	//省id
	private String locationProvinceId;
	
	/**
	 * Province name, kept beside its id above; the setters do not tie the two together, so each
	 * must be updated on its own.
	 */
	private String locationProvince;
	
	//城市id
	private String locationCityId ;
	
	private String locationCity ;
	
	
	
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getBabyConstellation() {
		return babyConstellation;
	}

	public void setBabyConstellation(String babyConstellation) {
		this.babyConstellation = babyConstellation;
	}

	public String getBabySex() {
		return babySex;
	}

	public void setBabySex(String babySex) {
		this.babySex = babySex;
	}

	public String getBabyAge() {
		return babyAge;
	}

	public void setBabyAge(String babyAge) {
		this.babyAge = babyAge;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}
	
	
	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getUsername() {
		return username;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public Consignee getConsignee() {
		return consignee;
	}

	public void setConsignee(Consignee consignee) {
		this.consignee = consignee;
	}

	
	public String getAwaitPayOrderCount() {
		return awaitPayOrderCount;
	}

	public void setAwaitPayOrderCount(String awaitPayOrderCount) {
		this.awaitPayOrderCount = awaitPayOrderCount;
	}

	public String getAwaitReceivedOrderCount() {
		return awaitReceivedOrderCount;
	}

	public void setAwaitReceivedOrderCount(String awaitReceivedOrderCount) {
		this.awaitReceivedOrderCount = awaitReceivedOrderCount;
	}
	
	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getLocationProvinceId() {
		return locationProvinceId;
	}

	public void setLocationProvinceId(String locationProvinceId) {
		this.locationProvinceId = locationProvinceId;
	}

	public String getLocationProvince() {
		return locationProvince;
	}

	public void setLocationProvince(String locationProvince) {
		this.locationProvince = locationProvince;
	}

	public String getLocationCityId() {
		return locationCityId;
	}

	public void setLocationCityId(String locationCityId) {
		this.locationCityId = locationCityId;
	}

	public String getLocationCity() {
		return locationCity;
	}

	public void setLocationCity(String locationCity) {
		this.locationCity = locationCity;
	}

}
