package com.x52im.rainbowchat.im.dto;

import com.google.gson.Gson;

/**
 * The body of a chat message on the IM link: sender f, target t, content m and its type ty
 * (0 text, 1 image, 2 voice, 3/4 gift, 5 file, 6 short video, 90 system).
 */
public class MsgBodyRoot {
	/**
	 * The default 0 is the text type.
	 */
	protected int ty = 0;
	protected String f = null;
	protected String t = null;
	protected String m = null;

	/** The body the sender put in a packet, or null when the text is no body. */
	public static MsgBodyRoot parseFromSender(String json) {
		try {
			// Only the root fields are read, so subclass fields such as nickName are dropped.
			// Malformed JSON gives null.
			return new Gson().fromJson(json, MsgBodyRoot.class);
		} catch (Exception e) {
			return null;
		}
	}

	public int getTy() {
		return ty;
	}

	public String getF() {
		return f;
	}

	public String getT() {
		return t;
	}

	public String getM() {
		return m;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{ty=" + ty + ", f=" + f + ", t=" + t + ", m=" + m + "}";
	}
}
