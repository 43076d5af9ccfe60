/*
 * Shows a user's avatar through an AsyncBitmapLoader rooted at the avatar cache directory. A
 * bitmap the loader returns at once is shown immediately; otherwise the loader's callback shows it
 * when it is ready. Both paths go through show(), which sets the ImageView if there is one and
 * then calls the avatarUpdate hook that subclasses override.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.more.avatar;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.eva.android.widget.AsyncBitmapLoader;

/**
 * 显示某用户的头像：有本地缓存时立即显示，否则从服务端下载并缓存后显示；每次得到头像时avatarUpdate()被调用。
 */
public class ShowUserAvatar
{
	private final Activity activity;
	private final String uid;
	private final ImageView imageView;
	/**
	 * Both are 0 when the full image is requested.
	 */
	private final int width, height;

	/**
	 * @param imageView 显示头像的控件，可为null（只通过avatarUpdate()取得头像）
	 * @param loadFullImg true表示要原图大小，否则缩小到width×height左右
	 */
	public ShowUserAvatar(Activity activity, String uid, ImageView imageView, boolean loadFullImg, int width, int height)
	{
		this.activity = activity;
		this.uid = uid;
		this.imageView = imageView;
		this.width = loadFullImg ? 0 : width;
		this.height = loadFullImg ? 0 : height;
	}

	/** 得到了头像（在主线程中） */
	protected void avatarUpdate(Bitmap bitmap)
	{
	}

	public void showCahedAvatar()
	{
		String dir = AvatarHelper.getUserAvatarSavedDirHasSlash(activity);
		// Without a cache directory or a uid, nothing is shown and avatarUpdate is never called.
		if (dir == null || uid == null)
			return;
		// The cache file name is the one the avatar upload writes, so a changed own avatar is
		// found here.
		Bitmap b = new AsyncBitmapLoader(dir).loadBitmap(imageView, AvatarHelper.getUserAvatarDownloadURL(activity, uid)
				, AvatarHelper.getUserAvatarCacheFileName(uid), new AsyncBitmapLoader.ImageCallBack()
				{
					@Override
					public void imageLoad(ImageView iv, Bitmap bitmap)
					{
						show(bitmap);
					}
				}, width, height);
		// A non-null return is a bitmap available right away, shown without waiting for the
		// callback.
		if (b != null)
			show(b);
	}

	private void show(Bitmap bitmap)
	{
		if (imageView != null)
			imageView.setImageBitmap(bitmap);
		avatarUpdate(bitmap);
	}
}
