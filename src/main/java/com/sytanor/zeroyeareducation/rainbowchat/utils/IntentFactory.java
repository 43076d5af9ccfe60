/*
 * Builds the app's screen intents and reads their extras back. Each create method stores values
 * under a small shared set of keys, and its parse method reads the same keys with fixed defaults,
 * returning one value or a list with fixed positions. Keys carry different types on different
 * screens (FLAG holds an int, a boolean or a string), so a create method and its parse method must
 * change together.
 */
package com.sytanor.zeroyeareducation.rainbowchat.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.ChatActivity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendfile.BigFileViewerActivity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.vv.VideoCallComeActivity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_group.GroupChattingActivity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_guest.TempChatActivity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.launch.HelpActivity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.launch.LoginActivity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.launch.PortalActivity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.more.CommonWebActivity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.profile.photo.PhotosViewActivity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.profile.voice.PVoiceViewActivity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.register.ForgetPassWordActivity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.register.RegisterActivity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.register.RegisterSuccessActivity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.sns.FindFriendFormActivity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.sns.FindFriendResultActivity2;
import com.sytanor.zeroyeareducation.rainbowchat.logic.sns.FriendInfoActivity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.sns.VerificationRemindersActivity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.sns_group.GroupInfoActivity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.sns_group.GroupMemberActivity;
import com.eva.epc.common.util.CommonUtils;
import com.x52im.rainbowchat.http.logic.dto.GroupEntity;
import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;
import com.x52im.rainbowchat.http.logic.dto.UserRegisterDTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

/**
 * 本APP各界面的Intent：每个create*写入的参数由对应的parse*按同样的顺序读出。
 */
public class IntentFactory
{
	/**
	 * A getter of the wrong type on a key, such as getIntExtra on a boolean FLAG, returns its
	 * default instead of the stored value.
	 */
	private static final String UID = "uid", NAME = "name", PSW = "psw", FLAG = "flag", TIME = "time", OBJ = "obj"
			, URL = "url", DIR = "dir", MD5 = "md5", LENGTH = "length", GID = "gid", CAN = "can";

	public static Intent createPortalIntent(Context context)
	{
		return new Intent(context, PortalActivity.class);
	}

	/** 使用帮助：guideMode为1时是首次运行的引导（看完进入登录），onlyShow为true时只是查看 */
	public static Intent createHelpActivityIntent(Context context, int guideMode, boolean onlyShow)
	{
		// guideMode goes in FLAG and onlyShow in CAN.
		return new Intent(context, HelpActivity.class).putExtra(FLAG, guideMode).putExtra(CAN, onlyShow);
	}

	public static ArrayList<Object> parseHelpActivityIntent(Intent intent)
	{
		// A missing onlyShow defaults to true, unlike the CAN default of false on other screens.
		return new ArrayList<Object>(Arrays.asList(intent.getIntExtra(FLAG, 0), intent.getBooleanExtra(CAN, true)));
	}

	public static Intent createLoginIntent(Context context)
	{
		return new Intent(context, LoginActivity.class);
	}

	/** 带上登录名和密码（注册成功后回到登录界面） */
	public static Intent createLoginIntent(Context context, String uid, String psw)
	{
		// The credentials go in UID and PSW on top of the plain login intent.
		return createLoginIntent(context).putExtra(UID, uid).putExtra(PSW, psw);
	}

	/** [0]登录名，[1]密码 */
	public static ArrayList<String> parseLoginFormIntent(Intent intent)
	{
		// Both entries are null when the screen was opened through the one-argument
		// createLoginIntent.
		return new ArrayList<String>(Arrays.asList(intent.getStringExtra(UID), intent.getStringExtra(PSW)));
	}

	public static Intent createRegisterIntent(Activity activity)
	{
		return new Intent(activity, RegisterActivity.class);
	}

	public static Intent createRegisterSuccessIntent(Activity activity, UserRegisterDTO u)
	{
		return new Intent(activity, RegisterSuccessActivity.class).putExtra(OBJ, u);
	}

	public static UserRegisterDTO parseRegisterSuccessIntent(Intent intent)
	{
		// Read back with getSerializableExtra and a cast; null if the extra is missing.
		return (UserRegisterDTO) intent.getSerializableExtra(OBJ);
	}

	public static Intent createForgetPassWordIntent(Activity activity)
	{
		return new Intent(activity, ForgetPassWordActivity.class);
	}

	public static Intent createCommonWebActivityIntent(Activity activity, String url)
	{
		return new Intent(activity, CommonWebActivity.class).putExtra(URL, url);
	}

	public static String parseCommonWebActivityIntent(Intent intent)
	{
		// Null if no URL extra was set.
		return intent.getStringExtra(URL);
	}

	public static Intent createPhotosViewActivityIntent(Activity activity, String uid, boolean canManage)
	{
		// Photo and voice screens use the same two keys, so one parse method serves both.
		return new Intent(activity, PhotosViewActivity.class).putExtra(UID, uid).putExtra(CAN, canManage);
	}

	public static Intent createPVoiceViewActivityIntent(Activity activity, String uid, boolean canManage)
	{
		return new Intent(activity, PVoiceViewActivity.class).putExtra(UID, uid).putExtra(CAN, canManage);
	}

	/** 个人相册、个人语音界面：[0]uid，[1]是否可管理（Boolean） */
	public static ArrayList<Object> parseProfileResViewActivityIntent(Intent intent)
	{
		// canManage defaults to false when missing.
		return new ArrayList<Object>(Arrays.asList(intent.getStringExtra(UID), intent.getBooleanExtra(CAN, false)));
	}

	public static Intent createChatIntent(Context activity, String uid)
	{
		// A plain chat: no incoming voice call and a time of 0.
		return createChatIntent(activity, uid, false, 0);
	}

	/** incomingVoiceCall为true时是为接听实时语音而打开，time为来电时间 */
	public static Intent createChatIntent(Context activity, String uid, boolean incomingVoiceCall, long time)
	{
		// FLAG holds a boolean on this screen and TIME a long.
		return new Intent(activity, ChatActivity.class).putExtra(UID, uid).putExtra(FLAG, incomingVoiceCall).putExtra(TIME, time);
	}

	/** [0]好友uid，[1]是否接听语音（Boolean），[2]来电时间（Long） */
	public static ArrayList<Object> parseChatIntent(Intent intent)
	{
		// Missing extras give false and 0; the list holds them as a Boolean and a Long.
		return new ArrayList<Object>(Arrays.asList(intent.getStringExtra(UID), intent.getBooleanExtra(FLAG, false), intent.getLongExtra(TIME, 0)));
	}

	/** 短视频录制：由系统的录像界面完成 */
	public static Intent createShortVideoRecordActivityIntent(Activity activity)
	{
		// No component is set, so the system resolves ACTION_VIDEO_CAPTURE to a camera app.
		return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
	}

	public static Intent createBigFileViewerIntent(Activity activity, String fileName, String fileDir, String fileMd5, long fileLength, boolean canDownload)
	{
		// Five extras; fileLength is stored as a long, so it must be read with getLongExtra.
		return new Intent(activity, BigFileViewerActivity.class).putExtra(NAME, fileName).putExtra(DIR, fileDir)
				.putExtra(MD5, fileMd5).putExtra(LENGTH, fileLength).putExtra(CAN, canDownload);
	}

	/** [0]文件名，[1]目录，[2]md5，[3]长度（Long），[4]可否下载（Boolean） */
	public static ArrayList<Object> parseBigFileViewerIntent(Intent intent)
	{
		// A missing length gives 0 and a missing canDownload gives false.
		return new ArrayList<Object>(Arrays.asList(intent.getStringExtra(NAME), intent.getStringExtra(DIR), intent.getStringExtra(MD5)
				, intent.getLongExtra(LENGTH, 0), intent.getBooleanExtra(CAN, false)));
	}

	public static Intent createVideoCallComeIntent(Context activity, String uid)
	{
		return new Intent(activity, VideoCallComeActivity.class).putExtra(UID, uid);
	}

	public static String parseVideoCallComeIntent(Intent intent)
	{
		// Null if no uid was set.
		return intent.getStringExtra(UID);
	}

	public static String parseVideoCallOutIntent(Intent intent)
	{
		// Reads the same UID key as the incoming-call parser.
		return intent.getStringExtra(UID);
	}

	public static Intent createGroupChatIntent(Context activity, String gid, String gname)
	{
		// The group id goes in GID and the name in NAME, which parseBBSChatIntent reads back.
		return new Intent(activity, GroupChattingActivity.class).putExtra(GID, gid).putExtra(NAME, gname);
	}

	/** [0]群id，[1]群名 */
	public static ArrayList<String> parseBBSChatIntent(Intent intent)
	{
		return new ArrayList<String>(Arrays.asList(intent.getStringExtra(GID), intent.getStringExtra(NAME)));
	}

	/** 临时聊天，好友数上限取本地用户的设置 */
	public static Intent createTempChatIntent(Context activity, String uid, String nickname)
	{
		// Passes null to CommonUtils.getIntValue, with 0 as its fallback, when there is no local
		// user.
		RosterElementEntity me = MainApplication.getInstance(activity).getIMClientManager().getLocalUserInfo();
		return new Intent(activity, TempChatActivity.class).putExtra(UID, uid).putExtra(NAME, nickname)
				.putExtra(FLAG, CommonUtils.getIntValue(me == null ? null : me.getMaxFriend(), 0));
	}

	/** [0]uid，[1]昵称，[2]好友数上限（Integer） */
	public static ArrayList<Object> parseTempChatIntent(Intent intent)
	{
		// FLAG holds an int on this screen and defaults to 0.
		return new ArrayList<Object>(Arrays.asList(intent.getStringExtra(UID), intent.getStringExtra(NAME), intent.getIntExtra(FLAG, 0)));
	}

	public static Intent createFriendInfoListIntent(Activity activity, String online, String sex)
	{
		// The online and sex conditions reuse the FLAG and NAME keys as strings.
		return new Intent(activity, FindFriendResultActivity2.class).putExtra(FLAG, online).putExtra(NAME, sex);
	}

	/** 随机找人的结果：[0]在线条件，[1]性别条件 */
	public static ArrayList<String> parseFriendInfoListIntent(Intent intent)
	{
		return new ArrayList<String>(Arrays.asList(intent.getStringExtra(FLAG), intent.getStringExtra(NAME)));
	}

	public static Intent createFriendInfoIntent(Activity activity, RosterElementEntity friend)
	{
		return new Intent(activity, FriendInfoActivity.class).putExtra(OBJ, friend);
	}

	public static Vector<RosterElementEntity> parseFriendInfoIntent(Intent intent)
	{
		Vector<RosterElementEntity> v = new Vector<RosterElementEntity>();
		// Always one element, which is null if the extra is missing.
		v.add((RosterElementEntity) intent.getSerializableExtra(OBJ));
		return v;
	}

	public static Intent createGroupMemberActivityIntent(Activity activity, int usedFor, String gid, boolean isOwner)
	{
		// usedFor goes in FLAG as an int and isOwner in CAN.
		return new Intent(activity, GroupMemberActivity.class).putExtra(FLAG, usedFor).putExtra(GID, gid).putExtra(CAN, isOwner);
	}

	/** [0]用途（Integer），[1]群id，[2]是否群主（Boolean） */
	public static ArrayList<Object> parseGroupMemberActivityIntent(Intent intent)
	{
		// Defaults are 0, null and false.
		return new ArrayList<Object>(Arrays.asList(intent.getIntExtra(FLAG, 0), intent.getStringExtra(GID), intent.getBooleanExtra(CAN, false)));
	}

	public static Intent createGroupInfoIntent(Activity activity, GroupEntity group)
	{
		return new Intent(activity, GroupInfoActivity.class).putExtra(OBJ, group);
	}

	public static GroupEntity parseGroupInfoIntent(Intent intent)
	{
		// Null if no group was stored.
		return (GroupEntity) intent.getSerializableExtra(OBJ);
	}

	public static Intent createVerificationRemindersActivityIntent(Context activity)
	{
		return new Intent(activity, VerificationRemindersActivity.class);
	}

	public static Intent createFindFriendIntent(Activity activity)
	{
		return new Intent(activity, FindFriendFormActivity.class);
	}
}
