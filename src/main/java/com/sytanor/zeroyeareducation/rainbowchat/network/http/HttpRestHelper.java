package com.sytanor.zeroyeareducation.rainbowchat.network.http;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.eva.framework.dto.DataFromServer;
import com.eva.framework.dto.LoginInfo2;
import com.eva.framework.dto.LogoutInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sytanor.zeroyeareducation.rainbowchat.utils.ServerConfig;
import com.x52im.rainbowchat.http.logic.dto.GroupEntity;
import com.x52im.rainbowchat.http.logic.dto.GroupMemberEntity;
import com.x52im.rainbowchat.http.logic.dto.OfflineMsgDTO;
import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;
import com.x52im.rainbowchat.http.logic.dto.UserRegisterDTO;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 与服务端的HTTP接口（须在非UI线程中调用）：每个接口是POST到 {HTTP_ROOT}/api/{接口名} 的一个JSON对象，
 * 服务端回复 {"success":..., "returnValue":"..."}，returnValue多为JSON文本。
 */
public class HttpRestHelper
{
	private static final String TAG = HttpRestHelper.class.getSimpleName();

	/** 调用一个接口；网络或服务端出错时返回失败的DataFromServer（returnValue为出错信息） */
	private static DataFromServer post(String api, Object body)
	{
		DataFromServer dfs = new DataFromServer();
		try
		{
			HttpURLConnection conn = (HttpURLConnection) new URL(ServerConfig.HTTP_ROOT + "/api/" + api).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			try (OutputStream out = conn.getOutputStream())
			{
				out.write(new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
			}
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream())
			{
				byte[] buf = new byte[8192];
				for (int n; in != null && (n = in.read(buf)) > 0; )
					reply.write(buf, 0, n);
			}
			conn.disconnect();
			DataFromServer r = new Gson().fromJson(reply.toString("UTF-8"), DataFromServer.class);
			return r == null ? DataFromServer.createDefaultFailed() : r;
		}
		catch (Exception e)
		{
			Log.w(TAG, "HTTP接口" + api + "调用失败：" + e.getMessage());
			dfs.setSuccess(false);
			dfs.setReturnValue(e.getMessage());
			return dfs;
		}
	}

	private static HashMap<String, Object> args(Object... keysAndValues)
	{
		HashMap<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return m;
	}

	private static <T> T fromJson(String json, Type type)
	{
		try
		{
			return json == null ? null : new Gson().<T>fromJson(json, type);
		}
		catch (Exception e)
		{
			Log.w(TAG, "无法解析：" + json);
			return null;
		}
	}

	private static <T> ArrayList<T> listFromJson(String json, Type type)
	{
		ArrayList<T> list = fromJson(json, type);
		return list == null ? new ArrayList<T>() : list;
	}

	// ---------------------------------------------------------------- 账号
	public static DataFromServer submitLoginToServer(LoginInfo2 li)
	{
		return post("login", li);
	}

	public static RosterElementEntity parseLoginFromServer(String json)
	{
		return fromJson(json, RosterElementEntity.class);
	}

	public static DataFromServer submitLogoutToServer(LogoutInfo li)
	{
		return post("logout", li);
	}

	public static DataFromServer submitRegisterToServer(UserRegisterDTO u)
	{
		return post("register", u);
	}

	/** 新账号的uid；"0"表示邮箱已被注册，null或空表示失败 */
	public static String parseRegisterFromServer(String result)
	{
		return result == null ? null : result.trim();
	}

	public static DataFromServer submitForgotPasswordToServer(String mail)
	{
		return post("forgot_password", args("user_mail", mail));
	}

	/** 返回"1"成功，"2"原密码错误 */
	public static DataFromServer submitUserPasswordModifiyToServer(String oldPsw, String newPsw, String uid)
	{
		return post("update_password", args("old_psw", oldPsw, "new_psw", newPsw, "user_uid", uid));
	}

	public static DataFromServer submitUserBaseInfoModifiyToServer(String nickname, String sex, String uid)
	{
		return post("update_base_info", args("nickname", nickname, "user_sex", sex, "user_uid", uid));
	}

	public static DataFromServer submitUserWhatsUpModifiyToServer(String whatsUp, String uid)
	{
		return post("update_whats_up", args("whatsUp", whatsUp, "user_uid", uid));
	}

	public static DataFromServer submitUserOtherCaptionModifiyToServer(String userDesc, String uid)
	{
		return post("update_user_desc", args("userDesc", userDesc, "user_uid", uid));
	}

	// ---------------------------------------------------------------- 好友
	public static DataFromServer submitGetFriendInfoToServer(boolean useMail, String mail, String uid)
	{
		return post("friend_info", args("use_mail", useMail, "user_mail", mail, "user_uid", uid));
	}

	/** 找不到该用户时为null */
	public static RosterElementEntity parseGetFriendInfoFromServer(String json)
	{
		return fromJson(json, RosterElementEntity.class);
	}

	public static DataFromServer submitGetRosterToServer(String myUid)
	{
		return post("roster", args("user_uid", myUid));
	}

	public static ArrayList<RosterElementEntity> parseGetRosterFromServer(String json)
	{
		return listFromJson(json, new TypeToken<ArrayList<RosterElementEntity>>(){}.getType());
	}

	public static DataFromServer submitGetRandomFindFriendsToServer(String myUid, String sex, String online)
	{
		return post("random_users", args("user_uid", myUid, "user_sex", sex, "online", online));
	}

	public static ArrayList<RosterElementEntity> parseGetRandomFindFriendsFromServer(String json)
	{
		return fromJson(json, new TypeToken<ArrayList<RosterElementEntity>>(){}.getType());
	}

	/** 离线时收到的加好友请求 */
	public static DataFromServer submitGetOfflineAddFriendsReqToServer(String myUid)
	{
		return post("offline_friend_requests", args("user_uid", myUid));
	}

	public static ArrayList<RosterElementEntity> parseGetOfflineAddFriendsReqFromServer(String json)
	{
		return listFromJson(json, new TypeToken<ArrayList<RosterElementEntity>>(){}.getType());
	}

	/** 离线消息（取过的不会再给）；fromUid不为null时只取该好友发来的 */
	public static DataFromServer submitGetOfflineChatMessagesToServer(String myUid, String fromUid)
	{
		return post("offline_messages", args("user_uid", myUid, "from_user_uid", fromUid));
	}

	public static ArrayList<OfflineMsgDTO> parseGetOfflineChatMessagesFromServer(String json)
	{
		return listFromJson(json, new TypeToken<ArrayList<OfflineMsgDTO>>(){}.getType());
	}

	// ---------------------------------------------------------------- 群组
	public static DataFromServer submitGetGroupsListFromServer(String myUid)
	{
		return post("groups", args("user_uid", myUid));
	}

	public static ArrayList<GroupEntity> parseGetGroupsListFromServer(String json)
	{
		return fromJson(json, new TypeToken<ArrayList<GroupEntity>>(){}.getType());
	}

	public static DataFromServer submitGetGroupInfoToServer(String gid, String myUid)
	{
		return post("group_info", args("g_id", gid, "user_uid", myUid));
	}

	public static GroupEntity parseGetGroupInfoFromServer(String json)
	{
		return fromJson(json, GroupEntity.class);
	}

	public static DataFromServer submitGetGroupMembersListFromServer(String gid)
	{
		return post("group_members", args("g_id", gid));
	}

	/** 群员列表，无法解析时为空列表 */
	public static ArrayList<GroupMemberEntity> parseGetGroupMembersListFromServer(String json)
	{
		return listFromJson(json, new TypeToken<ArrayList<GroupMemberEntity>>(){}.getType());
	}

	/** 建群：members含群主自己 */
	public static DataFromServer submitCreateGroupToServer(String myUid, String myNickname, ArrayList<GroupMemberEntity> members)
	{
		return post("create_group", args("user_uid", myUid, "nickname", myNickname, "members", members));
	}

	public static GroupEntity parseCreateGroupFromServer(String json)
	{
		return fromJson(json, GroupEntity.class);
	}

	/**
	 * 删除群员（群主）或退出群（members只有自己；群主退出即解散群），members的每行为[gid, uid, nickname]。返回"1"成功
	 */
	public static DataFromServer submitDeleteOrQuitGroupToServer(String myUid, String myNickname, String gid, ArrayList<ArrayList> members)
	{
		return post("remove_members", args("user_uid", myUid, "nickname", myNickname, "g_id", gid, "members", members));
	}

	/** 邀请入群，members的每行为[gid, uid, nickname]。返回"1"成功 */
	public static DataFromServer submitInviteToGroupToServer(String myUid, String myNickname, String gid, ArrayList<ArrayList> members)
	{
		return post("invite_members", args("user_uid", myUid, "nickname", myNickname, "g_id", gid, "members", members));
	}

	/** 转让群主：返回"1"成功，"2"我已不是群主，"3"对方已不在群中 */
	public static DataFromServer submitTransferGroupToServer(String myUid, String newOwnerUid, String newOwnerName, String gid)
	{
		return post("transfer_group", args("user_uid", myUid, "new_owner_uid", newOwnerUid, "new_owner_name", newOwnerName, "g_id", gid));
	}

	/** 修改群名称：返回"1"成功 */
	public static DataFromServer submitGroupNameModifyToServer(String myUid, String myNickname, String gid, String newName)
	{
		return post("rename_group", args("user_uid", myUid, "nickname", myNickname, "g_id", gid, "g_name", newName));
	}

	// ---------------------------------------------------------------- 个人相册、个人语音
	/** 照片数、语音数：{"photo_count":n,"pvoice_count":m} */
	public static DataFromServer queryPhotosAndPVoiceCountFromServer(String uid)
	{
		return post("profile_counts", args("user_uid", uid));
	}

	/** 照片预览列表（每行第0列为文件名） */
	public static DataFromServer queryPhotosPreviewListFromServer(String uid)
	{
		return post("photos", args("user_uid", uid));
	}

	/** 个人语音列表（每行第0列为文件名） */
	public static DataFromServer queryPVoicesListFromServer(String uid)
	{
		return post("pvoices", args("user_uid", uid));
	}

	/** 删除自己的一张照片或一段语音（resType："photo"或"pvoice"）。返回"1"成功 */
	public static DataFromServer submitDeleteProfileResToServer(String uid, String resType, String fileName)
	{
		return post("delete_profile_res", args("user_uid", uid, "res_type", resType, "file_name", fileName));
	}

	// ---------------------------------------------------------------- 大文件
	/** 大文件在服务端的情况（fileType：0文件，1短视频） */
	public static DataFromServer queryBigFileInfoFromServer(String fileMd5, String userUid, int fileType)
	{
		return post("bigfile_info", args("file_md5", fileMd5, "user_uid", userUid, "file_type", fileType));
	}

	/** retCode："1"服务端已有完整文件，"2"已有部分（chunkCount为续传起点的分块号），其它为新文件 */
	public static JSONObject parseBigFileInfoFromServer(String json)
	{
		return JSONObject.parseObject(json);
	}
}
