/*
 * Builds the local file names, the local save directory and the server download URLs for short
 * videos and their first-frame thumbnails. A local video is named "<number>_<name>.mp4", and
 * getDurationFromShortVideoFileName reads that leading number back as milliseconds. The local
 * thumbnail keeps the video's base name, while the server-side thumbnail is named after the
 * video's md5. The directory and URL builders return null when external storage is missing or no
 * local user is logged in, and callers get these nulls as they are.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendshortvideo;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.rainbowchat.utils.ServerConfig;
import com.eva.epc.common.file.FileHelper;
import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;

import java.io.File;

/**
 *
 * 该类主要功能：短视频处理工具类
 *
 */
public class ReceivedShortVideoHelper
{
	/*端上说明：
	* 短视频文件保存路径为子目录："/.rainbowchatx_pro/shortvideo"
	**/

	private static String TAG = ReceivedShortVideoHelper.class.getSimpleName();

	/**
	 * 根据指定的短视频文件名构造出与之对应的首帧画面本地保存文件名（即首帧画面文件相对于短视频来说只是后缀名不同）。
	 *
	 * @param videoFileName
	 * @return
	 */
	public static String constructShortVideoThumbName_localSaved(String videoFileName)
	{
		if(videoFileName == null)
		{
			Log.w(TAG, "无效的参数：videoFileName == null!");
			return null;
		}
		// 去掉短视频文件名的扩展名后加上".jpg"即为首帧画面的文件名
		String result = FileHelper.getFileNameWithoutExt(videoFileName)+".jpg";
		// Because the thumbnail keeps the video's base name, it can be found from the video name
		// alone, which SendShortVideoHelper relies on when it looks up the thumbnail before
		// uploading it.
		return result;
	}

	/**
	 * 根据指定的短视频文件md5构造出与之对应的首帧画面的文件名（即上传到服务端保存时的文件名）。
	 *
	 * @param videoFileMd5
	 * @return
	 */
	public static String constructShortVideoThumbName_toServer(String videoFileMd5)
	{
		if(videoFileMd5 == null)
		{
			Log.w(TAG, "无效的参数：videoFileMd5 == null!");
			return null;
		}
		// 短视频帧文件的文件名直接是短视频文件的md5，后缀为".jpg"
		String result = videoFileMd5+".jpg";
		// Naming by md5 rather than by local name means the same video content always maps to the
		// same thumbnail name on the server, whatever it was called on the device.
		return result;
	}

	/**
	 * 构造本地所需的短视频文件名（格式为：前缀_文件名.mp4）
	 * @param srcFileUID
	 * @return
	 */
	public static String constructShortVideoFileName(long srcFileUID, String fileNameFromSrcFileUID)
	{
		if(fileNameFromSrcFileUID == null)
		{
			Log.w(TAG, "无效的参数：fileNameNoExt == null!");
			return null;
		}
		// For example, 15300 and "abc" give "15300_abc.mp4", and getDurationFromShortVideoFileName
		// later parses the "15300" prefix from this exact layout.
		return String.valueOf(srcFileUID)+"_"+fileNameFromSrcFileUID+".mp4";
	}

	/**
	 * 根据指定的短视频文件名获得时长（此值保存在短视频文件名的前缀里）。
	 *
	 * @param shortVideoFileName
	 * @return 如果根据短视频名称解析出来的时长是为0则表示时长未知或短视频名称是非法的（不含有前缀）
	 */
	public static int getDurationFromShortVideoFileName(String shortVideoFileName)
	{
		int result = 0;
		// A null name or one without an underscore skips parsing, so the result stays 0, meaning
		// unknown.
		if(shortVideoFileName != null && shortVideoFileName.contains("_"))
		{
			// Only the text before the first underscore is used, so underscores later in the name
			// do not matter.
			String timestampStr = shortVideoFileName.substring(0, shortVideoFileName.indexOf("_"));
			try
			{
				// A prefix that is not a number makes the exception be swallowed, leaving 0. A
				// valid prefix is treated as milliseconds and cut down to whole seconds:
				// "15300_abc.mp4" gives 15300 / 1000 = 15.
				long timestamp = Long.parseLong(timestampStr);
				// 先转成秒单位
				result = (int)(timestamp /1000);
			}
			catch (Exception eee){}
		}

		return result;
	}

	/**
	 * 获得短视频首次自动保存的目录字符串（其中"/"后缀）
	 *
	 * @return
	 */
	public static String getReceivedShortVideoSavedDirHasSlash()
	{
		String result = getReceivedShortVideoSavedDir();
		if(result == null)
		{
			return null;
		}
		// The trailing slash lets callers append a bare file name directly.
		return result+"/";
	}

	/**
	 * 获得短视频首次自动保存的目录字符串
	 *
	 * @return
	 */
	public static String getReceivedShortVideoSavedDir()
	{
		File receivedShortVideoDirFile = Environment.getExternalStorageDirectory();
		String result = null;
		// Only the path string is built here, and the directory itself is not created. The result
		// is null when the storage root is missing or does not exist.
		if(receivedShortVideoDirFile != null && receivedShortVideoDirFile.exists())
		{
			result = receivedShortVideoDirFile.getAbsolutePath()+ "/.rainbowchatx_pro/shortvideo";
		}
		return result;
	}

	/**
	 * 根据短视频文件名构造下载它的URL地址（从服务端）。
	 *
	 * @param shortVideoFileName
	 * @param shortVideoFileMd5
	 * @return
	 */
	public static String getShortVideoDownloadURL(Context context, String shortVideoFileName, String shortVideoFileMd5)
	{
		RosterElementEntity localUserInfo = MainApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		String result = null;
		if(localUserInfo != null)
		{
			 // The server finds the video by both its file name and its md5, on behalf of the
			 // logged-in user; with no local user the result stays null.
			 result = ServerConfig.HTTP_ROOT + "/ShortVideoDownloader" +
					 "?user_uid=" + localUserInfo.getUser_uid() +
					 "&file_name=" + shortVideoFileName +
					 "&file_md5=" + shortVideoFileMd5;
		}
		return result;
	}

	/**
	 * 根据短视频帧文件名构造下载它的URL地址（从服务端）。
	 *
	 * @param shortVideoThumbFileName
	 * @param shortVideoFileMd5
	 * @return
	 */
	public static String getShortVideoThumbDownloadURL(Context context, String shortVideoThumbFileName, String shortVideoFileMd5)
	{
		RosterElementEntity localUserInfo = MainApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		String result = null;
		if(localUserInfo != null)
		{
			// The server finds the thumbnail by its own file name plus the md5 of the video it
			// belongs to.
			result = ServerConfig.HTTP_ROOT + "/ShortVideoThumbDownloader" +
					 "?user_uid=" + localUserInfo.getUser_uid() +
					 "&thumb_image_file_name=" + shortVideoThumbFileName +
					 "&video_file_md5=" + shortVideoFileMd5;
		}
		return result;
	}

}
