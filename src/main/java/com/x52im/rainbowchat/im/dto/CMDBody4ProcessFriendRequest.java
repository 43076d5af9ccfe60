package com.x52im.rainbowchat.im.dto;

/**
 * The answer to an add-friend request (typeu 8 agree, 9 reject, to the server): the user who asked
 * and the local user who answers.
 */
public class CMDBody4ProcessFriendRequest {
	/**
	 * One body serves both agree and reject. The typeu used when sending tells them apart.
	 */
	private String srcUserUid;
	private String localUserUid;
	private String localUserNickName;

	public void setSrcUserUid(String srcUserUid) {
		this.srcUserUid = srcUserUid;
	}

	public void setLocalUserUid(String localUserUid) {
		this.localUserUid = localUserUid;
	}

	public void setLocalUserNickName(String localUserNickName) {
		this.localUserNickName = localUserNickName;
	}
}
