/*
 * Checks a chosen file, computes its MD5 off the UI thread, adds an outgoing file entry to a
 * one-to-one or group chat, and hands the file to SendFileHelper for upload. doSend runs
 * beforeSend first; only if it passes does the MD5 task start, and on success that task calls
 * doSendLogic. When the upload reports success, the observer given to SendFileHelper sends the
 * file message using the same fingerprint as the chat entry.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendfile;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.meta.FileMeta;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.ChatDataHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.MessageHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_group.utils.GChatDataHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_group.utils.GMessageHelper;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.bigfile.BigFileUploadManager;
import com.sytanor.zeroyeareducation.rainbowchat.utils.ToolKits;
import com.eva.android.widget.DataLoadingAsyncTask;
import com.eva.android.widget.WidgetUtils;
import com.eva.epc.common.util.CommonUtils;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

import net.openmob.mobileimsdk.server.protocal.Protocal;

public class SendFileProcessor
{
	private static final String TAG = SendFileProcessor.class.getSimpleName();
	private Context context = null;

	private String filePath = null;
	private String friendUid = null;
	/**
	 * "0" selects the one-to-one helpers and "2" the group helpers. Any other value adds no chat
	 * entry and sends no message.
	 */
	private String usedFor = "";

	public SendFileProcessor(Context context, String usedFor, String friendUid, String filePath)
	{
		this.context = context;
		this.usedFor = usedFor;

		this.friendUid = friendUid;
		this.filePath = filePath;
	}

	public void doSend()
	{
		// beforeSend already shows its own toast or dialog when it fails, so nothing more is shown
		// here.
		if(this.beforeSend())
		{
			new File(filePath);

			// 计算文件的md5（可能较耗时）
			new DataLoadingAsyncTask<String, Integer, String>(context, "文件准备中，请稍候..")
			{
				@Override
				protected String doInBackground(String... params)
				{
					// Any exception is logged and null is returned, which onPostExecuteImpl treats
					// as a failed MD5.
					try
					{
						// 计算文件md5
						// 耗时较多
						return ToolKits.getFileMD5(filePath);
					}
					catch (Exception eio)
					{
						Log.w(TAG, eio);
					}
					return null;
				}

				@Override
				protected void onPostExecuteImpl(Object result)
				{
					// Only a String result continues to doSendLogic.
					if(result != null && result instanceof String)
					{
						String fileMD5 = (String)result;
						doSendLogic(context, friendUid, usedFor, filePath, fileMD5);
					}
					else
					{
						WidgetUtils.showToast(context, "文件的MD5码计算失败，发送已被取消！", WidgetUtils.ToastType.WARN);
					}
				}
			}.execute();
		}
	}

	public boolean beforeSend()
	{
		boolean rst = false;

		try
		{
			// A null filePath makes this constructor throw NullPointerException, so that case ends
			// in the catch block with an INFO toast and false.
			File f = new File(filePath);
			// 校验逻辑1：
			if(filePath == null || !f.exists())
			{
				Log.w(TAG, "【SendFile】"+"要发送的文件"+filePath+"不存在，本地发送没有继续！");
				WidgetUtils.showToast(context, "文件不存在，发送已被取消！", WidgetUtils.ToastType.WARN);
				return false;
			}
			// 校验逻辑2：
			if(f.isDirectory())
			{
				Log.w(TAG, "【SendFile】"+"要发送的"+filePath+"不是文件，本地发送没有继续！");
				WidgetUtils.showToast(context, "不是文件，发送已被取消！", WidgetUtils.ToastType.WARN);
				return false;
			}
			// 校验逻辑3：文件大小须在(0, 25MB]之间
			if (f.length() > 26214400L || f.length() <= 0L)
			{
				// The limit 26214400 bytes is 25 × 1024 × 1024. Exactly 26214400 bytes passes,
				// 26214401 is rejected, and so is an empty file.
				Log.w(TAG, "【SendFile】"+"要发送的文件"+filePath+"大小非法，(MAX=26214400字节)，本地发送没有继续！");
				WidgetUtils.showWithDialog(context, "文件超限提示", "文件过大，当前允许最大发送"
						+ CommonUtils.getConvenientFileSize(26214400.0, 0)
						+ "的文件，本次发送已取消！");
				return false;
			}

			rst = true;
		}
		catch (Exception e)
		{
			Log.e(TAG, "【SendFile】文件发送前的检查过程中出错了！", e);
			WidgetUtils.showToast(context, "文件发送失败，请重试！", WidgetUtils.ToastType.INFO);
		}

		return rst;
	}

	/**
	 * Static so it can be called without a processor. The context must be an Activity, because the
	 * success observer casts it.
	 */
	public static void doSendLogic(Context context, String to, String usedFor,
								   String filePath, String fileMD5)
	{
		File f = new File(filePath);
		final String fileName = f.getName();
		final long fileLength = f.length();

		BigFileUploadManager bigFileUploadManager = MainApplication.getInstance(context).getBigFileUploadManager();
		// 当前正准备上传的文件本地正在由上传管理器进行上传管理，本次上传取消
		if(bigFileUploadManager != null && bigFileUploadManager.isUploading(fileMD5))
		{
			// This check lets the user see a toast; SendFileHelper repeats the check but reports
			// only through its listener.
			Log.d(TAG, "【大文件上传】要上传大文件："+filePath+"， 已存在相同的上传任务，本次任务没有继续！");

			WidgetUtils.showToast(context, "文件"+fileName+"已经在发送中，无需重复发送！"
					, WidgetUtils.ToastType.INFO);
			return;
		}

		// 生成消息指纹供ChatMsgEntity（界面需要）使用
		final String fingerPring = Protocal.genFingerPrint();

		// 把需要发送的文件（大文件，无需读取文件到内存）先显示到当前聊天界面上
		ChatMsgEntity entityInChatListView = null;
		// fingerPring is shared by the chat entry and the later file message, so the two carry the
		// same fingerprint. For any other usedFor the entity stays null.
		if ("0".equals(usedFor))
		{
			entityInChatListView = ChatDataHelper.addMsgItemToChat_TO_FILE(context, to, fileName, fileMD5, fileLength, filePath, fingerPring);
		}
		else if ("2".equals(usedFor))
		{
			entityInChatListView = GChatDataHelper.addMsgItemToChat_TO_FILE(context, to, fileName, fileMD5, fileLength, filePath, fingerPring);
		}

		// The observer runs only on upload success, including when the server already holds the
		// file.
		SendFileHelper.processBigFileUpload(context, fileName, filePath, fileMD5, entityInChatListView
				, new Observer()
				{
					@Override
					public void update(Observable observable, Object data)
					{
						// 文件上传完成后，发送文件消息指令
						FileMeta m = new FileMeta(fileName, fileMD5, fileLength, null);
						// FileMeta is built from the values captured above; its last argument is
						// null.
						if ("0".equals(usedFor))
						{
							MessageHelper.sendFileMessageAsync((Activity)context, to, m, fingerPring, null);
						}
						else if ("2".equals(usedFor))
						{
							GMessageHelper.sendFileMessageAsync((Activity)context, to, m, fingerPring, null);
						}
					}
				});



	}
}
