/*
 * Serializable holder for one group member: group id, uid, nickname, in-group nickname and avatar
 * file name. It also carries a selection flag that belongs only to the client's list.
 */
package com.x52im.rainbowchat.http.logic.dto;

import java.io.Serializable;

/**
 * A member of a group chat as the server sends it; selected is the member list's own tick.
 */
public class GroupMemberEntity implements Serializable {
	private String g_id;
	private String user_uid;
	private String nickname;
	private String nickname_ingroup;
	private String userAvatarFileName;
	/**
	 * Because it is transient, Java serialization leaves the tick out, so a deserialized copy
	 * starts unselected whatever the sender's list showed.
	 */
	private transient boolean selected = false;

	public String getG_id() {
		return g_id;
	}

	public void setG_id(String g_id) {
		this.g_id = g_id;
	}

	public String getUser_uid() {
		return user_uid;
	}

	public void setUser_uid(String user_uid) {
		this.user_uid = user_uid;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getNickname_ingroup() {
		return nickname_ingroup;
	}

	public String getUserAvatarFileName() {
		return userAvatarFileName;
	}

	public void setUserAvatarFileName(String userAvatarFileName) {
		this.userAvatarFileName = userAvatarFileName;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
