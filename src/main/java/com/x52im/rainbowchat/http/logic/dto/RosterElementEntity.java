/*
 * Serializable holder for one user's profile fields and live status. Changing the status through
 * online(), offline() or setLiveStatus() reports the change to one static observer shared by every
 * instance. Nothing is reported until that observer is set with setLiveStatusChangeObs.
 */
package com.x52im.rainbowchat.http.logic.dto;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Observer;

/**
 * A user as the server sends it: the local user after login, a friend in the roster, or a user
 * found by search. Field names are the JSON names.
 */
public class RosterElementEntity implements Serializable {
	/**
	 * isOnline() treats only 1 as online; any other stored value reads as offline.
	 */
	public static final int LIVE_STATUS_OFFLINE = 0;
	public static final int LIVE_STATUS_ONLINE = 1;

	/** One observer for the whole roster; it gets String[]{user_uid, "1"|"0", time}. */
	private static transient Observer liveStatusChangeObs = null;

	private String user_uid;
	private String user_mail;
	private String nickname;
	private String user_sex;
	private String register_time;
	private String latest_login_time;
	/**
	 * A new instance starts offline, and this initial value is never reported to the observer.
	 */
	private int liveStatus = LIVE_STATUS_OFFLINE;
	private String userAvatarFileName;
	private String whatsUp;
	private String userDesc;
	private String maxFriend;
	private String token;
	private String mustVersion4A;
	private String mustVersionDesc4A;

	/**
	 * Replaces any earlier observer, since only one is kept; passing null turns reporting off.
	 */
	public static void setLiveStatusChangeObs(Observer obs) {
		liveStatusChangeObs = obs;
	}

	public void online() {
		setLiveStatus(LIVE_STATUS_ONLINE);
	}

	public void offline() {
		setLiveStatus(LIVE_STATUS_OFFLINE);
	}

	public boolean isOnline() {
		return liveStatus == LIVE_STATUS_ONLINE;
	}

	public int getLiveStatus() {
		return liveStatus;
	}

	/**
	 * The field is written before the observer runs, so isOnline() already gives the new state.
	 * The observer is called on the caller's thread, even when the value does not change.
	 */
	public void setLiveStatus(int liveStatus) {
		this.liveStatus = liveStatus;
		// The observer's Observable argument is null, so it can tell users apart only by the uid
		// in the array. The time uses the device's default time zone.
		if (liveStatusChangeObs != null)
			liveStatusChangeObs.update(null, new String[]{user_uid, isOnline() ? "1" : "0"
					, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())});
	}

	/** "1" is a man. */
	public boolean isMan() {
		// Null or any value other than "1" reads as not a man.
		return "1".equals(user_sex);
	}

	public String getUser_uid() {
		return user_uid;
	}

	public void setUser_uid(String user_uid) {
		this.user_uid = user_uid;
	}

	public String getUser_mail() {
		return user_mail;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getUser_sex() {
		return user_sex;
	}

	public void setUser_sex(String user_sex) {
		this.user_sex = user_sex;
	}

	public String getRegister_time() {
		return register_time;
	}

	public String getLatest_login_time() {
		return latest_login_time;
	}

	public String getUserAvatarFileName() {
		return userAvatarFileName;
	}

	public void setUserAvatarFileName(String userAvatarFileName) {
		this.userAvatarFileName = userAvatarFileName;
	}

	public String getWhatsUp() {
		return whatsUp;
	}

	public void setWhatsUp(String whatsUp) {
		this.whatsUp = whatsUp;
	}

	public String getUserDesc() {
		return userDesc;
	}

	public void setUserDesc(String userDesc) {
		this.userDesc = userDesc;
	}

	public String getMaxFriend() {
		return maxFriend;
	}

	public String getToken() {
		return token;
	}

	public String getMustVersion4A() {
		return mustVersion4A;
	}

	public String getMustVersionDesc4A() {
		return mustVersionDesc4A;
	}
}
