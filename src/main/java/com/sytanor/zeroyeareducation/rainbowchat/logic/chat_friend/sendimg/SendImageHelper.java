/*
 * Derives where chat images live and how they move. Names come from the content MD5, and the
 * folder sits beside the voice folder. Download URLs carry the local user's uid.
 * processImageUpload posts a saved file on an AsyncTask and reports to the delegate on the UI
 * thread.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendimg;

import android.content.Context;
import android.os.AsyncTask;

import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendvoice.SendVoiceHelper;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.HttpFileUploadHelper;
import com.sytanor.zeroyeareducation.rainbowchat.utils.ServerConfig;
import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;

import java.io.File;
import java.util.HashMap;

/**
 * 聊天图片的文件名、保存目录、上传与下载地址（同SendVoiceHelper之于语音留言）。
 */
public class SendImageHelper
{
	/** 以图片内容的md5命名 */
	public static String constructImageFileName(String md5)
	{
		// Equal content gets an equal name, e.g. MD5 "abc" becomes "abc.jpg".
		return md5 + ".jpg";
	}

	/** 图片的保存目录（与语音留言同在APP的数据目录下），SD卡不可用时为null */
	public static String getSendPicSavedDir(Context context)
	{
		String voiceDir = SendVoiceHelper.getSendVoiceSavedDir(context);
		// If the voice folder is "/d/voice", images go to "/d/image"; a null voice folder yields
		// null.
		return voiceDir == null ? null : new File(voiceDir).getParent() + "/image";
	}

	public static String getSendPicSavedDirHasSlash(Context context)
	{
		String dir = getSendPicSavedDir(context);
		// The trailing slash lets callers append a file name directly, as processImageUpload does.
		return dir == null ? null : dir + "/";
	}

	/** 图片下载地址（缩略图的文件名为"th_"加原名）；needDump为true时服务端在下载后删除该文件 */
	public static String getImageDownloadURL(Context context, String fileName, boolean needDump)
	{
		RosterElementEntity me = MainApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		// Null when there is no local user. needDump true adds "need_dump=1" and false adds
		// "need_dump=0".
		return me == null ? null : ServerConfig.HTTP_ROOT + "/BinaryDownloader?action=image_d&user_uid=" + me.getUser_uid()
				+ "&file_name=" + fileName + "&need_dump=" + (needDump ? "1" : "0");
	}

	/**
	 * 把保存目录中的图片上传到服务端（异步），结果通知resultDelegate：先processing()，再processOk()或processFaild()。
	 */
	public static void processImageUpload(final Context context, final String fileName
			, final ChatMsgEntity.SendStatusSecondaryResult resultDelegate, boolean isProfilePhoto)
	{
		// processing() fires before the checks, so a failed precondition still reports processing
		// and then processFaild, both synchronously.
		if (resultDelegate != null)
			resultDelegate.processing();
		final RosterElementEntity me = MainApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		final String dir = getSendPicSavedDirHasSlash(context);
		if (fileName == null || me == null || dir == null)
		{
			if (resultDelegate != null)
				resultDelegate.processFaild();
			return;
		}
		new AsyncTask<Object, Integer, Boolean>()
		{
			@Override
			protected Boolean doInBackground(Object... params)
			{
				HashMap<String, String> p = new HashMap<String, String>();
				p.put("user_uid", me.getUser_uid());
				p.put("file_name", fileName);
				// Runs off the UI thread; the uid and file name go along as extra parameters to
				// the uploader endpoint.
				return HttpFileUploadHelper.uploadFile(dir + fileName, fileName, ServerConfig.HTTP_ROOT + "/MsgImageUploader", p);
			}

			@Override
			protected void onPostExecute(Boolean ok)
			{
				if (resultDelegate != null)
				{
					if (ok)
						resultDelegate.processOk();
					else
						resultDelegate.processFaild();
				}
			}
		}.execute();
	}
}
