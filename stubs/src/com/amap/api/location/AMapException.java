/*
 * Stand-in for the AMap location SDK: the error of a location request; code 0 means none.
 */
package com.amap.api.location;

public class AMapException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public AMapException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
