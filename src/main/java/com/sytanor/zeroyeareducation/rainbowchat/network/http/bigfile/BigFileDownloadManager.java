/*
 * Runs one download at a time on its own thread and shares state with it through volatile fields.
 * startTask stops any running worker, records the md5 and name, sets FILE_DOWNLOADING, posts
 * onPreExecute and starts a new thread. That thread streams the HTTP body into the target file and
 * ends in one of three ways: a stop reason set by pauseTask or cancelTask, the end of the stream,
 * or an exception. Every observer call goes through notify, so it runs on the main looper in the
 * order it was posted.
 */
package com.sytanor.zeroyeareducation.rainbowchat.network.http.bigfile;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendfile.ReceivedFileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 大文件下载的管理者：同时只下载一个文件（当前任务），从本地已有的长度处续传（服务端的skip_length），
 * 可暂停、取消；状态变化在主线程中告诉观察者（先更新getFileStatus()）。
 */
public class BigFileDownloadManager
{
	private static final String TAG = BigFileDownloadManager.class.getSimpleName();

	public enum FileStatus
	{
		FILE_COMPLETE, FILE_NOT_COMPLETE, FILE_DOWNLOADING, FILE_DOWNLOAD_PAUSE
	}

	/** 下载的观察者（回调都在主线程中，参数fp是当前任务文件的md5） */
	public static abstract class BigFileDownloadObserver
	{
		protected void onPreExecute(String dataContentFingerPrint)
		{
		}

		protected void onProgressUpdate(String dataContentFingerPrint, Integer... progress)
		{
		}

		protected void onPostExecute_onException(String dataContentFingerPrint, Exception e)
		{
		}

		protected void onPostExecute_onSucess(String dataContentFingerPrint, String returnValueOfServerSide)
		{
		}

		protected void onCancel(String dataContentFingerPrint)
		{
		}

		protected void onPause(String dataContentFingerPrint)
		{
		}
	}

	private final Context context;
	/**
	 * Bound to the main looper, so observer callbacks run on the UI thread whichever thread calls
	 * notify.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private BigFileDownloadObserver downloadObserver = null;
	/**
	 * Volatile because the worker thread writes it while UI callers read it through getFileStatus,
	 * isDownloading and isPause.
	 */
	private volatile FileStatus fileStatus = FileStatus.FILE_NOT_COMPLETE;
	private String fileMd5 = null;
	private String fileName = null;
	private Thread worker = null;
	/** 停止当前下载的原因：暂停或取消 */
	private volatile FileStatus stopAs = null;

	public BigFileDownloadManager(Context context)
	{
		this.context = context;
	}

	public void setDownloadObserver(BigFileDownloadObserver downloadObserver)
	{
		this.downloadObserver = downloadObserver;
	}

	public boolean isCurrentFile(String md5)
	{
		// A null argument never matches, and after cancelTask(true) clears fileMd5 no md5 matches.
		return md5 != null && md5.equals(fileMd5);
	}

	public FileStatus getFileStatus()
	{
		return fileStatus;
	}

	public boolean isDownloading()
	{
		return fileStatus == FileStatus.FILE_DOWNLOADING;
	}

	public boolean isPause()
	{
		return fileStatus == FileStatus.FILE_DOWNLOAD_PAUSE;
	}

	public String getFileName()
	{
		return fileName;
	}

	public void printDebug()
	{
		Log.d(TAG, "当前任务：fileName=" + fileName + ", fileMd5=" + fileMd5 + ", fileStatus=" + fileStatus);
	}

	/**
	 * 开始（或续传）下载：写到fileDir/fileName的fromOffset处。
	 */
	public synchronized void startTask(final String md5, final long fromOffset, final String fileDir, final String name, final long fileLength)
	{
		// The old worker is stopped before any field is reset; stopWorker waits at most 3 seconds
		// for it to end.
		stopWorker(FileStatus.FILE_NOT_COMPLETE);
		this.fileMd5 = md5;
		this.fileName = name;
		// stopWorker has just set stopAs, so it must be cleared here; otherwise the new worker's
		// loop would exit before its first read.
		this.stopAs = null;
		this.fileStatus = FileStatus.FILE_DOWNLOADING;
		// Posted before the thread starts, so on the same handler's queue it comes ahead of any
		// progress the worker posts.
		notify(o -> o.onPreExecute(md5));
		worker = new Thread(() -> download(md5, fromOffset, fileDir, name, fileLength), "bigfile-download");
		worker.start();
	}

	private void download(String md5, long fromOffset, String fileDir, String name, long fileLength)
	{
		try
		{
			File dir = new File(fileDir);
			// A directory that can't be made throws into the catch below, which gives
			// FILE_NOT_COMPLETE and onPostExecute_onException.
			if (!dir.isDirectory() && !dir.mkdirs())
				throw new IllegalStateException("无法建立目录" + fileDir);
			HttpURLConnection conn = (HttpURLConnection) new URL(ReceivedFileHelper.getBigFileDownloadURL(context, md5, fromOffset)).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != 200)
				throw new IllegalStateException("HTTP " + conn.getResponseCode());
			// Counting starts at the offset, so the percentage covers the whole file: with
			// fileLength 1000 and offset 400, reading 100 bytes gives done 500 and 50%.
			long done = fromOffset;
			int lastPercent = -1;
			// Opens in append mode only when the offset is above 0; an offset of 0 truncates and
			// rewrites the file.
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(new File(dir, name), fromOffset > 0))
			{
				byte[] buf = new byte[8192];
				// stopAs is checked before every read, so a pause or cancel takes effect once the
				// current read of up to 8192 bytes returns.
				for (int n; stopAs == null && (n = in.read(buf)) > 0; )
				{
					out.write(buf, 0, n);
					done += n;
					// An unknown length (0 or less) always reports 0%, and a progress callback is
					// posted only when the whole-number percent changes.
					final int percent = fileLength > 0 ? (int) (done * 100 / fileLength) : 0;
					if (percent != lastPercent)
					{
						lastPercent = percent;
						notify(o -> o.onProgressUpdate(md5, percent));
					}
				}
			}
			conn.disconnect();
			if (stopAs != null)
			{
				final FileStatus how = stopAs;
				// The status is set only if this md5 is still the current task; cancelTask also
				// sets FILE_NOT_COMPLETE on its own.
				if (isCurrentFile(md5))
					fileStatus = how == FileStatus.FILE_DOWNLOAD_PAUSE ? how : FileStatus.FILE_NOT_COMPLETE;
				notify(o -> {
					if (how == FileStatus.FILE_DOWNLOAD_PAUSE)
						o.onPause(md5);
					else
						o.onCancel(md5);
				});
				return;
			}
			// The end of the stream counts as success even when it is short: with fileLength 1000
			// and a stream that ends at 800, the status is FILE_NOT_COMPLETE and the callback gets
			// "800".
			fileStatus = done >= fileLength ? FileStatus.FILE_COMPLETE : FileStatus.FILE_NOT_COMPLETE;
			final long got = done;
			notify(o -> o.onPostExecute_onSucess(md5, String.valueOf(got)));
		}
		catch (final Exception e)
		{
			fileStatus = FileStatus.FILE_NOT_COMPLETE;
			notify(o -> o.onPostExecute_onException(md5, e));
		}
	}

	/** 暂停当前下载（可续传） */
	public synchronized void pauseTask()
	{
		// Works only while downloading, and sets the status right away so getFileStatus shows the
		// pause before the worker stops and posts onPause.
		if (isDownloading())
		{
			stopAs = FileStatus.FILE_DOWNLOAD_PAUSE;
			fileStatus = FileStatus.FILE_DOWNLOAD_PAUSE;
		}
	}

	/** 取消当前下载；clear为true时不再有当前任务 */
	public synchronized void cancelTask(boolean clear)
	{
		stopWorker(FileStatus.FILE_NOT_COMPLETE);
		fileStatus = FileStatus.FILE_NOT_COMPLETE;
		// With clear false, fileMd5 and fileName stay, so isCurrentFile still matches the
		// cancelled file.
		if (clear)
		{
			fileMd5 = null;
			fileName = null;
		}
	}

	private void stopWorker(FileStatus how)
	{
		// With no live worker, only the reference is dropped and stopAs stays as it was.
		if (worker != null && worker.isAlive())
		{
			stopAs = how;
			try
			{
				worker.join(3000);
			}
			catch (InterruptedException e)
			{
				// Restores the interrupt flag that the caught InterruptedException cleared.
				Thread.currentThread().interrupt();
			}
		}
		worker = null;
	}

	private interface Call
	{
		void on(BigFileDownloadObserver o);
	}

	/**
	 * The observer is read when the post runs, so the callback goes to whichever observer is set
	 * at that moment, and is dropped if none is set.
	 */
	private void notify(final Call call)
	{
		handler.post(() -> {
			if (downloadObserver != null)
				call.on(downloadObserver);
		});
	}
}
