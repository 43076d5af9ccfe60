/*
 * Replacement for the maker's Android framework (com.eva.*, not served by any registry): a logout
 * request.
 */
package com.eva.framework.dto;

public class LogoutInfo {
	private String uid;
	private String deviceInfo;
	private String osType;

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setDeviceInfo(String deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}
}
