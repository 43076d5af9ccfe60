/*
 * Replacement for the maker's Android framework (com.eva.*, not served by any registry): decodes,
 * scales and saves bitmaps.
 */
package com.eva.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class BitmapHelper {

	/** Decodes a file, sampled down to about the given size (0 for no limit); null on failure. */
	public static Bitmap loadLocalBitmap(String path, int maxWidth, int maxHeight) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		if (maxWidth > 0 && maxHeight > 0) {
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, o);
			int sample = 1;
			while (o.outWidth / (sample * 2) >= maxWidth && o.outHeight / (sample * 2) >= maxHeight)
				sample *= 2;
			o = new BitmapFactory.Options();
			o.inSampleSize = sample;
		}
		return BitmapFactory.decodeFile(path, o);
	}

	/** Saves as JPEG; false on failure. */
	public static boolean saveBitmapToFile(Bitmap bitmap, int quality, File file) {
		try (OutputStream out = new FileOutputStream(file)) {
			return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		} catch (Exception e) {
			return false;
		}
	}

	public static Bitmap decreaseBitmapSize(Bitmap bitmap, float scale, boolean recycleOriginal) {
		if (bitmap == null)
			return null;
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale))
				, Math.max(1, (int) (bitmap.getHeight() * scale)), true);
		if (recycleOriginal && scaled != bitmap)
			bitmap.recycle();
		return scaled;
	}
}
