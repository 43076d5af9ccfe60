/*
 * Gives the external-storage directory where received files are kept, with or without a trailing
 * slash, and builds the HTTP URL for downloading a big file by its md5 from a given byte offset.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendfile;

import android.content.Context;
import android.os.Environment;

import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.rainbowchat.utils.ServerConfig;
import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;

import java.io.File;

/**
 * 附件文件保存的帮助辅助类。
 */
public class ReceivedFileHelper {
	/**
	 * 获得本地文件保存的目录路径（以"/"结尾，要保证sdcard卡已插入且可读写）。
	 */
	public static String getReceivedFileSavedDirHasSlash()
	{
		String dir = getReceivedFileSavedDir();
		// Null passes through when no storage is found; otherwise a "/" is appended.
		return dir==null?null:dir+"/";
	}
	
	/**
	 * 获得本地文件保存的目录路径（要保证sdcard卡已插入且可读写）。
	 */
	public static String getReceivedFileSavedDir()
	{
		String fileSaveToDir = null;
		
        File dirfile = Environment.getExternalStorageDirectory();
        // 本地存储卡一定要存在
        if(dirfile!=null && dirfile.exists())
        {
        	// The directory is only named here; nothing in this method creates it.
        	fileSaveToDir = dirfile.getAbsolutePath()+"/.rainbowchatx_pro/file";
        }
		
        return fileSaveToDir;
	}
	
	/**
	 * 获得大文件下载的URL。
	 * 本地用户信息（getLocalUserInfo()）未初始化时，本方法将返回null.
	 *
	 * @param fileMd5 文件的md5值
	 * @param skipLength 文件的起点，即原文件从此点后的内容开始返回给下载端
	 * @return null表示本地用户信息未能初始化
	 */
	public static String getBigFileDownloadURL(Context context, String fileMd5, long skipLength)
	{
		RosterElementEntity localUserInfo = MainApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		
		if(localUserInfo != null)
		{
			String userUid = localUserInfo.getUser_uid();
			// skip_length lets a resumed download fetch only the bytes after that offset, e.g. 40
			// skips the first 40 bytes.
			return ServerConfig.HTTP_ROOT+"/"+"BigFileDownloader?user_uid="+userUid+"&file_md5="+fileMd5+"&skip_length="+skipLength;
		}
		return null;
	}
}
