/*
 * Runs upload tasks one after another on a single background thread, and keeps the ids of tasks
 * that are queued or running so that a second add with the same id is ignored until the first
 * finishes. The id is removed in a finally block, so a task that throws can still be added again.
 * The status Observer is only stored and returned here.
 */
package com.sytanor.zeroyeareducation.rainbowchat.network.http.bigfile;

import java.util.HashSet;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 大文件上传任务的管理者：任务依次在后台线程中执行，同一文件（任务id即md5）同时只有一个任务。
 */
public class BigFileUploadManager
{
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Guarded by the manager's lock both in caller methods and on the executor thread.
	 */
	private final HashSet<String> uploading = new HashSet<String>();
	private Observer fileStatusChangedObserver = null;

	public synchronized boolean isUploading(String taskId)
	{
		return uploading.contains(taskId);
	}

	public synchronized void addUploadTask(final BigFileUploadTask task)
	{
		// add returns false when the id is already present, which makes a duplicate task a no-op.
		if (!uploading.add(task.getId()))
			return;
		executor.execute(() -> {
			try
			{
				task.run();
			}
			finally
			{
				synchronized (BigFileUploadManager.this)
				{
					uploading.remove(task.getId());
				}
			}
		});
	}

	/** 上传状态变化时被通知（参数为[文件名, md5, 路径]） */
	public Observer getFileStatusChangedObserver()
	{
		return fileStatusChangedObserver;
	}

	public void setFileStatusChangedObserver(Observer fileStatusChangedObserver)
	{
		this.fileStatusChangedObserver = fileStatusChangedObserver;
	}
}
