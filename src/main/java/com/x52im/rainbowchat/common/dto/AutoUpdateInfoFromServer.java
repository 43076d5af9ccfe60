/*
 * Read-only holder for the update offer: whether an update is needed, plus the latest APK's
 * version code, size and URL. It has no setters, so fields stay at their defaults unless filled
 * from outside.
 */
package com.x52im.rainbowchat.common.dto;

/**
 * The update offer that comes with a login reply.
 */
public class AutoUpdateInfoFromServer {
	private boolean needUpdate;
	private int latestClientAPKVercionCode;
	private long latestClientAPKFileSize;
	private String latestClientAPKURL;

	public boolean isNeedUpdate() {
		return needUpdate;
	}

	public int getLatestClientAPKVercionCode() {
		return latestClientAPKVercionCode;
	}

	public long getLatestClientAPKFileSize() {
		return latestClientAPKFileSize;
	}

	public String getLatestClientAPKURL() {
		return latestClientAPKURL;
	}
}
