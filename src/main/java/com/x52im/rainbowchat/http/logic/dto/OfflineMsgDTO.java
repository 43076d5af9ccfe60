package com.x52im.rainbowchat.http.logic.dto;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A chat message kept by the server while its receiver was offline. chat_type "2" is a group
 * message; msg_content is the message body's content and history_time2 its time in epoch ms.
 */
public class OfflineMsgDTO {
	/**
	 * chat_type is a String, so compare it with equals, for example "2".equals(chat_type).
	 */
	private String chat_type;
	private int msg_type;
	private String user_uid;
	private String nickName;
	private String friend_user_uid;
	private String group_id;
	private String group_name;
	private String msg_content;
	private String history_time2;

	/**
	 * Formats a server time in epoch ms in this device's time zone; the text as it is when it is no
	 * number.
	 */
	public static String convertTimstampToDefaultTimeZone(String serverTimestamp, String pattern) {
		// A null or non-numeric timestamp, or a bad pattern, falls into the catch. Surrounding
		// spaces are trimmed first.
		try {
			return new SimpleDateFormat(pattern).format(new Date(Long.parseLong(serverTimestamp.trim())));
		} catch (Exception e) {
			// The input is returned as it is, so a null timestamp gives null.
			return serverTimestamp;
		}
	}

	public String getChat_type() {
		return chat_type;
	}

	public int getMsg_type() {
		return msg_type;
	}

	public String getUser_uid() {
		return user_uid;
	}

	public String getNickName() {
		return nickName;
	}

	public String getFriend_user_uid() {
		return friend_user_uid;
	}

	public String getGroup_id() {
		return group_id;
	}

	public String getGroup_name() {
		return group_name;
	}

	public String getMsg_content() {
		return msg_content;
	}

	public String getHistory_time2() {
		return history_time2;
	}

	@Override
	public String toString() {
		// The nickname and the message content are left out of the log text.
		return "OfflineMsgDTO{chat_type=" + chat_type + ", msg_type=" + msg_type + ", user_uid=" + user_uid
				+ ", group_id=" + group_id + ", history_time2=" + history_time2 + "}";
	}
}
