package com.x52im.rainbowchat.im.dto;

/**
 * The body of a group chat message; t is the group id.
 */
public class MsgBody4Group extends MsgBodyRoot {
	private String nickName = null;

	/**
	 * ty comes first here. gid goes into t, so t holds no user uid.
	 */
	public static MsgBody4Group constructGroupChatMsgBody(int ty, String fromUid, String nickName, String gid, String m) {
		MsgBody4Group body = new MsgBody4Group();
		body.ty = ty;
		body.f = fromUid;
		body.nickName = nickName;
		body.t = gid;
		body.m = m;
		return body;
	}

	public String getNickName() {
		return nickName;
	}
}
