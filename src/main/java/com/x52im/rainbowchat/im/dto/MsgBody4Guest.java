package com.x52im.rainbowchat.im.dto;

/**
 * The body of a temp (guest) chat message (typeu 42 out, 43 in), with the sender's nickname.
 */
public class MsgBody4Guest extends MsgBodyRoot {
	private String nickName = null;
	private String userAvatarFileName = null;

	/**
	 * This uses the same argument order as the group builder. The avatar file name stays null
	 * unless setUserAvatarFileName is called.
	 */
	public static MsgBody4Guest constructGuestChatMsgBody(int ty, String fromUid, String nickName, String toUid, String m) {
		MsgBody4Guest body = new MsgBody4Guest();
		body.ty = ty;
		body.f = fromUid;
		body.nickName = nickName;
		body.t = toUid;
		body.m = m;
		return body;
	}

	public String getNickName() {
		return nickName;
	}

	public String getUserAvatarFileName() {
		return userAvatarFileName;
	}

	public void setUserAvatarFileName(String userAvatarFileName) {
		this.userAvatarFileName = userAvatarFileName;
	}
}
