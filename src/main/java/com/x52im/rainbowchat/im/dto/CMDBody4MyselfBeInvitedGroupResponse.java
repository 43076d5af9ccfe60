package com.x52im.rainbowchat.im.dto;

import com.x52im.rainbowchat.http.logic.dto.GroupEntity;

/**
 * The push that the local user was invited into a group (typeu 46): the group and the inviter's
 * nickname.
 */
public class CMDBody4MyselfBeInvitedGroupResponse extends GroupEntity {
	/**
	 * Only the inviter's nickname is added; the group's fields come from GroupEntity.
	 */
	private String initveBeNickName;

	public String getInitveBeNickName() {
		return initveBeNickName;
	}

	@Override
	public String toString() {
		return "CMDBody4MyselfBeInvitedGroupResponse{g_id=" + getG_id() + ", g_name=" + getG_name() + ", initveBeNickName=" + initveBeNickName + "}";
	}
}
