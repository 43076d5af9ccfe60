/*
 * Uploads a recorded short video to the server in chunks with resume support, then uploads its
 * first-frame thumbnail, tracking progress in a chat message entity. processShortVideoUpload first
 * builds a listener whose success hook handles the thumbnail, then checks the upload manager, a
 * duplicate upload with the same md5, the arguments and the logged-in user. Next it asks the
 * server in an AsyncTask how much of the file it already holds. Depending on the answer, it either
 * reports success at once, resumes from the chunk the server returned, or starts from chunk 1.
 * Every failure path goes through onError, which marks the message failed, and the final DONE
 * status is set only once the thumbnail step has ended.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendshortvideo;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.HttpFileUploadHelper;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.HttpRestHelper;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.bigfile.BigFileUploadManager;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.bigfile.BigFileUploadTask;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.bigfile.BigFileUploadTaskListener;
import com.sytanor.zeroyeareducation.rainbowchat.utils.ServerConfig;
import com.eva.android.widget.DataLoadingAsyncTask;
import com.eva.android.widget.WidgetUtils;
import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.dto.DataFromServer;
import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;

import java.io.File;
import java.util.HashMap;
import java.util.Observer;

/**
 *
 * 该类主要功能：短视频发送工具类，主要封装了断点续传上传等功能实现。
 *
 */
public class SendShortVideoHelper
{
	/** 用于本类中调试日志的tag字符串 */
	public static final String TAG = SendShortVideoHelper.class.getSimpleName();

	/**
	 * 短视频拍摄完成后回调到Activity中时的标识
	 */
	public static final int SHORTVIDEO_RECORD_RESULT_FROM_ACTIVITY = 997;

	/**
	 * 
	 * @param context
	 *		应用的context
	 * @param videoFileName
	 * 		短视频文件名（不含任何路径，仅文件名的形式，如：xxxxxx.mp4）
	 * @param videoFilePath
	 * 		短视频文件绝对路径
	 * @param observerForFileUploadProcessOK
	 * 		短视频文件上传成功且首帧预览图的处理逻辑完成后，用此观察者通知上层界面数据更新
	 * @param videoFileMd5
	 * 		短视频文件的md5
	 */
	public static void processShortVideoUpload(final Context context
			, final String videoFileName, final String videoFilePath, final String videoFileMd5
			, final ChatMsgEntity entity, final Observer observerForFileUploadProcessOK)
	{
		// The anonymous subclass captures the method arguments so the success hook can find and
		// upload the matching thumbnail. The caller's observer is notified right after the
		// thumbnail task has been started, not after it finishes.
		ShortVideoUploadTaskListenerForChat utl = new ShortVideoUploadTaskListenerForChat(context, entity)
		{
			@Override
			protected void notificateFileUploaedSucessObserver()
			{
				// 首帧上传的异步任务没能启动时，由finally负责更新短视频的状态
				boolean thumbUploadNotStarted = true;
				try
				{
					// **********
					// 开始处理并上传该短视频的首帧预览图
					// **********
					String thumbFileNameToServer = ReceivedShortVideoHelper.constructShortVideoThumbName_toServer(videoFileMd5);
					String thumbFileNameLocalSaved = ReceivedShortVideoHelper.constructShortVideoThumbName_localSaved(videoFileName);
					// The thumbnail must already sit in the received-video directory under the
					// video's base name with ".jpg", or the upload is skipped.
					final File thumbFile = new File(ReceivedShortVideoHelper.getReceivedShortVideoSavedDirHasSlash() + thumbFileNameLocalSaved);
					// 短视频的首帧预览图文件存在才开始上传
					if(thumbFile.exists())
					{
						Log.i(TAG, "【短视频上传-上传首帧预览图】首帧预览图已存在，马上进入上传逻辑....（位置：" + thumbFile.getAbsolutePath() + "）");
						final RosterElementEntity localuser = MainApplication.getInstance().getIMClientManager().getLocalUserInfo();
						// With no logged-in user nothing is uploaded, the flag stays true, and the
						// finally block marks the video done.
						if(localuser != null)
						{
							// Once this is cleared, the async task's onPostExecuteImpl owns the
							// final status update and the finally block stays out, so DONE is set
							// only once.
							thumbUploadNotStarted = false;
							new DataLoadingAsyncTask<Object, Integer, Boolean>(MainApplication.getInstance(), false)
							{
								@Override
								protected Boolean doInBackground(Object... params)
								{
									boolean uploadOK = false;
									HashMap<String, String> parameters = new HashMap<String, String>();
									parameters.put("user_uid", localuser.getUser_uid());
									parameters.put("file_name", thumbFileNameToServer);
									// 服务端的短视频首帧预览图上传的servlet地址
									String uploadServletURL = ServerConfig.HTTP_ROOT + "/ShortVideoThumbUploader";
									// The thumbnail is sent under its md5-based server name, so
									// the server can tie it to the video by md5.
									uploadOK = HttpFileUploadHelper.uploadFile(thumbFile.getAbsolutePath(), thumbFileNameToServer, uploadServletURL, parameters);

									return uploadOK;
								}

								@Override
								protected void onPostExecuteImpl(Object result)
								{
									if(result != null)
									{
										// 上传成功
										if((Boolean)result)
										{
											Log.i(SendShortVideoHelper.TAG, "【短视频上传-上传首帧预览图】首帧文件上传成功【OK】（"+thumbFile.getAbsolutePath()+"）");
										}
										// 上传失败
										else
										{
											Log.w(SendShortVideoHelper.TAG, "【短视频上传-上传首帧预览图】首帧文件上传失败【NO】（"+thumbFile.getAbsolutePath()+"）");
										}
										// 无论首帧上传成功与否，短视频的状态都置为3
										entityInChatListView.setSendStatusSecondary(ChatMsgEntity.SEND_STATUS_SECONDARY_DONE);
										// The status is set to DONE whether or not the thumbnail
										// upload succeeded, so a failed thumbnail never fails the
										// video message.
										notificateStatusChangedObserver(videoFileName, videoFileMd5, videoFilePath);
									}
								}
							}.execute();
						}
						else
						{
							Log.w(TAG, "【短视频上传-上传首帧预览图】首帧预览图文件没有保存成功【NO】!");
						}
					}
					else
					{
						Log.w(TAG, "【短视频上传-上传首帧预览图】首帧预览图文件不存，本次上传没有明治继续【NO】!");
					}
				}
				catch (Exception e)
				{
					Log.w(TAG, "【短视频上传-处理首帧预览图】上传首帧逻辑时出错了【NO】，原因："+e.getMessage(), e);
				}
				finally
				{
					// 首帧上传任务没有启动时，直接更新短视频的状态
					if(thumbUploadNotStarted)
					{
						// This runs when the thumbnail file, the user or the task was missing, or
						// when an exception was thrown before the task started.
						entityInChatListView.setSendStatusSecondary(ChatMsgEntity.SEND_STATUS_SECONDARY_DONE);
						notificateStatusChangedObserver(videoFileName, videoFileMd5, videoFilePath);
					}
				}

				// 短视频首帧的逻辑部分完成后，通知观察者已执行了一次UI数据更新
				if(observerForFileUploadProcessOK != null)
					observerForFileUploadProcessOK.update(null, null);
			}
		};
		
		// Without an upload manager nothing can run, so the message is failed and the user is told
		// to restart (see the last else branch).
		BigFileUploadManager um = MainApplication.getInstance(context).getBigFileUploadManager();
		if (um != null)
		{
			// 如果指定文件正在上传，当前上传任务就取消！
			boolean isUploading = um.isUploading(videoFileMd5);
			// Tasks are registered with the md5 as their id (see setId below), so a second send of
			// the same content is refused. That refusal marks this message failed even though the
			// first upload goes on.
			if(isUploading)
			{
				Log.w(TAG, "【短视频上传】要上传大文件："+videoFilePath+"， 已存在相同的上传任务，本次任务没有继续！");
				utl.onError(videoFileName, videoFileMd5, videoFilePath, -1, -1, -1);
				return;
			}

			//--------------------------------------------------------------------
			// 给出视频断点续传的初始值
			//--------------------------------------------------------------------
			if(videoFilePath != null
			&& videoFileName != null
			&& videoFileMd5 != null)
			{
				// ** 服务端是否已经存在本文件的判断和获得传值记录位置功能实现...... begin
				// Step1> 获取当前用户信息
				final RosterElementEntity localUser = MainApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
				// Step2> 请求之
				if(localUser != null)
				{
					// The resume query runs on a background thread, and the decision and task
					// creation happen in onPostExecute on the UI thread.
					new AsyncTask<String, Integer, DataFromServer>()
					{
						@Override
						protected DataFromServer doInBackground(String... params)
						{
							return HttpRestHelper.queryBigFileInfoFromServer(videoFileMd5, localUser.getUser_uid(), 1);
						}

						@Override
						protected void onPostExecute(DataFromServer cr)
						{
							// A null response, or a server-side failure, ends the upload as an
							// error.
							if(cr != null && cr.isSuccess())
							{
								// 服务端返回了本次问的文件信息
								if(cr.getReturnValue() != null)
								{
									// --------------------------------------
									// 解析服务端返回的JSON
									JSONObject bigFileInfo = HttpRestHelper.parseBigFileInfoFromServer((String) cr.getReturnValue());
									// retCode picks the branch: "1" means the whole file is
									// already on the server, "2" means part of it is, and anything
									// else, missing included, means a fresh upload.
									String retCode = bigFileInfo.getString("retCode");
									String chunkCountInServer = bigFileInfo.getString("chunkCount");
									Log.w(TAG, "【短视频上传】从服务端查询该文件的断点续传信息成功返回，数据结果：retCode="+retCode
												+", chunkCountInServer="+chunkCountInServer
												+"（videoFilePath="+videoFilePath+", videoFileName="+ videoFileName+", videoFileMd5="+videoFileMd5+"）");
									// 例1：服务端已经有这个文件了，根本不需要重新上传了，这样本次就中断（即断点续传状态为成功状态）
									if("1".equals(retCode))
									{
										Log.i(TAG, "【短视频上传】大文件："+videoFilePath + "已经存在于服务器，本次不需要重复上传文件了！【END】");
										// 直接通知任务完成信息
										// 注意：类中的UploadManager um 参数还是因为不为null才会走到这里的，无需再判断之
										utl.onUploadSuccess(videoFileName, videoFileMd5, videoFilePath, -1 , -1);
										return;
									}
									// 例2：服务端已经有这个文件的一部分，那本次将从服务端返回的块位置开始续传
									else if("2".equals(retCode))
									{
										int chunkCount = 1;
										// The chunk count the server reports is used directly as
										// the chunk to start from.
										chunkCount = CommonUtils.getIntValue(chunkCountInServer, 1);
										Log.i(TAG, "【短视频上传】大文件："+videoFilePath + "的第"+chunkCountInServer+"块已经上传，本次将从第"+(chunkCount)+"块续传。。。");

										// 传值
										if(um != null)
										{
											Log.i(TAG, "【短视频上传】要上传的大文件路径是："+videoFilePath+"， 上传马上开始.......");

											// 创建要上传的任务并启动它
											// [start]------------------------------------------
											BigFileUploadTask.Builder taskBuilder = new BigFileUploadTask.Builder();
											taskBuilder.setFileName(videoFileName);
											taskBuilder.setId(videoFileMd5);
											String uploadServletURL = ServerConfig.HTTP_ROOT + "/ShortVideoUploader";
											taskBuilder.setUrl(uploadServletURL);
											taskBuilder.setFilePath(videoFilePath);
											taskBuilder.setChunck(chunkCount);
											taskBuilder.setFileMd5(videoFileMd5);
											taskBuilder.setListener(utl);

											// Once the task is added, the manager drives utl's
											// callbacks: onUploading while chunks go up, then
											// onUploadSuccess, onError or onPause.
											um.addUploadTask(taskBuilder.build());
											//[end]-------------------------------------------
										}
										else
										{
											Log.w(TAG, "【短视频上传】UploadManager不能是null，本次上传取消!");
											utl.onError(videoFileName, videoFileMd5, videoFilePath, -1 , -1, -1);
										}
									}
									// 例3：服务端没有该文件的任何数据，那本次将从第1块开始上传
									else
									{
										Log.d(TAG, "【短视频上传】大文件："+videoFilePath + "从未上传过，本次将从第1块开始从头上传。。。。。。");

										// 传值
										if(um != null)
										{
											Log.i(TAG, "【短视频上传】要上传的大文件路径是："+videoFilePath+"， 上传马上开始.......");

											// 创建要上传的任务并启动它
											// [start]------------------------------------------
											BigFileUploadTask.Builder taskBuilder = new BigFileUploadTask.Builder();
											taskBuilder.setFileName(videoFileName);
											taskBuilder.setId(videoFileMd5);

											String uploadServletURL = ServerConfig.HTTP_ROOT + "/ShortVideoUploader";
											taskBuilder.setUrl(uploadServletURL);
											taskBuilder.setFilePath(videoFilePath);
											// Chunks start at 1, and the listener's logs print
											// chunck-1 as the number already done.
											taskBuilder.setChunck(1);
											taskBuilder.setFileMd5(videoFileMd5);
											taskBuilder.setListener(utl);

											um.addUploadTask(taskBuilder.build());
											//[end]-------------------------------------------
										}
										else
										{
											Log.w(TAG, "【短视频上传】UploadManager不能是null，本次上传取消!");
											utl.onError(videoFileName, videoFileMd5, videoFilePath, -1 , -1, -1);
										}
									}
								}
								// 服务端没有返回本次请求的文件信息
								else
								{
									// The query succeeded but returned no content, so there is
									// nothing to decide a resume point from and the upload is
									// failed.
									String errorMsg = "【短视频上传】从服务端查询该文件的断点续传信息成功返回了，但返回结果为空，，本次任务没有继续！"
											+"（videoFilePath="+videoFilePath+", videoFileName="+videoFileName+", videoFileMd5="+videoFileMd5+"）";
									Log.w(TAG, errorMsg);
									// error外部回调
									utl.onError(videoFileName, videoFileMd5, videoFilePath, -1 , -1, -1);
								}
							}
							// 服务端没有返回本次请求的文件信息
							else
							{
								String errorMsg = "【短视频上传】从服务端查询该文件的信息失败了，原因是："+(cr != null ? cr.getReturnValue() : null)+"，本次任务没有继续！（videoFilePath="+videoFilePath+", videoFileName="+videoFileName+", videoFileMd5="+videoFileMd5+"）";
								Log.w(TAG, errorMsg);
								// error外部回调
								utl.onError(videoFileName, videoFileMd5, videoFilePath, -1 , -1, -1);
							}
						}
					}.execute();
				}
				else
				{
					Log.w(TAG, "【短视频上传】上传短视频时，localUser不应为null，本次上传取消!");

					utl.onError(videoFileName, videoFileMd5, videoFilePath, -1 , -1, -1);
				}
			}
			else
			{
				Log.w(TAG, "【短视频上传】相关参数不能为空，本次上传取消（videoFilePath="+videoFilePath+", videoFileName="+videoFileName+", videoFileMd5="+videoFileMd5+"）!");

				utl.onError(videoFileName, videoFileMd5, videoFilePath, -1 , -1, -1);
			}
		}
		else
		{
			// 外部回调
			utl.onError(videoFileName, videoFileMd5, videoFilePath, -1 , -1, -1);
			// The dialog is shown after onError has already marked the message failed.
			WidgetUtils.showWithDialog(context, "提示", "短视频上传失败，请重启APP后再试！");
		}
	}

	/**
	 * 大文件上传监听器实现类，主要用于文件上传中的一些状态回调，如进度，错误、暂停、结束等。
	 */
	private static abstract class ShortVideoUploadTaskListenerForChat implements BigFileUploadTaskListener
	{
		/**
		 * Kept so each callback can reach the application through this Context and update the
		 * message shown in the chat list.
		 */
		protected Context context = null;
		protected ChatMsgEntity entityInChatListView = null;

		public ShortVideoUploadTaskListenerForChat(Context pContext, ChatMsgEntity pEntityInChatListView)
		{
			this.context = pContext;
			this.entityInChatListView = pEntityInChatListView;
		}

		@Override
		public void onUploading(String fileName, String fileMd5, String filePath, int total, int chunck, int chuncks)
		{
			Log.d(TAG, "【短视频上传-onUploading-[" + (chunck-1) + "/"+chuncks+"]-%"+total+"】"+fileName+",上传进度："+total);
			// update chat layout
			entityInChatListView.setSendStatusSecondary(ChatMsgEntity.SEND_STATUS_SECONDARY_PROCESSING);
			entityInChatListView.setSendStatusSecondaryProgress(total);
			notificateStatusChangedObserver(fileName, fileMd5, filePath);
		}

		@Override
		public void onUploadSuccess(String fileName, String fileMd5, String filePath, int chunck, int chuncks)
		{
			Log.i(TAG, "【短视频上传-onUploadSuccess】"+fileName+", chunk/chunks="+(chunck-1)+"/"+chuncks);
			// update chat layout
			// 注意：这里只更新进度，短视频的最终状态要等首帧预览图的处理逻辑完成后再更新
			entityInChatListView.setSendStatusSecondaryProgress(100);
			notificateStatusChangedObserver(fileName, fileMd5, filePath);
			notificateFileUploaedSucessObserver();
		}

		@Override
		public void onError(String fileName, String fileMd5, String filePath, int errorCode, int chunck, int chuncks)
		{
			Log.w(TAG, "【短视频上传-onError】errorCode="+errorCode+",file="+fileName+", chunk/chunks="+(chunck-1)+"/"+chuncks);
			// update chat layout
			entityInChatListView.setSendStatusSecondary(ChatMsgEntity.SEND_STATUS_SECONDARY_FAILD);
			entityInChatListView.setSendStatus(ChatMsgEntity.SEND_STATUS_SEND_FAILD);
			notificateStatusChangedObserver(fileName, fileMd5, filePath);
		}

		@Override
		public void onPause(String fileName, String fileMd5, String filePath, int chunck, int chuncks)
		{
			// A pause only logs, leaving the message's status and progress as they were.
			Log.i(TAG, "【短视频上传-onPause】"+fileName+", chunk/chunks="+(chunck-1)+"/"+chuncks);
		}
		
		protected void notificateStatusChangedObserver(String fileName, String fileMd5, String filePath)
		{
			// onError comes here also when the upload manager is missing; then there is no one to tell.
			if(MainApplication.getInstance(context).getBigFileUploadManager() == null)
				return;
			// Observers get an array of fileName, fileMd5 and filePath in that order as the update
			// argument, which lets them match the change to the right message.
			Observer fileStatusChangedObserver = MainApplication.getInstance(context).getBigFileUploadManager().getFileStatusChangedObserver();
			if(fileStatusChangedObserver != null)
			{
				fileStatusChangedObserver.update(null, new Object[]{fileName, fileMd5, filePath});
			}
		}

		/**
		 * 短视频文件上传成功后调用，用于继续处理短视频首帧预览图的上传，
		 * 并在处理完成后更新界面状态。
		 */
		protected abstract void notificateFileUploaedSucessObserver();
	}
}
