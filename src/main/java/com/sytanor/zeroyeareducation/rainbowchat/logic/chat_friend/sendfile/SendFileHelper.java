/*
 * Lets the user pick a file for chat, uploads it in resumable chunks, and maps file extensions to
 * icon resources. processBigFileUpload cancels the upload if the upload manager already tracks the
 * same MD5, if an argument is null, or if no local user is known. Otherwise it asks the server in
 * the background how much of the file it already holds. The answer decides whether to report
 * success at once, resume from a given chunk, or start from chunk 1. The listener updates the chat
 * entity and the manager's file-status observer on progress, success and error, and forwards
 * success to the caller's observer.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendfile;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.HttpRestHelper;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.bigfile.BigFileUploadManager;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.bigfile.BigFileUploadTask;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.bigfile.BigFileUploadTaskListener;
import com.sytanor.zeroyeareducation.rainbowchat.utils.ServerConfig;
import com.eva.android.widget.WidgetUtils;
import com.eva.epc.common.file.FileHelper;
import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.dto.DataFromServer;
import com.leon.lfilepickerlibrary.LFilePicker;
import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;

import java.util.Observer;

public class SendFileHelper
{
	/**
	 * Request code handed to the picker, so the calling activity can tell this result apart from
	 * others.
	 */
	public static final int CHOOSE_FILE_RESULT_FROM_ACTIVITY = 999;

	public static final String TAG = SendFileHelper.class.getSimpleName();

	public static void openFileChooser(Activity activity)
	{
		// Opens in single-selection mode, starting in the directory where received files are
		// saved.
		new LFilePicker()
				.withActivity(activity)
				.withRequestCode(CHOOSE_FILE_RESULT_FROM_ACTIVITY)
				.withMutilyMode(false)
				.withMyDefualtDir(ReceivedFileHelper.getReceivedFileSavedDir())
				.start();
	}

	/**
	 * The entity must not be null, because every listener callback except onPause writes its send
	 * status. The observer may be null, in which case success is not forwarded. The checks run on
	 * the caller's thread; the server query runs on a background task.
	 */
	public static void processBigFileUpload(final Context context, final String fileName, final String filePath, final String fileMd5, final ChatMsgEntity entity, final Observer observerForFileUploadProcessOK)
	{
		// The anonymous subclass only adds the success hook; the status handling comes from
		// BigFileUploadTaskListenerForChat.
		BigFileUploadTaskListenerForChat listener = new BigFileUploadTaskListenerForChat(context, entity)
		{
			@Override
			protected void notificateFileUploaedSucessObserver()
			{
				if (observerForFileUploadProcessOK != null)
				{
					observerForFileUploadProcessOK.update(null, null);
				}
			}
		};
		BigFileUploadManager bigFileUploadManager = MainApplication.getInstance(context).getBigFileUploadManager();
		// 获得大文件上传管理器
		if(bigFileUploadManager != null)
		{
			// 当前正准备上传的文件本地正在由上传管理器进行上传管理，本次上传取消
			if(bigFileUploadManager.isUploading(fileMd5))
			{
				Log.w(TAG, "【大文件上传】要上传大文件："+filePath+"， 已存在相同的上传任务，本次任务没有继续！");
				// Early failures report -1 for error code, chunk and chunk count, and onError
				// marks the chat entity as failed.
				listener.onError(fileName, fileMd5, filePath, -1, -1, -1);
				return;
			}

			if (null == filePath || null == fileName || null == fileMd5)
			{
				Log.w(TAG, "【大文件上传】相关参数不能为空，本次上传取消（filePath="+filePath+", fileName="+fileName+", fileMd5="+fileMd5+"）!");
				listener.onError(fileName, fileMd5, filePath, -1, -1, -1);
				return;
			}

			// The local user's uid is needed for the server query below.
			final RosterElementEntity localUser = MainApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
			if (localUser == null)
			{
				Log.w(TAG, "【大文件上传】上传大文件时，localUser不应为null，本次上传取消!");
				listener.onError(fileName, fileMd5, filePath, -1, -1, -1);
				return;
			}



			// The network query runs in doInBackground; onPostExecute runs on the main thread, so
			// listener updates and the upload start happen there.
			new AsyncTask<String, Integer, DataFromServer>()
			{
				@Override
				protected DataFromServer doInBackground(String... params)
				{
					DataFromServer dfs = HttpRestHelper.queryBigFileInfoFromServer(fileMd5, localUser.getUser_uid(), 0);
					return dfs;
				}

				@Override
				protected void onPostExecute(DataFromServer dfs)
				{
					// A null or unsuccessful response ends in the error branch at the bottom, with
					// the entity marked failed.
					if (dfs != null && dfs.isSuccess())
					{
						if (dfs.getReturnValue() != null)
						{
							// retCode decides the path; chunkCount only matters when resuming.
							JSONObject o = HttpRestHelper.parseBigFileInfoFromServer((String) dfs.getReturnValue());
							String retCode = o.getString("retCode");
							String chunkCount = o.getString("chunkCount");
							Log.w(TAG, "【大文件上传】从服务端查询该文件的断点续传信息成功返回，数据结果：" +
									"retCode=" + retCode + ", " +
									"chunkCountInServer=" + chunkCount + "" +
									"（filePath="+filePath+", fileName="+fileName+", fileMd5="+fileMd5+"）");

							// Chunk 1 is the default start, used when the server reports neither a
							// complete nor a partial upload.
							int chunk = 1;

							// With retCode "1" no task is queued and success is reported directly
							// with -1 chunk values, so the caller's observer fires at once. With
							// "2" chunkCount is parsed, falling back to 1: "5" resumes from chunk
							// 5, "abc" from chunk 1.
							if("1".equals(retCode))
							{
								Log.i(TAG, "【大文件上传】大文件：" +filePath + "已经存在于服务器，本次不需要重复上传文件了！【END】");
								listener.onUploadSuccess(fileName, fileMd5, filePath, -1, -1);
								return;
							}
							else if ("2".equals(retCode))
							{
								// 返回值里有整型的参数，优先使用该参数
								chunk = CommonUtils.getIntValue(chunkCount, 1);
								Log.i(TAG, "【大文件上传】" + "大文件：" + filePath + "的第" + chunkCount + "块已经上传，本次将从第" + chunk + "块续传。。。");
							}
							else
							{
								// Any other retCode, including a missing one, uploads from the
								// start.
								Log.d(TAG, "【大文件上传】大文件：" + filePath + "从未上传过，本次将从第1块开始从头上传。。。。。。");
							}

							if (bigFileUploadManager != null)
							{
								Log.i(TAG, "【大文件上传】要上传的大文件路径是：" + filePath + "， 上传马上开始.......");

								// The MD5 serves as both the task id and the checksum, and the
								// duplicate check above is keyed by the same MD5.
								BigFileUploadTask.Builder builder = new BigFileUploadTask.Builder();
								builder.setFileName(fileName);
								builder.setId(fileMd5);
								builder.setUrl(ServerConfig.HTTP_ROOT + "/BigFileUploader");
								builder.setFilePath(filePath);
								// Start chunk chosen above: 1, or the server's chunkCount when
								// resuming.
								builder.setChunck(chunk);
								builder.setFileMd5(fileMd5);// 因为上传前已算过MD5了，这里可以直接从业务层把MD5传进来，给上传服务用于二次校验，也可防止MD5不对文件断点续传上传的结果出错了
								builder.setListener(listener);
								// From here the manager drives the task; progress, success, error
								// and pause come back through the listener.
								bigFileUploadManager.addUploadTask(builder.build());
							}
							else
							{
								Log.w(TAG, "【大文件上传】UploadManager不能是null，本次上传取消!");
								listener.onError(fileName, fileMd5, filePath, -1, -1, -1);
								return;
							}
						}
						else
						{
							Log.w(TAG, "【大文件上传】从服务端查询该文件的断点续传信息成功返回了，但返回结果为空，，本次任务没有继续！" +
									"（filePath="+filePath+", fileName="+fileName+", fileMd5="+fileMd5+"）");
							listener.onError(fileName, fileMd5, filePath, -1, -1, -1);
							return;
						}
					}
					else
					{
						Log.w(TAG, "【大文件上传】从服务端查询该文件的信息失败了，原因是："+(dfs != null ? dfs.getReturnValue() : null)+"，本次任务没有继续！（filePath="+filePath+", fileName="+fileName+", fileMd5="+fileMd5+"）");
						listener.onError(fileName, fileMd5, filePath, -1, -1, -1);
						return;
					}
				}
			}.execute();
		}
		else
		{
			// With no manager, onError still marks the entity failed, but no status observer is
			// notified, and a dialog asks for an app restart.
			listener.onError(fileName, fileMd5, filePath, -1, -1, -1);

			WidgetUtils.showWithDialog(context, "提示", "文件上传失败，请重启APP后再试！");
		}
	}

	/**
	 * 根据文件名（按扩展名），返回不同的文件icon.
	 */
	public static int getFileIconDrawableId(String fileName)
	{
		// The extension is lowercased before matching, so "Report.XLSX" maps to the Excel icon. A
		// null or unlisted extension falls through to the unknown icon.
		String en = FileHelper.getFileExName(fileName);

		if(en != null)
		{
			en = en.toLowerCase();

			if("xls".equals(en) || "xlsx".equals(en))
				return R.drawable.file_type_excel;
			else if("gif".equals(en))
				return R.drawable.file_type_gif;
			else if("html".equals(en) || "htm".equals(en))
				return R.drawable.file_type_html;
			else if("jpg".equals(en) || "jpeg".equals(en))
				return R.drawable.file_type_jpg;
			else if("mp4".equals(en))
				return R.drawable.file_type_mp4;
			else if("pdf".equals(en))
				return R.drawable.file_type_pdf;
			else if("png".equals(en))
				return R.drawable.file_type_png;
			else if("ppt".equals(en) || "pptx".equals(en))
				return R.drawable.file_type_ppt;
			else if("rar".equals(en))
				return R.drawable.file_type_rar;
			else if("txt".equals(en))
				return R.drawable.file_type_txt;
			else if("apk".equals(en))
				return R.drawable.file_type_apk;
			else if("doc".equals(en) || "docx".equals(en))
				return R.drawable.file_type_word;
			else if("zip".equals(en)
					|| "7z".equals(en)
					|| "gz".equals(en)
					|| "tar".equals(en))
				return R.drawable.file_type_zip;
		}

		return R.drawable.file_type_unknow;
	}

	/**
	 * Bridges upload events to the chat message shown in the list; subclasses supply what happens
	 * after success.
	 */
	private abstract static class BigFileUploadTaskListenerForChat implements BigFileUploadTaskListener
	{
		private Context context = null;
		private ChatMsgEntity entityInChatListView = null;

		public BigFileUploadTaskListenerForChat(Context context, ChatMsgEntity entityInChatListView)
		{
			this.context = context;
			this.entityInChatListView = entityInChatListView;
		}

		@Override
		public void onUploading(String fileName, String fileMd5, String filePath, int progress, int chunk, int chunks)
		{
			// Progress is stored as received, without a range check, before observers are told.
			Log.w(TAG, "【大文件上传-onUploading-[" + (chunk - 1) + "/" + chunks + "]" +
					"-%" + progress + "】" + fileName + ",上传进度：" + progress);
			// 更新界面UI上的二级状态
			entityInChatListView.setSendStatusSecondary(ChatMsgEntity.SEND_STATUS_SECONDARY_PROCESSING);
			entityInChatListView.setSendStatusSecondaryProgress(progress);
			// 发出通知给上层
			this.notificateStatusChangedObserver(fileName, fileMd5, filePath);
		}

		@Override
		public void onUploadSuccess(final String fileName, final String fileMd5, String filePath, int chunk, int chunks)
		{
			// The entity is set to done and the status observer is notified before the success
			// hook runs. This happens both after a real upload and when the server already has the
			// file.
			Log.w(TAG, "【大文件上传-onUploadSuccess】" + fileName + ", chunk/chunks=" + (chunk - 1) + "/" + chunks);
			// 更新界面UI上的二级状态
			entityInChatListView.setSendStatusSecondary(ChatMsgEntity.SEND_STATUS_SECONDARY_DONE);
			entityInChatListView.setSendStatusSecondaryProgress(100);
			// 发出通知给上层
			this.notificateStatusChangedObserver(fileName, fileMd5, filePath);

			/*
			 * 开始发送消息了
			 */
			notificateFileUploaedSucessObserver();
			Log.e(TAG, "TODO 【大文件上传成功了，该向对方发送文件消息了！！！！！！】");
		}

		@Override
		public void onError(String fileName, String fileMd5, String filePath, int errorCode, int chunk, int chunks)
		{
			// Unlike the other callbacks, this also sets the primary send status to failed; the
			// stored progress is left as it was.
			Log.w(TAG, "【大文件上传-onError】errorCode=" + errorCode + ",file=" + fileName + ", chunk/chunks=" + (chunk - 1) + "/" + chunks);

			// 更新界面UI上的二级状态
			entityInChatListView.setSendStatusSecondary(ChatMsgEntity.SEND_STATUS_SECONDARY_FAILD);
			entityInChatListView.setSendStatus(ChatMsgEntity.SEND_STATUS_SEND_FAILD);
			// 发出通知给上层
			this.notificateStatusChangedObserver(fileName, fileMd5, filePath);
		}

		@Override
		public void onPause(String fileName, String fileMd5, String filePath, int chunk, int chunks)
		{
			// Only logs, so the entity keeps its last progress and no observer is notified.
			Log.w(TAG, "【大文件上传-onPause】" + fileName + ", chunk/chunks=" + (chunk - 1) + "/" + chunks);
		}

		/**
		 * The observer is looked up from the manager on each call. It receives a null Observable
		 * and an Object[] of fileName, fileMd5, filePath.
		 */
		private void notificateStatusChangedObserver(String fileName, String fileMd5, String filePath)
		{
			// onError comes here also when the upload manager is missing; then there is no one to tell.
			if (MainApplication.getInstance(context).getBigFileUploadManager() == null)
				return;
			Observer fileStatusChangedObserver = MainApplication.getInstance(context).getBigFileUploadManager().getFileStatusChangedObserver();
			if (fileStatusChangedObserver != null)
			{
				fileStatusChangedObserver.update(null, new Object[]{fileName, fileMd5, filePath});
			}
		}

		// 需要子类去实现
		protected abstract void notificateFileUploaedSucessObserver();
	}
}
