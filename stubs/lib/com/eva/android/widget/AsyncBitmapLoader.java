/*
 * Replacement for the maker's Android framework (com.eva.*, not served by any registry): loads
 * images for list rows: from memory, then from the cache folder, else downloads them (saved under
 * the given file name, or the one the server names in Content-Disposition) and calls back on the
 * UI thread.
 */
package com.eva.android.widget;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.eva.android.BitmapHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncBitmapLoader {
	public interface ImageCallBack {
		void imageLoad(ImageView imageView, Bitmap bitmap);

		default void imageLoadFaild(ImageView imageView) {
		}
	}

	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final String cacheDirHasSlash;
	private final LruCache<String, Bitmap> memory;

	public AsyncBitmapLoader(String cacheDirHasSlash) {
		this(cacheDirHasSlash, 64);
	}

	public AsyncBitmapLoader(String cacheDirHasSlash, int cacheCount) {
		this.cacheDirHasSlash = cacheDirHasSlash;
		this.memory = new LruCache<String, Bitmap>(cacheCount);
	}

	public Bitmap loadBitmap(ImageView imageView, String url, String fileName, ImageCallBack callBack) {
		return loadBitmap(imageView, url, fileName, callBack, null, 0, 0, false);
	}

	public Bitmap loadBitmap(ImageView imageView, String url, String fileName, ImageCallBack callBack, int maxWidth, int maxHeight) {
		return loadBitmap(imageView, url, fileName, callBack, null, maxWidth, maxHeight, false);
	}

	/**
	 * @param afterDownload hears the file name the download was saved under
	 * @param memoryOnly true: a download is kept in memory only, not in the cache folder
	 */
	public Bitmap loadBitmap(final ImageView imageView, final String url, final String fileName, final ImageCallBack callBack
			, final Observer afterDownload, final int maxWidth, final int maxHeight, final boolean memoryOnly) {
		final String key = fileName != null ? fileName : url;
		if (key == null)
			return null;
		Bitmap cached = memory.get(key);
		if (cached != null)
			return cached;
		if (fileName != null && cacheDirHasSlash != null && new File(cacheDirHasSlash + fileName).exists()) {
			Bitmap b = BitmapHelper.loadLocalBitmap(cacheDirHasSlash + fileName, maxWidth, maxHeight);
			if (b != null) {
				memory.put(key, b);
				return b;
			}
		}
		if (url == null)
			return null;
		executor.execute(() -> {
			String savedName = null;
			Bitmap b = null;
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(20000);
				if (conn.getResponseCode() == 200) {
					String name = fileName != null ? fileName : nameFromHeader(conn.getHeaderField("Content-Disposition"));
					File dir = cacheDirHasSlash == null ? null : new File(cacheDirHasSlash);
					if (!memoryOnly && name != null && dir != null && (dir.isDirectory() || dir.mkdirs())) {
						File f = new File(dir, name);
						try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(f)) {
							byte[] buf = new byte[8192];
							for (int n; (n = in.read(buf)) > 0; )
								out.write(buf, 0, n);
						}
						savedName = name;
						b = BitmapHelper.loadLocalBitmap(f.getAbsolutePath(), maxWidth, maxHeight);
					} else {
						try (InputStream in = conn.getInputStream()) {
							b = android.graphics.BitmapFactory.decodeStream(in);
						}
					}
				}
				conn.disconnect();
			} catch (Exception e) {
				b = null;
			}
			final Bitmap result = b;
			final String saved = savedName;
			handler.post(() -> {
				if (result != null) {
					memory.put(key, result);
					if (saved != null && afterDownload != null)
						afterDownload.update(null, saved);
					if (callBack != null)
						callBack.imageLoad(imageView, result);
				} else if (callBack != null)
					callBack.imageLoadFaild(imageView);
			});
		});
		return null;
	}

	public void clearCache(String url) {
		if (url != null)
			memory.remove(url);
	}

	private static String nameFromHeader(String contentDisposition) {
		if (contentDisposition == null)
			return null;
		int i = contentDisposition.indexOf("filename=");
		return i < 0 ? null : contentDisposition.substring(i + 9).replace("\"", "").trim();
	}
}
