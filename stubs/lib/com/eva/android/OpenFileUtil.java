/*
 * Replacement for the maker's Android framework (com.eva.*, not served by any registry): opens a
 * file with the app the system has for its type.
 */
package com.eva.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;

public class OpenFileUtil {

	/** False when no app can open the file. */
	public static boolean openFile(Context context, String path) {
		File f = new File(path);
		String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(f).toString());
		String type = ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
		try {
			Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", f);
			Intent i = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type == null ? "*/*" : type)
					.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
			if (i.resolveActivity(context.getPackageManager()) == null)
				return false;
			context.startActivity(i);
			return true;
		} catch (ActivityNotFoundException | IllegalArgumentException e) {
			return false;
		}
	}
}
