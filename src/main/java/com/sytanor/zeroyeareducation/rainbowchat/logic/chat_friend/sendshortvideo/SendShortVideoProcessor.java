/*
 * Sends a recorded short video to a friend or a group. doSend asks the user to confirm, then
 * doSendImpl validates the file, computes its MD5 off the UI thread, renames the file after that
 * hash and makes a first-frame thumbnail before calling doSendLogic. doSendLogic records an
 * outgoing chat item and queues the upload; the chat message itself is sent only when the upload
 * helper notifies its observer. The constructor's fields carry the path, target and duration
 * through these steps, and cancelling the dialog deletes the recording.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendshortvideo;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;

import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.meta.FileMeta;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.ChatDataHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.MessageHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_group.utils.GChatDataHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_group.utils.GMessageHelper;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.bigfile.BigFileUploadManager;
import com.sytanor.zeroyeareducation.rainbowchat.utils.ToolKits;
import com.eva.android.BitmapHelper;
import com.eva.android.widget.DataLoadingAsyncTask;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialog;
import com.eva.epc.common.file.FileHelper;
import com.eva.epc.common.util.CommonUtils;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

import net.openmob.mobileimsdk.server.protocal.Protocal;

/**
 * 发送短视频消息前的处理process类。
 */
public class SendShortVideoProcessor
{
	private final static String TAG = SendShortVideoProcessor.class.getSimpleName();

	private Context context = null;
	private String friendUid = null;
	/**
	 * Selects the target type: "0" sends to a friend, "2" to a group, and any other value sends no
	 * message.
	 */
	private String usedFor = "";
	private String originalPath = null;
	/** 原始短视频的录制时长（单位：毫秒） */
	private long originalDuration = 0;
	/** 是否达到了最大录制时长 */
	private boolean reachedMaxRecordTime = false;
		
	/**
	 * Stores the arguments without checking them; validation happens later in doSend and
	 * beforeSend, so a null path is reported to the user rather than thrown here.
	 */
	public SendShortVideoProcessor(Context pContext, String pUsedFor, String pFriendUid, String pOriginalPath, long pOriginalDuration, boolean pReachedMaxRecordTime)
	{
		this.context = pContext;
		this.usedFor = pUsedFor;
		this.friendUid = pFriendUid;
		this.originalPath = pOriginalPath;
		this.originalDuration = pOriginalDuration;
		this.reachedMaxRecordTime = pReachedMaxRecordTime;
	}

	/**
	 * 发送短视频消息处理入口方法。
	 */
	public void doSend()
	{
		/** * 安全的拿一下参数再进行下一步处理 * */
		if(this.originalPath != null)
		{
			File f = new File(originalPath);
			if(f.exists() && !f.isDirectory())
			{
				String fileSizeDesc = CommonUtils.getConvenientFileSize(f.length(), 2);
				// The dialog text names a 10-second limit only when the recorder says the maximum
				// was reached; the file size is shown with two decimals in either case.
				String msg = this.reachedMaxRecordTime?"当前录制已达最大允许的10秒时长（视频文件大小为："+fileSizeDesc+"），是否发送该视频？":"视频文件大小为："+fileSizeDesc+"，是否发送该视频？";
				new AlertDialog.Builder(this.context).setTitle(context.getResources().getString(R.string.general_prompt))
				.setMessage(msg)
				.setPositiveButton(context.getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// 执行短视频发送操作
						doSendImpl();
					}
				})
				.setNeutralButton(context.getResources().getString(R.string.general_cancel), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// 删除录制的视频文件
						FileHelper.deleteFile(originalPath);
					}
				})
				.show();
			}
			else
			{
				WidgetUtils.showWithDialog(this.context
						, "友情提示", "要发送的短视频不存在，请稍后再试！");
			}
		}
		else
		{
			WidgetUtils.showWithDialog(this.context
					, "友情提示", "无效的参数，短视频发送没有继续！");
		}
	}
	
	/**
	 * 真正执行短视频发送逻辑实现的方法。
	 */
	private void doSendImpl()
	{
		//-------------------------------------------------------------- 发送前的合法性验证
		boolean beforeCheckBoolean = beforeSend();
		//-------------------------------------------------------------- 短视频消息发送前的验证完成
		
		if (beforeCheckBoolean)
		{
			new DataLoadingAsyncTask<String, Integer, String>(context, "视频准备中，请稍候..")
			{
				@Override
				protected String doInBackground(String... params)
				{
					try
					{
						// Hashing a file of up to the 50 MB limit can take a while, so it runs in
						// the background. Any failure yields null, which onPostExecuteImpl reports
						// as an MD5 failure.
						return ToolKits.getFileMD5(originalPath);
					}
					catch (Exception e)
					{
						Log.w(TAG, e);
					}
					return null;
				}
				@Override
				protected void onPostExecuteImpl(Object result)
				{
					if (result != null && result instanceof String)
					{
						final String videoFileMD5 = (String)result;
						
						// 将原始文件名重命名为使用md5码的新文件名。
						final File videoSrcFile = renameUseMD5(new File(originalPath), videoFileMD5, originalDuration);
						if (videoSrcFile == null)
						{
							Log.e(TAG, "【SendShortVideo】要发送的短视频重命名失败！");
							WidgetUtils.showToast(context, "短视频文件重命名失败，请检查SD卡，发送已被取消！", WidgetUtils.ToastType.INFO);
							return;
						}
						else
						{
							Log.d(TAG, "【SendShortVideo】要发送的短视频文件重命名完成.");
						}
						
						final String fileName = videoSrcFile.getName();
						final long fileSize = videoSrcFile.length();
						final String fileLocalPath = videoSrcFile.getAbsolutePath();

						// 先检查后台大文件上传任务里是否存在同样的文件（可能是用户正在发送当中）
						BigFileUploadManager workingUploadManager = MainApplication.getInstance(context).getBigFileUploadManager();
						// Upload tasks are keyed by MD5, so recording the same video twice or
						// tapping send again while the first upload runs is caught here and no
						// second task is queued.
						if(workingUploadManager != null && workingUploadManager.isUploading(videoFileMD5))
						{
							Log.d(TAG, "【短视频上传】要上传短视频："+fileLocalPath+"， 已存在相同的上传任务，本次任务没有继续！");
							WidgetUtils.showToast(context, "文件"+fileName+"已经在发送中，无需重复发送！", WidgetUtils.ToastType.INFO);
						}
						else
						{
							//--短视频上传前，先在本地生成首帧预览图
							File firstFrameFile = null;
							try
							{
								// 取得视频首帧
								Bitmap firstFrameBitmap = com.eva.android.ToolKits.getFirstFrameForVideo(fileLocalPath);
								if(firstFrameBitmap != null)
								{
									// Scales the decoded frame by 0.6 before saving it as a
									// JPEG-quality-75 file, to keep the preview file small.
									Bitmap firstFrameBitmapCompressed = BitmapHelper.decreaseBitmapSize(firstFrameBitmap, 0.6F, true);
									if(firstFrameBitmapCompressed != null)
									{
										String savedName2 = ReceivedShortVideoHelper.constructShortVideoThumbName_localSaved(fileName);
										
										firstFrameFile = new File(ReceivedShortVideoHelper.getReceivedShortVideoSavedDirHasSlash()+savedName2);
										// The directory for received short videos may not exist
										// yet on first use, so it is created before saving.
										if(!firstFrameFile.getParentFile().exists())
											firstFrameFile.getParentFile().mkdirs();
										
										boolean saveOK = BitmapHelper.saveBitmapToFile(firstFrameBitmapCompressed, 75, firstFrameFile);									
										if(saveOK)
											Log.i(TAG, "【短视频上传-首帧预览图生成】首帧保存文件成功【OK】（位置："+firstFrameFile.getAbsolutePath()+"）");
									}
									else
										Log.w(TAG, "【短视频上传-首帧预览图生成】视频"+fileLocalPath+"的首帧图片尺寸压缩失败了，结果为null，本次首帧处理提前结束！");
								}
								else
									Log.w(TAG, "【短视频上传-首帧预览图生成】视频"+fileLocalPath+"的首帧预览图保存失败！");
							}
							catch (OutOfMemoryError oe)
							{
								Log.w(TAG, "【短视频上传-首帧预览图生成】视频"+fileLocalPath+"的首帧图片尺寸压缩时OOM了", oe);
							}
							catch (Exception e)
							{
								Log.w(TAG, "【短视频上传-首帧预览图生成】视频"+fileLocalPath+"的首帧生成过程中出错了，原因："+e.getMessage(), e);
							}
							
							// 然后才真正发送（入队列进行上传）
							doSendLogic(context, friendUid, usedFor, fileLocalPath, videoFileMD5);

						}
					}
					else
					{
						WidgetUtils.showToast(context, "短视频的MD5码计算失败，发送已被取消！", WidgetUtils.ToastType.WARN);
					}
				}
			}.execute();
		}
	}
		
	/**
	 * 后台检查通过后的真发送逻辑实现方法。
	 * 
	 * @param context 提交本方法的上下文
	 * @param friendUidOrGid 哪个群或朋友的uid
	 * @param usedFor <ul>
	 * 			<li>0 发送至朋友</li>
	 * 			<li>2 发送至群</li>
	 * 		</ul>
	 * @param fileLocalPath 短视频文件的本地路径（必须是使用md5码保存后的文件全路径）
	 * @param md5 短视频的md5码
	 */
	public static void doSendLogic(Context context, String friendUidOrGid, final String usedFor, String fileLocalPath, String md5)
	{
		// 解析文件名等
		File f = new File(fileLocalPath);
		final String fileName = f.getName();
		final long fileSize = f.length();
			
		// The same fingerprint is written into the local chat record and sent with the message, so
		// both refer to the same message.
		String fingerPring = Protocal.genFingerPrint();

		// 使用“发送中”UI显示、记录聊天记录（短视频信息暂时没被服务器确认），
		// 并提交实际的短视频消息发送逻辑（包含上传短视频文件本身）
		SendShortVideoHelper.processShortVideoUpload(context, fileName, fileLocalPath, md5
				, "0".equals(usedFor)? ChatDataHelper.addMsgItemToChat_TO_SHORTVIDEO(context, friendUidOrGid, fileName, md5, fileSize, fileLocalPath, fingerPring)
				:("2".equals(usedFor)?GChatDataHelper.addMsgItemToChat_TO_SHORTVIDEO(context, friendUidOrGid, fileName, md5, fileSize, fileLocalPath, fingerPring)
						:null)
				, new Observer(){
			// Runs once the upload helper notifies it. The context is cast to Activity here, so
			// callers must pass an Activity.
			@Override
			public void update(Observable o, Object arg)
			{
				// The message carries only the name, MD5 and size. The receiver locates the
				// uploaded file by its MD5, with no local path.
				FileMeta fm = new FileMeta(fileName, md5, fileSize, null);
				
				// 提交消息文件发送给服务器
				if("0".equals(usedFor) )
				{
					MessageHelper.sendShortVideoMessageAsync((Activity)context, friendUidOrGid, fm, fingerPring, null);
				}
				else if("2".equals(usedFor))
				{
					GMessageHelper.sendShortVideoMessageAsync((Activity)context, friendUidOrGid, fm, fingerPring, null);
				}
			}});
	}
	
	/**
	 * 各种前提检查。
	 * 
	 * @return true表示检查通过，否则返回false
	 */
	public boolean beforeSend()
	{
		boolean beforeSendOK = true;
	
		// Checks run in order and the first failure returns false after telling the user, so only
		// one reason is shown. An unexpected exception also yields false.
		try
		{
			File f = new File(originalPath);
			// 如果要发送的短视频文件不存在
			if(originalPath == null || !f.exists())
			{
				Log.w(TAG, "【SendShortVideo】要发送的短视频文件"+originalPath+"不存在，本地发送没有继续！");
				WidgetUtils.showToast(this.context, "短视频文件不存在，发送已被取消！", WidgetUtils.ToastType.WARN);
				return false;
			}
			// 如果要发送的不是一个文件而是目录
			else if(f.isDirectory())
			{
				Log.w(TAG, "【SendShortVideo】要发送的"+originalPath+"不是文件，本地发送没有继续！");
				WidgetUtils.showToast(this.context, "不是文件，发送已被取消！", WidgetUtils.ToastType.WARN);
				return false;
			}
			// 如果要发送短视频文件超大或为空哦！
			else if(f.length() > 52428800L
					|| f.length() <=0)
			{
				Log.w(TAG, "【SendShortVideo】要发送的短视频文件"+originalPath+"大小非法，(MAX=52428800字节)，本地发送没有继续！");
				WidgetUtils.showWithDialog(this.context
						, "文件超限提示", "文件过大，当前允许最大发送"+CommonUtils.getConvenientFileSize(52428800.0, 0)+"的短视频，本次发送已取消！");
				return false;
			}
			// 如果短视频文件的时长太短（不足1秒）
			else if(originalDuration/1000 < 1)
			{
				Log.w(TAG, "【SendShortVideo】要发送的短视频文件"+originalPath+"时长太短"+"duration="+originalDuration+"毫秒(MIN=1秒)，本地发送没有继续！");
				WidgetUtils.showToast(this.context, "视频时间太短，发送已被取消！", WidgetUtils.ToastType.INFO);
				return false;
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "【SendShortVideo】短视频文件发送前的检查过程中出错了！", e);
			WidgetUtils.showToast(this.context, "短视频文件发送失败，请重试！", WidgetUtils.ToastType.INFO);
			beforeSendOK = false;
		}
		
		return beforeSendOK;
	}
	
	/**
	 * 将临时短视频文件重命名为使用短视频文件MD5码作为文件名的新文件并返回该新文件对象的方法。
	 * 
	 * @param file 要重命名的临时短视频文件
	 * @param md5 计算到的该短视频文件的MD5码
	 * @param duration 短视频时长（单位：毫秒）
	 * @return 返回使用md5码重命名后的文件对象，出错时可能返回null
	 */
	public static File renameUseMD5(File file, String md5, long duration)
	{
		// Stays null until the target name is built, so a failure while building the name returns
		// null without deleting anything.
		File newFile = null;
		
		if(md5 != null)
		{
			try
			{
				// The new name is derived from the duration and the MD5, and the file stays in the
				// same directory as the original.
				String newFileName = ReceivedShortVideoHelper.constructShortVideoFileName(duration, md5);
				try
				{
					newFile = new File(file.getParent()+"/"+newFileName);
					// Success is decided only by renameTo's return value; when it is false,
					// control falls through to the cleanup below.
					if(file.renameTo(newFile))
						return newFile;
				}
				catch (Exception e)
				{
					Log.e(TAG, "【SendShortVideo】将临时文件"+file+"重命名失败了，上传将不能继续！", e);
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "【SendShortVideo】重命名短视频文临时文件的逻辑中出错了，"+e.getMessage()+"，上传将不能继续！", e);
				return newFile;
			}
			
			// 如果重命名失败，就把文件删除干净以免留下无用文件
			try
			{
				newFile.delete();
				file.delete();
			}
			catch (Exception e1)
			{}
		}
		
		// Also reached when md5 is null, in which case the original file is left untouched.
		return null;
	}
}
