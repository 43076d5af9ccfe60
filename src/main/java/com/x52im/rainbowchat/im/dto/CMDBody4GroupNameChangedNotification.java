package com.x52im.rainbowchat.im.dto;

/**
 * The push that a group was renamed (typeu 51), with the text to show for it.
 */
public class CMDBody4GroupNameChangedNotification {
	private String gid;
	/**
	 * There are getters only; the fields are filled when the push is read.
	 */
	private String nnewGroupName;
	private String notificationContent;

	public String getGid() {
		return gid;
	}

	public String getNnewGroupName() {
		return nnewGroupName;
	}

	public String getNotificationContent() {
		return notificationContent;
	}

	@Override
	public String toString() {
		// The shown text is included in the log output.
		return "CMDBody4GroupNameChangedNotification{gid=" + gid + ", nnewGroupName=" + nnewGroupName + ", notificationContent=" + notificationContent + "}";
	}
}
