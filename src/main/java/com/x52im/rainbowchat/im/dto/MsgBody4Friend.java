package com.x52im.rainbowchat.im.dto;

/**
 * The body of a friend chat message (typeu 3).
 */
public class MsgBody4Friend extends MsgBodyRoot {

	/**
	 * The argument order is from, to, m, ty, unlike the group and guest builders.
	 */
	public static MsgBody4Friend constructFriendChatMsgBody(String fromUid, String toUid, String m, int ty) {
		MsgBody4Friend body = new MsgBody4Friend();
		body.f = fromUid;
		body.t = toUid;
		body.m = m;
		body.ty = ty;
		return body;
	}
}
