/*
 * Carries a file or short-video message's name, MD5, byte length and path. fromJSON rebuilds it
 * with Gson, which matches JSON keys to these field names, so renaming a field changes which key
 * it reads.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.meta;

import com.google.gson.Gson;

/**
 * 文件（大文件、短视频）消息的元数据，以JSON文本作为消息内容传输。
 */
public class FileMeta
{
	private String fileName;
	private String fileMd5;
	/**
	 * A key absent from the JSON leaves this at 0.
	 */
	private long fileLength;
	private String filePath;

	public FileMeta(String fileName, String fileMd5, long fileLength, String filePath)
	{
		this.fileName = fileName;
		this.fileMd5 = fileMd5;
		this.fileLength = fileLength;
		this.filePath = filePath;
	}

	/** Null for a null or malformed text. */
	public static FileMeta fromJSON(String json)
	{
		try
		{
			return json == null ? null : new Gson().fromJson(json, FileMeta.class);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getFileMd5()
	{
		return fileMd5;
	}

	public long getFileLength()
	{
		return fileLength;
	}

	public String getFilePath()
	{
		return filePath;
	}
}
