/*
 * Replacement for the maker's Android framework (com.eva.*, not served by any registry): downloads
 * a file over HTTP into a folder, named by the URL's file_name parameter (else its last path
 * part), reporting progress in percent.
 */
package com.eva.android;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpFileDownloadHelper {

	public static class DownloadAsyncRoot extends AsyncTask<Object, Integer, Object> {
		private final String url;
		private final String saveDir;

		public DownloadAsyncRoot(Activity activity, String url, String saveDir) {
			this.url = url;
			this.saveDir = saveDir;
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				Uri u = Uri.parse(url);
				String name = u.getQueryParameter("file_name");
				if (name == null)
					name = u.getLastPathSegment();
				File dir = new File(saveDir);
				if (!dir.isDirectory() && !dir.mkdirs())
					throw new IllegalStateException("cannot make " + saveDir);
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(30000);
				if (conn.getResponseCode() != 200)
					throw new IllegalStateException("HTTP " + conn.getResponseCode() + " for " + url);
				long total = conn.getContentLengthLong();
				File target = new File(dir, name);
				File part = new File(dir, name + ".part");
				try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
					byte[] buf = new byte[8192];
					long done = 0;
					for (int n; (n = in.read(buf)) > 0; ) {
						out.write(buf, 0, n);
						done += n;
						if (total > 0)
							publishProgress((int) (done * 100 / total));
					}
				}
				conn.disconnect();
				if (!part.renameTo(target))
					throw new IllegalStateException("cannot save " + target);
				return target.getAbsolutePath();
			} catch (Exception e) {
				return e;
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			if (result instanceof Exception)
				onPostExecute_onException((Exception) result);
			else
				onPostExecute_onSucess((String) result);
		}

		protected void onPostExecute_onSucess(String savedFileFullName) {
		}

		protected void onPostExecute_onException(Exception e) {
		}
	}
}
