package com.sytanor.zeroyeareducation.rainbowchat.logic.profile.photo;

import android.content.Context;

import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendvoice.SendVoiceHelper;
import com.sytanor.zeroyeareducation.rainbowchat.utils.ServerConfig;

import java.io.File;

/**
 * 个人相册照片的本地目录与下载地址（缩略图的文件名为"th_"加原名）。
 */
public class UploadPhotoHelper
{
	public static String getSendPhotoSavedDir(Context context)
	{
		String voiceDir = SendVoiceHelper.getSendVoiceSavedDir(context);
		return voiceDir == null ? null : new File(voiceDir).getParent() + "/photo";
	}

	public static String getSendPhotoSavedDirHasSlash(Context context)
	{
		String dir = getSendPhotoSavedDir(context);
		return dir == null ? null : dir + "/";
	}

	public static String getPhotoDownloadURL(Context context, String fileName)
	{
		return ServerConfig.HTTP_ROOT + "/BinaryDownloader?action=photo_d&file_name=" + fileName;
	}
}
