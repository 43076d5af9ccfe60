/*
 * Uploads a file in 512 KB chunks, one blocking multipart POST per chunk, starting at the chunk
 * number set through the Builder. Each chunk's offset comes from its 1-based number, and its bytes
 * are read with RandomAccessFile and sent with four form fields plus a file part. Any status other
 * than 200 stops the loop with onError for that chunk; otherwise onUploading follows each chunk
 * and onUploadSuccess follows the last one. All listener calls are posted to the main thread.
 */
package com.sytanor.zeroyeareducation.rainbowchat.network.http.bigfile;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 一个大文件的分块上传任务：从第chunk块起，每块以multipart/form-data POST到上传接口
 * （参数file_md5、file_name、chunk、chunks），进展在主线程中告诉listener。
 */
public class BigFileUploadTask implements Runnable
{
	private static final String TAG = BigFileUploadTask.class.getSimpleName();
	/** 每块的大小：512KB */
	public static final int CHUNK_SIZE = 512 * 1024;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private String id, url, fileName, filePath, fileMd5;
	/**
	 * 1-based number of the first chunk to send; the Builder clamps it to at least 1.
	 */
	private int chunck = 1;
	private BigFileUploadTaskListener listener;

	public static class Builder
	{
		/**
		 * Setters write straight into this one task, and build returns that same object, so a
		 * setter called after build still changes it.
		 */
		private final BigFileUploadTask task = new BigFileUploadTask();

		public void setId(String id)
		{
			task.id = id;
		}

		public void setUrl(String url)
		{
			task.url = url;
		}

		public void setFileName(String fileName)
		{
			task.fileName = fileName;
		}

		public void setFilePath(String filePath)
		{
			task.filePath = filePath;
		}

		public void setFileMd5(String fileMd5)
		{
			task.fileMd5 = fileMd5;
		}

		/** 从第几块（从1起）开始上传 */
		public void setChunck(int chunck)
		{
			task.chunck = Math.max(1, chunck);
		}

		public void setListener(BigFileUploadTaskListener listener)
		{
			task.listener = listener;
		}

		public BigFileUploadTask build()
		{
			return task;
		}
	}

	public String getId()
	{
		return id;
	}

	@Override
	public void run()
	{
		File file = new File(filePath);
		// Ceiling division with a floor of 1: 1,200,000 bytes gives 1,724,287 / 524,288 = 3
		// chunks, and an empty file gives 1 chunk of 0 bytes.
		final int chunks = (int) Math.max(1, (file.length() + CHUNK_SIZE - 1) / CHUNK_SIZE);
		int chunk = chunck;
		try (RandomAccessFile raf = new RandomAccessFile(file, "r"))
		{
			// A start chunk above chunks skips the loop and reports success at once.
			for (; chunk <= chunks; chunk++)
			{
				raf.seek((long) (chunk - 1) * CHUNK_SIZE);
				// The last chunk is shorter: chunk 3 of 1,200,000 bytes holds 1,200,000 −
				// 1,048,576 = 151,424 bytes.
				byte[] data = new byte[(int) Math.min(CHUNK_SIZE, file.length() - (long) (chunk - 1) * CHUNK_SIZE)];
				raf.readFully(data);
				Map<String, String> params = new LinkedHashMap<String, String>();
				params.put("file_md5", fileMd5);
				params.put("file_name", fileName);
				params.put("chunk", String.valueOf(chunk));
				params.put("chunks", String.valueOf(chunks));
				int code = post(params, data);
				if (code != 200)
				{
					final int c = chunk, err = code;
					handler.post(() -> listener.onError(fileName, fileMd5, filePath, err, c, chunks));
					return;
				}
				// next is the chunk to send after this one, and progress is a whole percent, so
				// chunk 2 of 3 gives 66.
				final int next = chunk + 1, progress = chunk * 100 / chunks;
				handler.post(() -> listener.onUploading(fileName, fileMd5, filePath, progress, next, chunks));
			}
			// Reports chunks + 1, one past the last chunk, following the same next-chunk
			// convention as onUploading.
			handler.post(() -> listener.onUploadSuccess(fileName, fileMd5, filePath, chunks + 1, chunks));
		}
		catch (Exception e)
		{
			Log.w(TAG, "大文件" + filePath + "上传失败：" + e.getMessage());
			// chunk still holds the chunk that was in progress when the exception came, and -1 in
			// place of an HTTP code marks the failure as an exception.
			final int c = chunk;
			handler.post(() -> listener.onError(fileName, fileMd5, filePath, -1, c, chunks));
		}
	}

	/**
	 * Builds the whole body in memory before writing it, with a fresh random boundary for each
	 * request: the form fields in map order, then the bytes as part "file". Returns only the HTTP
	 * status and never reads the response body.
	 */
	private int post(Map<String, String> params, byte[] data) throws Exception
	{
		String boundary = "----" + UUID.randomUUID();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(60000);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		for (Map.Entry<String, String> p : params.entrySet())
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p.getKey() + "\"\r\n\r\n" + p.getValue() + "\r\n")
					.getBytes(StandardCharsets.UTF_8));
		out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		out.write(data);
		out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		conn.getOutputStream().write(body.toByteArray());
		int code = conn.getResponseCode();
		conn.disconnect();
		return code;
	}
}
