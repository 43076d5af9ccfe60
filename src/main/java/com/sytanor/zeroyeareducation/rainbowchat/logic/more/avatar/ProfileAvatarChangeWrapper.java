/*
 * Drives the change of the user's own avatar across three activity results that the host forwards
 * to onParantActivityResult. An OK from the viewer opens an album-or-camera chooser, and the album
 * or camera result yields a source file. upload then center-crops it to a 300 by 300 square, saves
 * it as a temporary JPEG in the avatar cache directory and uploads it on a background thread. On
 * success the temp file is renamed to the cached avatar name and the bitmap is shown in
 * parentView; on failure the temp file is deleted and an error toast is shown. photoFile is the
 * only state carried from takePhoto to the camera result.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.more.avatar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.HttpFileUploadHelper;
import com.sytanor.zeroyeareducation.rainbowchat.utils.ServerConfig;
import com.eva.android.BitmapHelper;
import com.eva.android.UriToFileHelper;
import com.eva.android.widget.WidgetUtils;
import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;

import java.io.File;
import java.util.HashMap;

/**
 * 更换自己的头像：查看大头像时点“更换头像”后，从相册选或拍照，缩成正方形的小图上传到服务端，
 * 并替换本地缓存，界面（parentView中的头像控件）随即显示新头像。
 */
public class ProfileAvatarChangeWrapper
{
	/**
	 * The host must not use these request codes for other requests, or its results would be read
	 * as avatar steps.
	 */
	public static final int REQUEST_CODE_VIEW_AVATAR = 1001, REQUEST_CODE_CHOOSE = 1002, REQUEST_CODE_TAKE = 1003;
	/** 头像的边长（像素） */
	private static final int AVATAR_SIZE = 300;

	private final Activity activity;
	private final View parentView;
	/**
	 * Set by takePhoto and read when the camera returns; null until the camera has been launched
	 * once.
	 */
	private File photoFile = null;

	public ProfileAvatarChangeWrapper(Activity activity, View parentView)
	{
		this.activity = activity;
		this.parentView = parentView;
	}

	public void onParantActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any non-OK result from the three requests, such as a cancel, is ignored.
		if (resultCode != Activity.RESULT_OK)
			return;
		if (requestCode == REQUEST_CODE_VIEW_AVATAR)
		{
			new android.app.AlertDialog.Builder(activity)
					.setItems(new String[]{activity.getString(R.string.chat_sendpic_from_album), activity.getString(R.string.chat_sendpic_from_camera)}
							, (dialog, which) -> {
								// Index 0 is the album entry and any other index is the camera,
								// matching the order of the string array.
								if (which == 0)
									activity.startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), REQUEST_CODE_CHOOSE);
								else
									takePhoto();
							})
					.show();
		}
		else if (requestCode == REQUEST_CODE_CHOOSE && data != null && data.getData() != null)
		{
			// If the URI cannot be turned into a file, nothing happens and no message is shown.
			File f = UriToFileHelper.uri2File(activity, data.getData());
			if (f != null)
				upload(f);
		}
		else if (requestCode == REQUEST_CODE_TAKE && photoFile != null && photoFile.exists())
		{
			upload(photoFile);
		}
	}

	private void takePhoto()
	{
		// The external cache is used when available, otherwise the internal cache; the timestamp
		// gives each shot its own name.
		photoFile = new File(activity.getExternalCacheDir() == null ? activity.getCacheDir() : activity.getExternalCacheDir()
				, "avatar_camera_" + System.currentTimeMillis() + ".jpg");
		// The authority, package name plus ".fileProvider", must match a FileProvider declared for
		// the app, and the file must lie under that provider's configured paths.
		Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileProvider", photoFile);
		activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
				.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), REQUEST_CODE_TAKE);
	}

	/** 中间裁成正方形、缩小后上传；成功后替换本地缓存并显示 */
	private void upload(File source)
	{
		final RosterElementEntity me = MainApplication.getInstance(activity).getIMClientManager().getLocalUserInfo();
		final String dir = AvatarHelper.getUserAvatarSavedDir(activity);
		Bitmap src = BitmapHelper.loadLocalBitmap(source.getAbsolutePath(), AVATAR_SIZE, AVATAR_SIZE);
		// If there is no user, no cache directory, an image that cannot be decoded, or a directory
		// that cannot be created, a warning toast is shown and the method stops.
		if (me == null || dir == null || src == null || !(new File(dir).isDirectory() || new File(dir).mkdirs()))
		{
			WidgetUtils.showToast(activity, activity.getString(R.string.user_info_update_failure), WidgetUtils.ToastType.WARN);
			return;
		}
		// Center crop example: a 400 by 300 source gives side 300 and an x offset of 50; a 1200 by
		// 1600 source gives side 1200 and a y offset of 200. The square is then scaled to 300 by
		// 300.
		int side = Math.min(src.getWidth(), src.getHeight());
		final Bitmap avatar = Bitmap.createScaledBitmap(Bitmap.createBitmap(src, (src.getWidth() - side) / 2, (src.getHeight() - side) / 2, side, side)
				, AVATAR_SIZE, AVATAR_SIZE, true);
		// This is the same cache name ShowUserAvatar reads, so later displays find the new avatar.
		final File target = new File(dir, AvatarHelper.getUserAvatarCacheFileName(me.getUser_uid()));
		// Writing to a separate temp file keeps the existing cached avatar until the upload
		// succeeds.
		final File temp = new File(dir, "upload_" + target.getName());
		// If saving at quality 90 fails, the method returns without a toast.
		if (!BitmapHelper.saveBitmapToFile(avatar, 90, temp))
			return;
		new AsyncTask<Object, Integer, Boolean>()
		{
			@Override
			protected Boolean doInBackground(Object... params)
			{
				HashMap<String, String> p = new HashMap<String, String>();
				p.put("user_uid", me.getUser_uid());
				// Runs off the main thread; the user's uid goes along as the "user_uid" form
				// field.
				return HttpFileUploadHelper.uploadFile(temp.getAbsolutePath(), temp.getName(), ServerConfig.HTTP_ROOT + "/UserAvatarUploader", p);
			}

			@Override
			protected void onPostExecute(Boolean ok)
			{
				// The cache is replaced only after a successful upload; a failed rename is handled
				// like a failed upload.
				if (ok && temp.renameTo(target))
				{
					// The avatar view is looked up by id inside parentView; if it is not there,
					// only the toast is shown.
					ImageView iv = (ImageView) parentView.findViewById(R.id.main_more_settings_avatarView);
					if (iv != null)
						iv.setImageBitmap(avatar);
					WidgetUtils.showToast(activity, activity.getString(R.string.user_info_update_success), WidgetUtils.ToastType.OK);
				}
				else
				{
					temp.delete();
					WidgetUtils.showToast(activity, activity.getString(R.string.user_info_update_failure), WidgetUtils.ToastType.ERROR);
				}
			}
		}.execute();
	}
}
