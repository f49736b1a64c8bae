/*
 * Stand-in for the AMap location SDK: a located place (province, city, district) with the error
 * of the request, 0 when there is none. The stand-in location service never makes one.
 */
package com.amap.api.location;

public class AMapLocation {
	private final String province;
	private final String city;
	private final String district;
	private final AMapException exception;

	public AMapLocation(String province, String city, String district, AMapException exception) {
		this.province = province;
		this.city = city;
		this.district = district;
		this.exception = exception;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public AMapException getAMapException() {
		return exception;
	}
}
