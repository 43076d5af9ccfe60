/*
 * Replacement for the maker's Android framework (com.eva.*, not served by any registry): intents
 * of the framework's screens: the image viewer and the short-video player, from a file or a URL.
 */
package com.eva.android;

import android.content.Context;
import android.content.Intent;

import com.eva.android.widget.ImageViewActivity;
import com.eva.android.widget.ShortVideoPlayerActivity;

public class IntentFactory {

	public static Intent createImageViewActivityIntent_fromFile(Context context, String path) {
		return new Intent(context, ImageViewActivity.class)
				.putExtra(ImageViewActivity.EXTRA_IMAGE_DATA_TYPE, ImageViewActivity.TYPE_PATH)
				.putExtra(ImageViewActivity.EXTRA_IMAGE_DATA_SRC, path);
	}

	public static Intent createImageViewActivityIntent_fromUrl(Context context, String url, String saveDir) {
		return new Intent(context, ImageViewActivity.class)
				.putExtra(ImageViewActivity.EXTRA_IMAGE_DATA_TYPE, ImageViewActivity.TYPE_URL)
				.putExtra(ImageViewActivity.EXTRA_IMAGE_DATA_SRC, url)
				.putExtra(ImageViewActivity.EXTRA_SAVE_DIR, saveDir);
	}

	public static Intent createShortVideoPlayerActivityIntent_fromFile(Context context, String path) {
		return new Intent(context, ShortVideoPlayerActivity.class).putExtra(ShortVideoPlayerActivity.EXTRA_PATH_OR_URL, path);
	}

	/** The video plays from the URL as it streams; saveDir is not needed for that. */
	public static Intent createShortVideoPlayerActivityIntent_fromUrl(Context context, String url, String saveDir) {
		return new Intent(context, ShortVideoPlayerActivity.class).putExtra(ShortVideoPlayerActivity.EXTRA_PATH_OR_URL, url);
	}
}
