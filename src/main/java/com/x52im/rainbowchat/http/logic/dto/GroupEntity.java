package com.x52im.rainbowchat.http.logic.dto;

import java.io.Serializable;

/**
 * A group chat as the server sends it. The world channel is the group "-1".
 */
public class GroupEntity implements Serializable {
	/**
	 * The id is a String, so compare it through isWorldChat rather than with ==.
	 */
	public static final String DEFAULT_GROUP_ID_FOR_WORLD = "-1";

	private String g_id;
	private String g_name;
	private String g_owner_user_uid;
	private String g_owner_name;
	private String g_member_count;
	/** "1" when the user who asked is a member of the group. */
	private String imIsInGroup;

	public static boolean isWorldChat(String gid) {
		// With the constant first, a null gid gives false.
		return DEFAULT_GROUP_ID_FOR_WORLD.equals(gid);
	}

	/** Copies the other group's fields into this one. */
	public void update(GroupEntity src) {
		// Every field is overwritten, nulls included. src must not be null.
		this.g_id = src.g_id;
		this.g_name = src.g_name;
		this.g_owner_user_uid = src.g_owner_user_uid;
		this.g_owner_name = src.g_owner_name;
		this.g_member_count = src.g_member_count;
		this.imIsInGroup = src.imIsInGroup;
	}

	public boolean myselfIsInGroup() {
		// Any value other than "1", null included, counts as not a member.
		return "1".equals(imIsInGroup);
	}

	public String getG_id() {
		return g_id;
	}

	public void setG_id(String g_id) {
		this.g_id = g_id;
	}

	public String getG_name() {
		return g_name;
	}

	public void setG_name(String g_name) {
		this.g_name = g_name;
	}

	public String getG_owner_user_uid() {
		return g_owner_user_uid;
	}

	public void setG_owner_user_uid(String g_owner_user_uid) {
		this.g_owner_user_uid = g_owner_user_uid;
	}

	public String getG_owner_name() {
		return g_owner_name;
	}

	public void setG_owner_name(String g_owner_name) {
		this.g_owner_name = g_owner_name;
	}

	public String getG_member_count() {
		return g_member_count;
	}

	public void setG_member_count(String g_member_count) {
		this.g_member_count = g_member_count;
	}
}
