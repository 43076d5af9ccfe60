/*
 * Works out where avatars are cached on the device and the URL they are downloaded from, and opens
 * the full-size avatar viewer. The cache directory is an "avatar" folder next to the voice
 * directory, so it is null whenever the voice directory is null. The viewer is started for a
 * result only for the user's own avatar, so that ProfileAvatarChangeWrapper can pick up a change
 * request.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.more.avatar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendvoice.SendVoiceHelper;
import com.sytanor.zeroyeareducation.rainbowchat.utils.ServerConfig;
import com.eva.android.widget.ImageViewActivity;
import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;

import java.io.File;

/**
 * 用户头像：本地缓存目录、下载地址与大图查看。
 */
public class AvatarHelper
{
	/** 头像的缓存目录（无结尾的"/"，与语音留言同在APP的数据目录下），SD卡不可用时为null */
	public static String getUserAvatarSavedDir(Context context)
	{
		String voiceDir = SendVoiceHelper.getSendVoiceSavedDir(context);
		// Example: a voice directory "/data/app/voice" has parent "/data/app", which gives
		// "/data/app/avatar".
		return voiceDir == null ? null : new File(voiceDir).getParent() + "/avatar";
	}

	public static String getUserAvatarSavedDirHasSlash(Context context)
	{
		String dir = getUserAvatarSavedDir(context);
		// The slash-ended form is for callers that append file names directly.
		return dir == null ? null : dir + "/";
	}

	/** 某用户头像在本地缓存中的文件名 */
	public static String getUserAvatarCacheFileName(String uid)
	{
		// Example: uid "123" gives "avatar_123.jpg". The upload writes its target under this same
		// name and the loader reads it, so a new avatar replaces the cached one.
		return "avatar_" + uid + ".jpg";
	}

	/** 某用户头像的下载地址（没有头像的用户，服务端回复404） */
	public static String getUserAvatarDownloadURL(Context context, String uid)
	{
		return ServerConfig.HTTP_ROOT + "/UserAvatarDownloader?user_uid=" + uid;
	}

	/**
	 * 查看大头像；本地用户自己的头像在查看界面中可以更换（结果回到ProfileAvatarChangeWrapper）。
	 */
	public static void showAvatarImage(Activity activity, String uid, String fileName)
	{
		RosterElementEntity me = MainApplication.getInstance(activity).getIMClientManager().getLocalUserInfo();
		// uid must not be null; equals is called on it.
		boolean isMine = me != null && uid.equals(me.getUser_uid());
		Intent intent = new Intent(activity, AvatarViewActivity.class)
				.putExtra(ImageViewActivity.EXTRA_IMAGE_DATA_TYPE, ImageViewActivity.TYPE_URL)
				.putExtra(ImageViewActivity.EXTRA_IMAGE_DATA_SRC, getUserAvatarDownloadURL(activity, uid))
				.putExtra(ImageViewActivity.EXTRA_SAVE_DIR, activity.getCacheDir().getAbsolutePath() + "/avatar_view_" + uid)
				.putExtra(AvatarViewActivity.EXTRA_CAN_CHANGE, isMine);
		// The host activity must forward onActivityResult to ProfileAvatarChangeWrapper for this
		// request code to have any effect.
		if (isMine)
			activity.startActivityForResult(intent, ProfileAvatarChangeWrapper.REQUEST_CODE_VIEW_AVATAR);
		else
			activity.startActivity(intent);
	}
}
