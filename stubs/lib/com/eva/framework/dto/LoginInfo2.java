/*
 * Replacement for the maker's Android framework (com.eva.*, not served by any registry): a login
 * request, by name and password or by token.
 */
package com.eva.framework.dto;

public class LoginInfo2 {
	private String loginName;
	private String loginPsw;
	private String clientVersion;
	private String deviceInfo;
	private String osType;

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public void setLoginPsw(String loginPsw) {
		this.loginPsw = loginPsw;
	}

	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}

	public void setDeviceInfo(String deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}
}
