/*
 * Receives chunked upload progress; chunk is the next chunk to send, so success reports one past
 * the last chunk.
 */
package com.sytanor.zeroyeareducation.rainbowchat.network.http.bigfile;

/**
 * 大文件分块上传的进展（在主线程中回调）。chunk为下一个要传的块号（从1起），chunks为总块数。
 */
public interface BigFileUploadTaskListener
{
	public void onUploading(String fileName, String fileMd5, String filePath, int progress, int chunk, int chunks);

	public void onUploadSuccess(String fileName, String fileMd5, String filePath, int chunk, int chunks);

	/**
	 * errorCode is the HTTP status, or -1 when the upload threw; chunk is the chunk that failed.
	 */
	public void onError(String fileName, String fileMd5, String filePath, int errorCode, int chunk, int chunks);

	public void onPause(String fileName, String fileMd5, String filePath, int chunk, int chunks);
}
