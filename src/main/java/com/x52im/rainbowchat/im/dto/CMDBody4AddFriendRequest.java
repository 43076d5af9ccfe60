/*
 * Write-only holder for an add-friend request: local uid, target uid and a note. It has setters
 * and no getters.
 */
package com.x52im.rainbowchat.im.dto;

/**
 * An add-friend request (typeu 5 to the server).
 */
public class CMDBody4AddFriendRequest {
	private String localUserUid;
	private String friendUserUid;
	private String desc;

	public void setLocalUserUid(String localUserUid) {
		this.localUserUid = localUserUid;
	}

	public void setFriendUserUid(String friendUserUid) {
		this.friendUserUid = friendUserUid;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
}
