/*
 * Replacement for the maker's Android framework (com.eva.*, not served by any registry): the file
 * behind a content or file Uri (a content Uri is copied into the cache folder).
 */
package com.eva.android;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class UriToFileHelper {

	public static File uri2File(Context context, Uri uri) {
		if (uri == null)
			return null;
		if ("file".equals(uri.getScheme()))
			return new File(uri.getPath());
		try (InputStream in = context.getContentResolver().openInputStream(uri)) {
			File f = new File(context.getCacheDir(), "uri_" + System.currentTimeMillis());
			try (OutputStream out = new FileOutputStream(f)) {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0; )
					out.write(buf, 0, n);
			}
			return f;
		} catch (Exception e) {
			return null;
		}
	}
}
