/*
 * Shipping address held as plain strings: the names and ids of the province, city and district,
 * plus the street line, the contact and the address id. The longer constructor, which takes
 * zipcode and email, delegates to the shorter one with isDefault set to false and then sets those
 * two fields. isDefault is the only field with a setter, so every other value is fixed when the
 * object is built.
 */
package com.selbeno.mall.entity;

import java.io.Serializable;

/**
 * 收货地址。UserModel 持有它并由 Gson 整体保存，所以可序列化。
 */
public class Consignee implements Serializable {

	private String consignee;
	private String mobile;
	private String provinceName;
	private String cityName;
	private String districtName;
	private String address;
	private String provinceId;
	private String cityId;
	private String districtId;
	private String addressId;
	private String zipcode;
	private String email;
	//是否默认地址
	private boolean isDefault;

	public Consignee(String consignee, String mobile, String provinceName,
			String cityName, String districtName, String address,
			String provinceId, String cityId, String districtId,
			String addressId, String zipcode, String email) {
		// The delegating call has to be the first statement, so zipcode and email are assigned
		// after it; on this path isDefault is always false.
		this(consignee, mobile, provinceName, cityName, districtName, address,
				provinceId, cityId, districtId, addressId, false);
		this.zipcode = zipcode;
		this.email = email;
	}

	public Consignee(String consignee, String mobile, String provinceName,
			String cityName, String districtName, String address,
			String provinceId, String cityId, String districtId,
			String addressId, boolean isDefault) {
		this.consignee = consignee;
		this.mobile = mobile;
		this.provinceName = provinceName;
		this.cityName = cityName;
		this.districtName = districtName;
		this.address = address;
		this.provinceId = provinceId;
		this.cityId = cityId;
		this.districtId = districtId;
		this.addressId = addressId;
		this.isDefault = isDefault;
	}

	public String getConsignee() {
		return consignee;
	}
	public String getMobile() {
		return mobile;
	}
	public String getProvinceName() {
		return provinceName;
	}
	public String getCityName() {
		return cityName;
	}
	public String getDistrictName() {
		return districtName;
	}
	public String getAddress() {
		return address;
	}
	public String getProvinceId() {
		return provinceId;
	}
	public String getCityId() {
		return cityId;
	}
	public String getDistrictId() {
		return districtId;
	}
	public String getAddressId() {
		return addressId;
	}
	public boolean isDefault() {
		return isDefault;
	}
	/**
	 * The only mutator in the class; every other field keeps its constructor value.
	 */
	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}
}
