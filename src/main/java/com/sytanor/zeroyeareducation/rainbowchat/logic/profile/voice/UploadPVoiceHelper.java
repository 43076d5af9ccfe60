package com.sytanor.zeroyeareducation.rainbowchat.logic.profile.voice;

import android.content.Context;

import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendvoice.SendVoiceHelper;
import com.sytanor.zeroyeareducation.rainbowchat.utils.ServerConfig;

import java.io.File;

/**
 * 个人语音介绍的文件目录与下载地址。
 */
public class UploadPVoiceHelper
{
	/** 个人语音的保存目录（与语音留言同在APP的数据目录下），SD卡不可用时为null */
	public static String getSendVoiceSavedDir(Context context)
	{
		String voiceDir = SendVoiceHelper.getSendVoiceSavedDir(context);
		return voiceDir == null ? null : new File(voiceDir).getParent() + "/pvoice";
	}

	public static String getSendVoiceSavedDirHasSlash(Context context)
	{
		String dir = getSendVoiceSavedDir(context);
		return dir == null ? null : dir + "/";
	}

	/** 某用户的一段个人语音的下载地址 */
	public static String getPVoiceDownloadURL(Context context, String uid, String fileName)
	{
		return ServerConfig.HTTP_ROOT + "/BinaryDownloader?action=pvoice_d&user_uid=" + uid + "&file_name=" + fileName;
	}
}
